/*
 * Runs the download service or the callback activity by hand under Robolectric, driven by system
 * properties. With weixin.result set it only builds WXEntryActivity with that result code, then
 * prints the last message logged under a fixed tag and whether the activity is finishing.
 * Otherwise it binds a DownloadService, adds and starts one download from url and path, and a
 * second from url2 and path2 when url2 is set, all with one printing client, waits until each has
 * stopped and prints the final entries.
 */
package com.lanbenia.manager.move.app;

import android.content.Intent;

import com.lanbenia.manager.move.app.service.DownloadEntry;
import com.lanbenia.manager.move.app.service.DownloadService;
import com.lanbenia.manager.move.app.service.IDownloadClient;
import com.lanbenia.manager.move.app.service.IDownloadService;
import com.lanbenia.manager.move.app.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.openapi.d;
import com.umeng.a.a_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The start, not a test (the default test run leaves it out). Robolectric plays the host: it
 * creates the real DownloadService or WXEntryActivity; this class then acts as their caller.
 * See the README for its commands.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Indexed by status value, so it must follow the order of DownloadEntry's STATUS constants.
     */
    private static final String[] STATUS = {"idle", "connecting", "downloading", "paused", "completed", "failed"};

    @Test
    public void run() throws Exception {
        String result = System.getProperty("weixin.result");
        if (null != result) {
            respond(Integer.parseInt(result));
            return;
        }
        IDownloadService service = IDownloadService.DownloadServiceStub.asInterface(
                Robolectric.buildService(DownloadService.class).create().get().onBind(new Intent()));
        boolean second = null != System.getProperty("url2");
        // One count per download; each download counts down on reaching PAUSED, COMPLETED or
        // FAILED.
        CountDownLatch ended = new CountDownLatch(second ? 2 : 1);
        IDownloadClient client = new IDownloadClient.DownloadClientStub() {
            public void onUpdate(DownloadEntry entry) {
                System.out.println("onUpdate " + entry.id + ": " + entry.completedBytes + " of " + entry.totalBytes);
            }

            public void onRemove(DownloadEntry entry) {
                System.out.println("onRemove " + entry.id);
            }

            public void onStatusChanged(DownloadEntry entry, int status) {
                System.out.println("onStatusChanged " + entry.id + ": " + STATUS[status]);
                // Any stop counts, so a failed download also releases the wait.
                if (DownloadEntry.STATUS_PAUSED <= status) {
                    ended.countDown();
                }
            }
        };
        DownloadEntry first = start(service, client, System.getProperty("url"), System.getProperty("path"));
        DownloadEntry other = second ? start(service, client, System.getProperty("url2"), System.getProperty("path2")) : null;
        // The result of await is ignored: after ten minutes the entries are printed in whatever
        // state they reached.
        ended.await(10, TimeUnit.MINUTES);
        print(service.queryEntry(first));
        if (second) {
            print(service.queryEntry(other));
        }
    }

    private static DownloadEntry start(IDownloadService service, IDownloadClient client, String url, String path)
            throws Exception {
        DownloadEntry entry = new DownloadEntry();
        entry.url = url;
        entry.path = path;
        // Keeps the service's copy, which carries the assigned id that the callbacks print.
        entry = service.addEntry(entry, client);
        // The start result is not checked; a -1 shows only as an absence of status callbacks.
        service.startEntry(entry, false, null, null);
        return entry;
    }

    private static void print(DownloadEntry entry) {
        System.out.println("entry " + entry.id + ": " + entry.url + " -> " + entry.path + ", status "
                + STATUS[entry.status] + ", " + entry.completedBytes + " of " + entry.totalBytes + " bytes, error " + entry.error);
    }

    /** Starts WXEntryActivity with the response WeChat would send for that result code. */
    private static void respond(int code) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class);
        intent.putExtra(d.EXTRA_RESULT, code);
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, intent).create().get();
        String event = "none";
        // Keeps the last message under that tag, or "none" when nothing was logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(a_2.TAG)) {
            event = item.msg;
        }
        System.out.println("result " + code + ": event " + event + ", finished " + activity.isFinishing());
    }
}
