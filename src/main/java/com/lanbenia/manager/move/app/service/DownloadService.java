/*
 * Serves downloads over a binder: a client adds an entry, which the service copies, keys by url
 * and gives a fresh id, registers callbacks and then starts it, which spawns a DownloadThread that
 * reports back by id through this class's listener methods. The binder and listener methods
 * synchronize on the service object, so the task map and each task's clients, thread and cancelled
 * flag are changed under that one lock. Pausing, removing and starting with stop work only by
 * setting cancelled, which the thread reads through isCancelled. The onError callback clears
 * task.thread, after which the entry can be started again.
 */
package com.lanbenia.manager.move.app.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the download entries in memory, runs one DownloadThread per started entry and passes what
 * the threads report on to the clients registered for each entry. Int results: 0 done, -1 unknown
 * entry (for pause also not running, for start still running, for unregister not registered).
 */
public class DownloadService extends Service implements DownloadThread.DownloadListener {

    /**
     * One entry with its clients, its running thread and what it needs on completion.
     */
    private static class Task {
        /**
         * The service's own copy: in process, addEntry and queryEntry return this very object, and
         * the listener methods update it in place.
         */
        DownloadEntry entry;
        /**
         * Holds each binder at most once (see indexOf); a client leaves on unregister or when a
         * callback to it throws RemoteException.
         */
        final List<IDownloadClient> clients = new ArrayList<IDownloadClient>();
        /**
         * Non-null while a download runs: set by startEntry and cleared in onError; startEntry and
         * pauseEntry use it to tell a running entry from an idle one.
         */
        DownloadThread thread;
        PendingIntent intent;
        /**
         * Set by pause, remove and startEntry's stop, read by the thread through isCancelled, and
         * reset by startEntry before a new thread runs.
         */
        boolean cancelled;
    }

    /**
     * An entry's url is its only key, so two entries with the same url share one task.
     */
    private final Map<String, Task> tasks = new LinkedHashMap<String, Task>();// by url

    private int nextId = 1;

    private final IDownloadService.DownloadServiceStub binder = new IDownloadService.DownloadServiceStub() {

        @Override
        public int registerClient(DownloadEntry entity, IDownloadClient client) {
            synchronized (DownloadService.this) {
                Task task = find(entity);
                if (null == task) {
                    return -1;
                }
                register(task, client);
                return 0;
            }
        }

        @Override
        public DownloadEntry queryEntry(DownloadEntry entity) {
            synchronized (DownloadService.this) {
                Task task = find(entity);
                // In process this is the live copy; a call across the binder gets a snapshot
                // parcelled at this moment.
                return null != task ? task.entry : null;
            }
        }

        @Override
        public int pauseEntry(DownloadEntry entity) {
            synchronized (DownloadService.this) {
                Task task = find(entity);
                // Returns before the thread stops; clients learn of the pause later, from the
                // onError callback.
                if (null == task || null == task.thread) {
                    return -1;
                }
                task.cancelled = true;
                return 0;
            }
        }

        @Override
        public int removeEntry(DownloadEntry entity) {
            Task task;
            synchronized (DownloadService.this) {
                task = find(entity);
                if (null == task) {
                    return -1;
                }
                task.cancelled = true;
                // Dropping the task from the map first makes isCancelled true for its id and makes
                // the thread's later reports find no task, so none of them reach clients.
                tasks.remove(task.entry.url);
            }
            // Waits outside the lock, since the thread reports through the synchronized listener
            // before it ends; only then are its files no longer written.
            DownloadThread thread = task.thread;
            if (null != thread) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Only the companion files go; a finished file at path is kept.
            new File(task.entry.getTempFilePath()).delete();
            new File(task.entry.getSizeFilePath()).delete();
            new File(task.entry.getMetaFilePath()).delete();
            // Clients registered at removal still hear onRemove, because the task object keeps its
            // client list after leaving the map.
            notifyClients(task, REMOVED);
            return 0;
        }

        @Override
        public DownloadEntry addEntry(DownloadEntry entity, IDownloadClient client) {
            if (null == entity) {
                return null;
            }
            synchronized (DownloadService.this) {
                // An existing task is returned as it is, ignoring every field of entity except
                // url.
                Task task = tasks.get(entity.url);
                if (null == task) {
                    // The service keeps its own copy, so later changes by the caller don't reach it.
                    Parcel parcel = Parcel.obtain();
                    entity.writeToParcel(parcel, 0);
                    parcel.setDataPosition(0);
                    task = new Task();
                    task.entry = DownloadEntry.CREATOR.createFromParcel(parcel);
                    parcel.recycle();
                    // Overwrites the id the caller sent, so ids only come from this counter.
                    task.entry.id = nextId++;
                    tasks.put(entity.url, task);
                }
                register(task, client);
                return task.entry;
            }
        }

        @Override
        public int unregisterClient(DownloadEntry entity, IDownloadClient client) {
            synchronized (DownloadService.this) {
                Task task = find(entity);
                int index = null != task && null != client ? indexOf(task, client) : -1;
                if (-1 == index) {
                    return -1;
                }
                task.clients.remove(index);
                return 0;
            }
        }

        @Override
        public int startEntry(DownloadEntry entity, boolean stop, String suffix, PendingIntent pendingIntent) {
            synchronized (DownloadService.this) {
                Task task = find(entity);
                // A task with a live thread can't be started twice; -1 leaves its state untouched.
                if (null == task || null != task.thread) {
                    return -1;
                }
                // stop: only this download may run, every other one is paused
                if (stop) {
                    // Only tasks with a running thread are marked; they stop by themselves and
                    // report PAUSED later.
                    for (Task other : tasks.values()) {
                        if (null != other.thread) {
                            other.cancelled = true;
                        }
                    }
                }
                // Example: path /d/file with suffix .bin becomes /d/file.bin, and a second start
                // with .bin leaves it as is.
                if (null != suffix && !task.entry.path.endsWith(suffix)) {
                    task.entry.path += suffix;
                }
                // A null intent keeps the one already attached.
                if (null != pendingIntent) {
                    task.intent = pendingIntent;
                }
                // Without this reset a task paused earlier would see cancelled at once and stop
                // again.
                task.cancelled = false;
                task.thread = new DownloadThread(DownloadService.this, task.entry, DownloadService.this);
                task.thread.start();
                return 0;
            }
        }

        @Override
        public int attachIntent(DownloadEntry entity, PendingIntent pendingIntent) {
            synchronized (DownloadService.this) {
                Task task = find(entity);
                if (null == task) {
                    return -1;
                }
                task.intent = pendingIntent;
                return 0;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    private Task find(DownloadEntry entity) {
        return null != entity ? this.tasks.get(entity.url) : null;
    }

    private Task find(int handle) {
        for (Task task : this.tasks.values()) {
            if (handle == task.entry.id) {
                return task;
            }
        }
        return null;
    }

    /**
     * Clients are the same when their binders are, as each call across processes brings a new proxy.
     */
    private static int indexOf(Task task, IDownloadClient client) {
        for (int i = 0; i < task.clients.size(); i++) {
            if (task.clients.get(i).asBinder() == client.asBinder()) {
                return i;
            }
        }
        return -1;
    }

    private static void register(Task task, IDownloadClient client) {
        if (null != client && -1 == indexOf(task, client)) {
            task.clients.add(client);
        }
    }

    /** Passed to notifyClients in place of a status: progress, or the entry's removal. */
    private static final int UPDATED = -1;
    private static final int REMOVED = -2;

    /**
     * Tells the entry's clients of a new status, of progress or of the removal. A client whose call
     * fails is dropped.
     */
    private synchronized void notifyClients(Task task, int status) {
        if (null == task) {
            return;
        }
        // UPDATED and REMOVED are negative, so they never overwrite entry.status.
        if (0 <= status) {
            task.entry.status = status;
        }
        // Iterates a copy so a failing client can be removed from task.clients during the loop.
        for (IDownloadClient client : new ArrayList<IDownloadClient>(task.clients)) {
            try {
                if (UPDATED == status) {
                    client.onUpdate(task.entry);
                } else if (REMOVED == status) {
                    client.onRemove(task.entry);
                } else {
                    client.onStatusChanged(task.entry, status);
                }
            } catch (RemoteException e) {
                task.clients.remove(client);
            }
        }
    }

    @Override
    public synchronized void onStart(int handle) {
        Task task = find(handle);
        if (null != task) {
            // Clears the error of an earlier failed run before clients hear CONNECTING;
            // notifyClients ignores a null task, so reports for a removed entry are dropped.
            task.entry.error = 0;
        }
        notifyClients(task, DownloadEntry.STATUS_CONNECTING);
    }

    @Override
    public synchronized void onConnected(int handle) {
        notifyClients(find(handle), DownloadEntry.STATUS_DOWNLOADING);
    }

    @Override
    public synchronized void onProgress(int handle, long completedBytes, long totalBytes) {
        Task task = find(handle);
        if (null != task) {
            task.entry.completedBytes = completedBytes;
            task.entry.totalBytes = totalBytes;
        }
        notifyClients(task, UPDATED);
    }

    @Override
    public synchronized boolean isCancelled(int handle) {
        Task task = find(handle);
        // An unknown id counts as cancelled, which is how the thread of a removed entry is told to
        // stop.
        return null == task || task.cancelled;
    }

    @Override
    public synchronized void onError(int handle, int result) {
        Task task = find(handle);
        if (null == task) {
            return;
        }
        // Cleared first so startEntry can run the entry again, even from a client callback below.
        task.thread = null;
        // Result 0 is completion and 2 a pause; any other value is stored in entry.error and
        // reported as FAILED.
        if (0 == result) {
            if (null != task.intent) {
                try {
                    task.intent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
            notifyClients(task, DownloadEntry.STATUS_COMPLETED);
        } else if (2 == result) {
            notifyClients(task, DownloadEntry.STATUS_PAUSED);
        } else {
            task.entry.error = result;
            notifyClients(task, DownloadEntry.STATUS_FAILED);
        }
    }
}
