/*
 * Runs one download on its own thread: it prepares the target folder, opens an HTTP connection,
 * resumes into a temporary file when the remote size stored by an earlier run still matches, then
 * streams the body while reporting progress and polling for cancellation. On success it renames
 * the temp file onto the target. The caller must supply a DownloadListener, because every report
 * and the cancel check go through it. The run opens with onStart, adds onConnected once the
 * connection opens, and ends with an onError call whose code is 0 on success and nonzero
 * otherwise.
 */
package com.lanbenia.manager.move.app.service;

import android.content.Context;

import com.lanbenia.manager.move.app.util.DownloadUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadThread extends Thread {

    private static int nextSerial = 1;//每一个线程对应一个数字，该数字传递到线程中用于标识线程

    private final int serial = nextSerial++;//每new一个实例，序号就加1

    private final Context context;//保存上下文

    private final DownloadEntry entry;//保存当前DownloadEntry

    private final DownloadListener listener;//声明下载监听接口变量

    /**
     * 下载线程，此类处理单条任务的下载
     *
     */
    public DownloadThread(Context context, DownloadEntry entry, DownloadListener listener) {
        this.context = context;
        this.entry = entry;
        this.listener = listener;
    }

    /**
     * 获取线程序号
     */
    public int getSerial() {
        return serial;
    }

    @Override
    public void run() {
        super.run();//子类重写父类的run()时，super.run()可以写，可以不写，不会影响子线程运行。

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);//设置为后台线程优先级


        // Without a listener nothing can be reported or cancelled, so the thread exits before
        // touching the file system or the network.
        if (listener == null) {
            return;
        }

        // 通知onStart已经开始下载
        listener.onStart(entry.id);

        // 判断目标下载路径是否合法
        final File destFile = new File(entry.path);
        File dir = destFile.getParentFile();
        // mkdirs is tried only when the folder is missing. A failed create ends the run with code
        // 8, the same code used for an I/O failure during the transfer.
        if (!dir.exists() && !dir.mkdirs()) {
            listener.onError(entry.id, 8);
            return;
        }

        URL remoteFile = null;
        try {
            remoteFile = new URL(entry.url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            listener.onError(entry.id, 6);
            return;
        }

        HttpURLConnection remoteConnection = null;
        try {
            remoteConnection = (HttpURLConnection) remoteFile.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
            listener.onError(entry.id, 7);
            return;
        }

        final long remoteFileSize = DownloadUtils.getRemoteFileSize(context, entry.url);
        final String tmpFileName = entry.getTempFilePath();
        final File tmpFile = new File(tmpFileName);
        long localFileSize = 0;
        // A leftover temp file is kept only if the saved size is present, is not -1 and equals the
        // current remote size. For example, saved 5000000 with remote 5000000 resumes from the
        // temp file's length, while remote 5100000 deletes the file and restarts at 0.
        if (tmpFile.exists()) {
            final Long prevRemoteFileSize = (Long) DownloadUtils.readObject(entry.getSizeFilePath());
            if (null != prevRemoteFileSize && -1 != prevRemoteFileSize
                    && prevRemoteFileSize == remoteFileSize) {
                localFileSize = tmpFile.length();
            } else {
                tmpFile.delete();
            }
        }
        // The current size and meta are stored before connecting, so a run that later fails or is
        // cancelled still leaves what the next run's resume check reads.
        DownloadUtils.writeObject(entry.getSizeFilePath(), remoteFileSize);
        DownloadUtils.writeObject(entry.getMetaFilePath(), entry.meta);

        // The range and User-Agent headers are sent only when resuming, so a fresh download asks
        // for the whole body.
        if (localFileSize > 0) {
            remoteConnection.setRequestProperty("User-Agent", "NetFox");
            remoteConnection.setRequestProperty("RANGE", "bytes=" + localFileSize + "-");
        }
        remoteConnection.setRequestProperty("Keep-Alive", "300");
        remoteConnection.setRequestProperty("Connection", "keep-alive");
        // Connect and each read wait at most 20 seconds. A read timeout is an IOException, so it
        // ends the transfer loop with code 8.
        remoteConnection.setConnectTimeout(20000);
        remoteConnection.setReadTimeout(20000);

        try {
            remoteConnection.connect();
        } catch (Exception e) {
            listener.onError(entry.id, 4);
            return;
        }
        listener.onConnected(entry.id);


        // 开始下载操作
        int result = 0;
        InputStream input = null;
        RandomAccessFile output = null;
        try {
            input = remoteConnection.getInputStream();
            // A server that ignores the range answers with the whole body, not 206.
            if (HttpURLConnection.HTTP_PARTIAL != remoteConnection.getResponseCode()) {
                localFileSize = 0;
            }
            // Mode rw opens an existing temp file without truncating it, or creates it if absent.
            output = new RandomAccessFile(tmpFile, "rw");
            // Writing starts right after the kept data, or at 0 for a fresh download or a whole body.
            output.seek(localFileSize);

            // The total falls back to 1 MiB when the server gives no length. Otherwise it is the
            // bytes kept plus the bytes still to come, e.g. 300000 resumed plus a Content-Length
            // of 700000 gives 1000000.
            long totalSize = 1024 * 1024;
            int contentLength = remoteConnection.getContentLength();
            if (contentLength > 0) {
                totalSize = contentLength + localFileSize;
            }

            // 这个缓冲区大小影响下载速度
            byte[] buffer = new byte[4096];
            long lastCallbackTick = System.currentTimeMillis();
            // read returns -1 at end of stream, which ends the loop. Each chunk lands at the file
            // position that seek set after the kept bytes.
            for (int nRead; (nRead = input.read(buffer)) > 0;) {
                output.write(buffer, 0, nRead);
                localFileSize += nRead;

                long nowTicks = System.currentTimeMillis();
                // Progress is throttled to about one callback per second, so fast chunks in
                // between are counted but not reported.
                if ((nowTicks - lastCallbackTick) > 1000) {
                    listener.onProgress(entry.id, localFileSize, totalSize);
                    lastCallbackTick = nowTicks;
                }

                // Cancellation is polled after every chunk of up to 4096 bytes. Result 2 then
                // skips the rename, leaving the temp file for a later resume.
                if (listener.isCancelled(entry.id)) {
                    result = 2;
                    break;
                }
            }
            // Reports the final count when the loop ends normally or by cancel, since the throttle
            // may have skipped the last chunks.
            listener.onProgress(entry.id, localFileSize, totalSize);
        } catch (IOException e) {
            e.printStackTrace();
            // Any read or write failure yields code 8. The streams are still closed below and the
            // temp file is kept.
            result = 8;
        }

        // 结束操作，关闭相关流
        if (input != null) {
            // Both streams and the connection are closed whatever result the transfer produced.
            // Close failures are only printed, so they cannot change the result.
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (remoteConnection != null) {
            remoteConnection.disconnect();
        }

        // 下载成功时将临时文件重命名为目标文件
        DownloadUtils.finishFile(tmpFileName);
        // The rename and the removal of the size and meta files happen only on success. After a
        // cancel or an error they stay, so a later run can resume if the remote size still
        // matches.
        if (0 == result) {
            tmpFile.renameTo(destFile);

            // 删除临时文件
            new File(entry.getMetaFilePath()).delete();
            new File(entry.getSizeFilePath()).delete();
        }

        // 当前下载完毕！
        listener.onError(entry.id, result);
    }

    /**
     * 下载监听
     *
     */
    public static interface DownloadListener {

        /**
         * 下载连接成功之前，通知开始下载操作
         * 
         * @param handle 下载请求的句柄
         */
        void onStart(int handle);

        /**
         * 下载连接成功之后，通知下载连接已经成功
         * 
         * @param handle 下载请求的句柄
         */
        void onConnected(int handle);

        /**
         * 下载过程中，通知下载进度
         * 
         * @param handle 下载请求的句柄
         * @param completedBytes 已下载完毕的字节数
         * @param totalBytes 当前下载任务的尺寸
         */
        void onProgress(int handle, long completedBytes, long totalBytes);

        /**
         * 下载线程每写入一块数据后检查当前请求是否已被取消
         * 
         * @param handle 下载请求的句柄
         * @return 如果请求已经被取消则返回true，否则返回false
         */
        boolean isCancelled(int handle);

        /**
         * 下载结束时，通知最终的结果
         * 
         * @param handle 下载请求的句柄
         * @param result 下载结果代码，成功则为0
         */
        void onError(int handle, int result);
    }
}
