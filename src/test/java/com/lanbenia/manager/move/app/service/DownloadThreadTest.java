/*
 * Tests DownloadThread against a local FileServer, running each download on the test thread and
 * collecting the result code its listener receives through onError. Each test seeds 20000 random
 * bytes and points an entry at the server and at a file under a temporary folder. It then checks
 * the result code, the Range header the server last received, and that the final file matches the
 * data while the temp, size and meta files are gone. Resumed downloads are set up by writing a
 * 5000-byte temp file and a saved size before running.
 */
package com.lanbenia.manager.move.app.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanbenia.manager.move.app.util.DownloadUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class DownloadThreadTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * FileServer serves these bytes as the file body and reports their length, 20000, as
     * Content-Length.
     */
    private final byte[] data = new byte[20000];

    private FileServer server;

    private DownloadEntry entry;

    /** Result codes passed to onError, in order. */
    private final List<Integer> results = new ArrayList<>();

    /**
     * Returned by the listener's isCancelled; a test sets it before download() runs.
     */
    private boolean cancel;

    @Before
    public void setUp() throws Exception {
        // Seed 1 makes every run serve the same bytes.
        new Random(1).nextBytes(this.data);
        this.server = new FileServer(this.data);
        this.entry = new DownloadEntry();
        this.entry.id = 7;
        this.entry.url = this.server.url();
        // The sub directory does not exist yet, so a plain download must create the parent
        // directory itself.
        this.entry.path = new File(this.folder.getRoot(), "sub/file.bin").getPath();
    }

    @After
    public void tearDown() {
        this.server.stop();
    }

    private int download() {
        // run() is called directly, so the download has finished on this thread before the result
        // is checked.
        new DownloadThread(RuntimeEnvironment.getApplication(), this.entry, new DownloadThread.DownloadListener() {
            public void onStart(int handle) {
            }

            public void onConnected(int handle) {
            }

            public void onProgress(int handle, long completedBytes, long totalBytes) {
            }

            public boolean isCancelled(int handle) {
                return cancel;
            }

            public void onError(int handle, int result) {
                assertEquals(7, handle);
                results.add(result);
            }
        }).run();
        // Success is also reported through onError, with 0, so every download must produce exactly
        // one call.
        assertEquals(1, this.results.size());
        return this.results.get(0);
    }

    private void assertDownloaded() throws Exception {
        assertArrayEquals(this.data, Files.readAllBytes(new File(this.entry.path).toPath()));
        // A finished download leaves only the final file beside it.
        assertFalse(new File(this.entry.getTempFilePath()).exists());
        assertFalse(new File(this.entry.getSizeFilePath()).exists());
        assertFalse(new File(this.entry.getMetaFilePath()).exists());
    }

    @Test
    public void downloadsTheFileToItsPath() throws Exception {
        assertEquals(0, download());
        // With no resume state the request carries no Range header.
        assertNull(this.server.lastRange);
        assertDownloaded();
    }

    /**
     * Simulates an interrupted download: the first 5000 bytes sit in the temp file, and savedSize
     * is recorded as the remote size.
     */
    private void writePartial(long savedSize) throws Exception {
        new File(this.entry.path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(this.entry.getTempFilePath())) {
            out.write(Arrays.copyOf(this.data, 5000));
        }
        DownloadUtils.writeObject(this.entry.getSizeFilePath(), savedSize);
    }

    @Test
    public void resumesWhenTheRemoteSizeIsUnchanged() throws Exception {
        writePartial(this.data.length);
        assertEquals(0, download());
        // The saved 20000 matches what the server reports, so the thread asks for the rest after
        // the 5000 bytes already on disk.
        assertEquals("bytes=5000-", this.server.lastRange);
        assertDownloaded();
    }

    @Test
    public void rewritesTheFileWhenTheServerIgnoresTheRange() throws Exception {
        writePartial(this.data.length);
        // The server answers 200 with the whole body despite the Range header, yet the final file
        // must still equal data exactly.
        this.server.ignoreRange = true;
        assertEquals(0, download());
        assertEquals("bytes=5000-", this.server.lastRange);
        assertDownloaded();
    }

    @Test
    public void startsAgainWhenTheRemoteSizeChanged() throws Exception {
        // 12345 differs from the 20000 the server reports, so the partial file is dropped and the
        // request has no Range.
        writePartial(12345L);
        assertEquals(0, download());
        assertNull(this.server.lastRange);
        assertDownloaded();
    }

    @Test
    public void cancelKeepsThePartialFile() {
        this.cancel = true;
        // Cancelled from the start, the result is 2; bytes already written stay in the temp file
        // and the final path is never created.
        assertEquals(2, download());
        assertTrue(new File(this.entry.getTempFilePath()).length() > 0);
        assertFalse(new File(this.entry.path).exists());
    }

    @Test
    public void malformedUrlFailsWithSix() {
        this.entry.url = "no url";
        assertEquals(6, download());
    }

    @Test
    public void closedPortFailsWithFour() throws Exception {
        int port;
        // Binding port 0 and closing the socket yields a port with no listener, so connecting
        // fails with 4.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        this.entry.url = "http://127.0.0.1:" + port + "/file";
        assertEquals(4, download());
    }
}
