/*
 * Drives a real DownloadService through its binder against a local FileServer serving 40000 seeded
 * random bytes, checking status sequences, files on disk, resumed ranges, client registration and
 * sent intents. Statuses are pushed into a Client's blocking queue from the download thread and
 * the test thread waits on it, so each await consumes what it hears and the next await starts
 * after that. Setting the server's gate stalls a download partway, which is how paused() stops an
 * entry mid-transfer. The last test removes the local interfaces so calls and callbacks cross real
 * parcels in both directions.
 */
package com.lanbenia.manager.move.app.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    /** Records the callbacks it hears; statuses as {id, status}, since the entry may change later. */
    static class Client extends IDownloadClient.DownloadClientStub {
        final BlockingQueue<int[]> statuses = new LinkedBlockingQueue<>();
        final List<DownloadEntry> updates = new CopyOnWriteArrayList<>();
        final List<DownloadEntry> removes = new CopyOnWriteArrayList<>();

        public void onUpdate(DownloadEntry entry) {
            this.updates.add(entry);
        }

        public void onRemove(DownloadEntry entry) {
            this.removes.add(entry);
        }

        public void onStatusChanged(DownloadEntry entry, int status) {
            // Checks that the service stores a status in the entry before telling clients about
            // it.
            assertEquals(status, entry.status);
            this.statuses.add(new int[] {entry.id, status});
        }

        /** Waits for the status and returns every status heard until then. */
        List<Integer> await(int status) throws InterruptedException {
            List<Integer> heard = new ArrayList<>();
            // Stops at the first occurrence of the wanted status and returns everything before it
            // too, e.g. [1, 2, 4] for connecting, downloading, completed, so a test can check the
            // whole sequence.
            while (heard.isEmpty() || status != heard.get(heard.size() - 1)) {
                int[] heardNow = this.statuses.poll(10, TimeUnit.SECONDS);
                if (null == heardNow) {
                    // Ten seconds of silence fails the test instead of hanging it.
                    fail("no status " + status + " after " + heard);
                }
                heard.add(heardNow[1]);
            }
            return heard;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled in setUp from a Random seeded with 2, so each run serves the same bytes and files can
     * be compared exactly.
     */
    private final byte[] data = new byte[40000];

    private final Application application = RuntimeEnvironment.getApplication();

    private FileServer server;

    private IBinder binder;

    private IDownloadService service;

    private final Client client = new Client();

    @Before
    public void setUp() throws Exception {
        new Random(2).nextBytes(this.data);
        this.server = new FileServer(this.data);
        // A fresh service per test, so ids, tasks and clients don't carry over between tests.
        this.binder = Robolectric.buildService(DownloadService.class).create().get().onBind(new Intent());
        this.service = IDownloadService.DownloadServiceStub.asInterface(this.binder);
    }

    @After
    public void tearDown() {
        this.server.stop();
    }

    private DownloadEntry entry(String query, String name) {
        DownloadEntry entry = new DownloadEntry();
        // A query such as ?b gives a distinct url on the same server, and so a distinct task.
        entry.url = this.server.url() + query;
        entry.path = new File(this.folder.getRoot(), name).getPath();
        return entry;
    }

    private PendingIntent intent(String action) {
        // Every action uses request code 0; the intents differ by action, so each gets its own
        // PendingIntent.
        return PendingIntent.getBroadcast(this.application, 0, new Intent(action), PendingIntent.FLAG_IMMUTABLE);
    }

    private boolean sent(String action) {
        // Robolectric records broadcasts, so a PendingIntent that was sent shows up here.
        for (Intent intent : shadowOf(this.application).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** Starts a download that stalls after 8 KiB and pauses it there. */
    private DownloadEntry paused() throws Exception {
        // The latch holds the server back until the pause is requested, so the thread is still
        // mid-transfer when it sees cancelled.
        this.server.gate = new CountDownLatch(1);
        DownloadEntry entry = this.service.addEntry(entry("", "paused.bin"), this.client);
        assertEquals(0, this.service.startEntry(entry, false, null, null));
        this.client.await(DownloadEntry.STATUS_DOWNLOADING);
        assertEquals(0, this.service.pauseEntry(entry));
        this.server.gate.countDown();
        this.client.await(DownloadEntry.STATUS_PAUSED);
        // Cleared so later downloads on the same server run straight through.
        this.server.gate = null;
        return entry;
    }

    @Test
    public void addEntryKeepsItsOwnCopyByUrl() throws Exception {
        DownloadEntry entry = entry("", "a.bin");
        DownloadEntry added = this.service.addEntry(entry, this.client);
        assertNotSame(entry, added);
        assertTrue(added.id > 0);
        assertEquals(entry.path, added.path);
        // Adding again with a changed path shows the url is the key: the existing task, with its
        // old id and path, comes back.
        entry.path = "elsewhere";
        DownloadEntry again = this.service.addEntry(entry, null);
        assertEquals(added.id, again.id);
        assertEquals(added.path, again.path);
        assertNotEquals(added.id, this.service.addEntry(entry("?b", "b.bin"), null).id);
    }

    @Test
    public void startDownloadsAndSendsTheIntent() throws Exception {
        DownloadEntry entry = this.service.addEntry(entry("", "file"), this.client);
        assertEquals(0, this.service.startEntry(entry, false, ".bin", intent("done")));
        // 1, 2, 4 are connecting, downloading, completed, with no pause or failure in between.
        assertEquals(Arrays.asList(1, 2, 4), this.client.await(DownloadEntry.STATUS_COMPLETED));
        // The .bin suffix was appended to path before the thread started, so the data lands in
        // file.bin.
        assertArrayEquals(this.data, Files.readAllBytes(new File(this.folder.getRoot(), "file.bin").toPath()));
        DownloadEntry last = this.client.updates.get(this.client.updates.size() - 1);
        assertEquals(this.data.length, last.completedBytes);
        assertEquals(this.data.length, last.totalBytes);
        assertTrue(sent("done"));
        // the suffix is not added twice
        assertEquals(0, this.service.startEntry(entry, false, ".bin", null));
        this.client.await(DownloadEntry.STATUS_COMPLETED);
        assertTrue(this.service.queryEntry(entry).path.endsWith("file.bin"));
        // An unknown url is rejected before any thread is started.
        assertEquals(-1, this.service.startEntry(entry("?unknown", "x"), false, null, null));
    }

    @Test
    public void startWithStopPausesTheOthers() throws Exception {
        this.server.gate = new CountDownLatch(1);
        DownloadEntry first = this.service.addEntry(entry("", "first.bin"), this.client);
        Client other = new Client();
        DownloadEntry second = this.service.addEntry(entry("?second", "second.bin"), other);
        this.service.startEntry(first, false, null, null);
        this.client.await(DownloadEntry.STATUS_DOWNLOADING);
        assertEquals(-1, this.service.startEntry(first, false, null, null));
        // stop marks the first download cancelled; once the gate opens it pauses while the second
        // one completes.
        assertEquals(0, this.service.startEntry(second, true, null, null));
        this.server.gate.countDown();
        this.client.await(DownloadEntry.STATUS_PAUSED);
        other.await(DownloadEntry.STATUS_COMPLETED);
    }

    @Test
    public void pauseKeepsThePartAndStartResumes() throws Exception {
        DownloadEntry entry = paused();
        // The part file's length is the resume point, which the server must then see as the start
        // of the requested range.
        long part = new File(entry.getTempFilePath()).length();
        assertTrue(part > 0 && part < this.data.length);
        // After the pause the thread is gone, so a second pause gives -1.
        assertEquals(-1, this.service.pauseEntry(entry));
        assertEquals(-1, this.service.pauseEntry(entry("?unknown", "x")));
        assertEquals(0, this.service.startEntry(entry, false, null, null));
        this.client.await(DownloadEntry.STATUS_COMPLETED);
        assertEquals("bytes=" + part + "-", this.server.lastRange);
        assertArrayEquals(this.data, Files.readAllBytes(new File(entry.path).toPath()));
    }

    @Test
    public void removeDropsTheEntryAndItsFiles() throws Exception {
        DownloadEntry entry = paused();
        // The size file exists while paused, so its absence after removal is a real check.
        assertTrue(new File(entry.getSizeFilePath()).exists());
        assertEquals(0, this.service.removeEntry(entry));
        assertFalse(new File(entry.getTempFilePath()).exists());
        assertFalse(new File(entry.getSizeFilePath()).exists());
        assertFalse(new File(entry.getMetaFilePath()).exists());
        assertEquals(entry.id, this.client.removes.get(0).id);
        assertNull(this.service.queryEntry(entry));
        // The entry has left the map, so a second removal gives -1.
        assertEquals(-1, this.service.removeEntry(entry));
    }

    @Test
    public void queryGivesTheCurrentCopy() throws Exception {
        assertNull(this.service.queryEntry(entry("", "q.bin")));
        DownloadEntry entry = this.service.addEntry(entry("", "q.bin"), this.client);
        // A new entry keeps the caller's status, here the default IDLE.
        assertEquals(DownloadEntry.STATUS_IDLE, this.service.queryEntry(entry).status);
        this.service.startEntry(entry, false, null, null);
        this.client.await(DownloadEntry.STATUS_COMPLETED);
        assertEquals(this.data.length, this.service.queryEntry(entry).completedBytes);
    }

    @Test
    public void registeredClientsHearTheEntry() throws Exception {
        DownloadEntry entry = this.service.addEntry(entry("", "r.bin"), null);
        Client other = new Client();
        assertEquals(0, this.service.registerClient(entry, this.client));
        assertEquals(0, this.service.registerClient(entry, other));
        assertEquals(0, this.service.unregisterClient(entry, other));
        // The first unregister removed the client, so the second finds nothing.
        assertEquals(-1, this.service.unregisterClient(entry, other));
        assertEquals(-1, this.service.registerClient(entry("?unknown", "x"), other));
        this.service.startEntry(entry, false, null, null);
        this.client.await(DownloadEntry.STATUS_COMPLETED);
        // other was unregistered before the start, so it heard no status at all.
        assertTrue(other.statuses.isEmpty());
    }

    @Test
    public void attachedIntentIsSentOnCompletion() throws Exception {
        DownloadEntry entry = this.service.addEntry(entry("", "i.bin"), this.client);
        // An intent can be attached before start, apart from startEntry's own argument.
        assertEquals(0, this.service.attachIntent(entry, intent("attached")));
        assertEquals(-1, this.service.attachIntent(entry("?unknown", "x"), intent("attached")));
        this.service.startEntry(entry, false, null, null);
        this.client.await(DownloadEntry.STATUS_COMPLETED);
        assertTrue(sent("attached"));
    }

    @Test
    public void failureReachesTheClient() throws Exception {
        DownloadEntry entry = entry("", "f.bin");
        entry.url = "no url";
        entry = this.service.addEntry(entry, this.client);
        this.service.startEntry(entry, false, null, null);
        // A string that is no url makes the download fail right after connecting, with error 6
        // stored in the entry.
        assertEquals(Arrays.asList(1, 5), this.client.await(DownloadEntry.STATUS_FAILED));
        assertEquals(6, this.service.queryEntry(entry).error);
    }

    @Test
    public void callsCrossAParcelBothWays() throws Exception {
        ((Binder) this.binder).attachInterface(null, this.binder.getInterfaceDescriptor());
        this.client.attachInterface(null, this.client.getInterfaceDescriptor());
        IDownloadService proxy = IDownloadService.DownloadServiceStub.asInterface(this.binder);

        DownloadEntry entry = entry("", "p");
        entry.meta = "meta";
        // Non-default values check that every field survives writeToParcel and createFromParcel.
        entry.status = DownloadEntry.STATUS_PAUSED;
        entry.completedBytes = 3;
        entry.totalBytes = 9;
        entry.error = 8;
        DownloadEntry added = proxy.addEntry(entry, this.client);
        assertEquals(entry.url, added.url);
        assertEquals(entry.path, added.path);
        assertEquals("meta", added.meta);
        assertEquals(DownloadEntry.STATUS_PAUSED, added.status);
        assertEquals(3, added.completedBytes);
        assertEquals(9, added.totalBytes);
        assertEquals(8, added.error);

        assertEquals(0, proxy.attachIntent(added, intent("crossed")));
        assertEquals(0, proxy.startEntry(added, true, ".bin", null));
        // The first callback carries the id the service assigned.
        assertEquals(added.id, this.client.statuses.poll(10, TimeUnit.SECONDS)[0]);
        this.client.await(DownloadEntry.STATUS_COMPLETED);
        assertTrue(sent("crossed"));
        DownloadEntry queried = proxy.queryEntry(added);
        assertEquals(entry.path + ".bin", queried.path);
        assertEquals(this.data.length, queried.completedBytes);
        assertNull(proxy.queryEntry(entry("?unknown", "x")));

        // The download has finished, so there is no thread to pause.
        assertEquals(-1, proxy.pauseEntry(added));
        // Unregistering through a new proxy still finds the client, as matching goes by binder.
        assertEquals(0, proxy.unregisterClient(added, this.client));
        assertEquals(0, proxy.registerClient(added, this.client));
        // A completed entry can be started again, and the new intent replaces the attached one.
        assertEquals(0, proxy.startEntry(added, false, null, intent("again")));
        this.client.await(DownloadEntry.STATUS_COMPLETED);
        assertTrue(sent("again"));
        assertEquals(0, proxy.removeEntry(added));
        assertEquals(added.id, this.client.removes.get(0).id);
    }
}
