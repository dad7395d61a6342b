/*
 * Holds one download's source url, target path, a free-form meta string, its status and byte
 * counts, and flattens all of them into a Parcel so DownloadService can copy an entry and pass it
 * across a binder. The three companion files are found by appending a fixed extension to path, so
 * a change of path (as startEntry's suffix makes) also changes where all three are looked for.
 */
package com.lanbenia.manager.move.app.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One download: where it comes from, where it goes and how far it has got. writeToParcel and
 * CREATOR must handle the fields in the same order.
 */
public class DownloadEntry implements Parcelable {

    /**
     * Values of status, ordered so that PAUSED and everything above it mean the download has
     * stopped; Example relies on that order and indexes its names by these values.
     */
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_CONNECTING = 1;
    public static final int STATUS_DOWNLOADING = 2;
    public static final int STATUS_PAUSED = 3;
    public static final int STATUS_COMPLETED = 4;
    public static final int STATUS_FAILED = 5;

    /**
     * Assigned by DownloadService from 1 upward, whatever the caller sent; the listener callbacks
     * find the task by this id, not by url.
     */
    public int id;
    public String url;
    public String path;
    public String meta;
    public int status;
    public long completedBytes;
    public long totalBytes;
    public int error;

    public String getTempFilePath() {
        return this.path + ".tmp";
    }

    public String getSizeFilePath() {
        return this.path + ".size";
    }

    public String getMetaFilePath() {
        return this.path + ".meta";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.url);
        dest.writeString(this.path);
        dest.writeString(this.meta);
        dest.writeInt(this.status);
        dest.writeLong(this.completedBytes);
        dest.writeLong(this.totalBytes);
        dest.writeInt(this.error);
    }

    public static final Parcelable.Creator<DownloadEntry> CREATOR = new Parcelable.Creator<DownloadEntry>() {

        @Override
        public DownloadEntry createFromParcel(Parcel source) {
            DownloadEntry entry = new DownloadEntry();
            entry.id = source.readInt();
            entry.url = source.readString();
            entry.path = source.readString();
            entry.meta = source.readString();
            entry.status = source.readInt();
            entry.completedBytes = source.readLong();
            entry.totalBytes = source.readLong();
            entry.error = source.readInt();
            return entry;
        }

        @Override
        public DownloadEntry[] newArray(int size) {
            return new DownloadEntry[size];
        }
    };
}
