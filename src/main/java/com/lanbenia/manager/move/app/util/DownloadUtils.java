package com.lanbenia.manager.move.app.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * File and network helpers for DownloadThread.
 */
public class DownloadUtils {

    /**
     * Asks the server for the file's length with a HEAD request.
     *
     * @return the length in bytes, or -1 when the server gives none or cannot be reached
     */
    public static long getRemoteFileSize(Context context, String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            if (HttpURLConnection.HTTP_OK != connection.getResponseCode()) {
                return -1;
            }
            return connection.getContentLengthLong();
        } catch (Exception e) {
            return -1;
        } finally {
            if (null != connection) {
                connection.disconnect();
            }
        }
    }

    /**
     * Serializes one object into the file at path, replacing what was there.
     */
    public static void writeObject(String path, Object object) {
        try (ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(path))) {
            output.writeObject(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads back the object written by writeObject.
     *
     * @return the object, or null when the file is missing or unreadable
     */
    public static Object readObject(String path) {
        try (ObjectInputStream input = new ObjectInputStream(new FileInputStream(path))) {
            return input.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Makes a downloaded file readable by all, since other apps (the installer, a viewer) open it.
     */
    public static void finishFile(String path) {
        new File(path).setReadable(true, false);
    }
}
