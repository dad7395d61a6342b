/*
 * Declares the download service's remote operations and carries them over Binder: registering and
 * unregistering a client, adding, querying, starting, pausing and removing an entry, and attaching
 * a PendingIntent. DownloadServiceStub turns each incoming transaction into a call on the service
 * implementation and writes the result back. DownloadServiceProxy packs the arguments in the same
 * order, sends them and unpacks the reply; asInterface hands it out for binders that have no local
 * implementation. Client callbacks travel as binders and are wrapped with
 * DownloadClientStub.asInterface, so the service can call back into the client. Nullable entries
 * and intents are marked by a 1 or 0 int ahead of their data.
 */
package com.lanbenia.manager.move.app.service;

import android.app.PendingIntent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IDownloadService extends IInterface {

    public int registerClient(DownloadEntry entity, IDownloadClient client) throws RemoteException;

    public DownloadEntry queryEntry(DownloadEntry entity) throws RemoteException;

    public int pauseEntry(DownloadEntry entity) throws RemoteException;

    public int removeEntry(DownloadEntry entity) throws RemoteException;

    public DownloadEntry addEntry(DownloadEntry entity, IDownloadClient client) throws RemoteException;

    public int unregisterClient(DownloadEntry entity, IDownloadClient client) throws RemoteException;

    /**
     * stop crosses the wire as an int, and suffix as a string that may be null.
     */
    public int startEntry(DownloadEntry entity, boolean stop, String suffix, PendingIntent pendingIntent)
            throws RemoteException;

    public int attachIntent(DownloadEntry entity, PendingIntent pendingIntent) throws RemoteException;

    public static abstract class DownloadServiceStub extends Binder implements IDownloadService {

        /**
         * Written first in every request and checked with enforceInterface before any argument is
         * read. It is also the key that identifies a local implementation for queryLocalInterface.
         */
        private static final String DESCRIPTOR = "com.lanbenia.manager.move.app.service.IDownloadService";

        /**
         * Each method's code is an offset from FIRST_CALL_TRANSACTION. The stub's switch and the
         * proxy's transact calls use the same constants, so a number must keep meaning the same
         * method on both sides.
         */
        private static final int MTHD_registerClient = FIRST_CALL_TRANSACTION;
        private static final int MTHD_queryEntry = FIRST_CALL_TRANSACTION + 1;
        private static final int MTHD_pauseEntry = FIRST_CALL_TRANSACTION + 2;
        private static final int MTHD_removeEntry = FIRST_CALL_TRANSACTION + 3;
        private static final int MTHD_addEntry = FIRST_CALL_TRANSACTION + 4;
        private static final int MTHD_unregisterClient = FIRST_CALL_TRANSACTION + 5;
        private static final int MTHD_startEntry = FIRST_CALL_TRANSACTION + 6;
        private static final int MTHD_attachIntent = FIRST_CALL_TRANSACTION + 7;

        public DownloadServiceStub() {
            // Registers this object under DESCRIPTOR, so asInterface in the same process returns
            // it directly and calls run without parcels.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder and the local implementation when queryLocalInterface
         * finds one. Otherwise it returns a proxy, which is created anew on every call rather than
         * cached.
         */
        public static IDownloadService asInterface(IBinder obj) {
            if (null == obj) {
                return null;
            }

            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (null != iInterface && iInterface instanceof IDownloadService) {
                return (IDownloadService) iInterface;
            }

            return new DownloadServiceProxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each method case reads its arguments in exactly the order the matching proxy method
            // wrote them and calls the implementation. It then writes writeNoException before any
            // return value, which is the order the proxy reads them back.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case MTHD_registerClient: {
                    data.enforceInterface(DESCRIPTOR);
                    // The client arrives as a raw binder. asInterface turns it into a local client
                    // or a proxy the service can call back through, and yields null when the
                    // caller sent none.
                    int result = this.registerClient(0 != data.readInt() ? DownloadEntry.CREATOR.createFromParcel(data)
                                                                         : null,
                                                     IDownloadClient.DownloadClientStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }

                case MTHD_queryEntry: {
                    data.enforceInterface(DESCRIPTOR);
                    DownloadEntry entity = this.queryEntry(0 != data.readInt() ? DownloadEntry.CREATOR.createFromParcel(data)
                                                                               : null);
                    reply.writeNoException();
                    // Returned entries use the same 1 or 0 presence flag.
                    // PARCELABLE_WRITE_RETURN_VALUE tells writeToParcel that the object is a
                    // return value.
                    if (null != entity) {
                        reply.writeInt(1);
                        entity.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }

                case MTHD_pauseEntry: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = this.pauseEntry(0 != data.readInt() ? DownloadEntry.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }

                case MTHD_removeEntry: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = this.removeEntry(0 != data.readInt() ? DownloadEntry.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }

                case MTHD_addEntry: {
                    data.enforceInterface(DESCRIPTOR);
                    DownloadEntry entity = this.addEntry(0 != data.readInt() ? DownloadEntry.CREATOR.createFromParcel(data)
                                                                             : null,
                                                         IDownloadClient.DownloadClientStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    if (null != entity) {
                        reply.writeInt(1);
                        entity.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }

                case MTHD_unregisterClient: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = this.unregisterClient(0 != data.readInt() ? DownloadEntry.CREATOR.createFromParcel(data)
                                                                           : null,
                                                       IDownloadClient.DownloadClientStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }

                case MTHD_startEntry: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the entry flag and entry, then stop as an int where any nonzero means
                    // true, then the suffix string, then the intent flag and intent.
                    int result = this.startEntry(0 != data.readInt() ? DownloadEntry.CREATOR.createFromParcel(data) : null,
                                                 0 != data.readInt(),
                                                 data.readString(),
                                                 0 != data.readInt() ? PendingIntent.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }

                case MTHD_attachIntent: {
                    data.enforceInterface(DESCRIPTOR);
                    // Two optional parcelables follow each other, each behind its own presence
                    // flag, so either can be null on its own.
                    int result = this.attachIntent(0 != data.readInt() ? DownloadEntry.CREATOR.createFromParcel(data)
                                                                       : null,
                                                   0 != data.readInt() ? PendingIntent.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
            }
            // Unknown codes go to Binder's default onTransact.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class DownloadServiceProxy implements IDownloadService {

            /**
             * Every proxy call is sent through this binder with flags 0, which waits for the
             * reply.
             */
            private IBinder remote;

            DownloadServiceProxy(IBinder obj) {
                this.remote = obj;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder itself, not this proxy.
                return remote;
            }

            @Override
            public int registerClient(DownloadEntry entity, IDownloadClient client) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (null != entity) {
                        data.writeInt(1);
                        entity.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // A null client is sent as a null binder, which the stub turns back into null
                    // through asInterface.
                    data.writeStrongBinder(null != client ? client.asBinder() : null);
                    this.remote.transact(MTHD_registerClient, data, reply, 0);
                    // readException rethrows an exception the stub reported, and only after it
                    // passes is the int result read.
                    reply.readException();
                    return reply.readInt();

                } finally {
                    // Recycling in finally returns both parcels to the pool even when the call
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public DownloadEntry queryEntry(DownloadEntry entity) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (null != entity) {
                        data.writeInt(1);
                        entity.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(MTHD_queryEntry, data, reply, 0);
                    reply.readException();
                    // A 0 flag gives null. Otherwise DownloadEntry.CREATOR reads the entry that
                    // the stub wrote after writeNoException.
                    return 0 != reply.readInt() ? DownloadEntry.CREATOR.createFromParcel(reply) : null;

                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int pauseEntry(DownloadEntry entity) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (null != entity) {
                        data.writeInt(1);
                        entity.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(MTHD_pauseEntry, data, reply, 0);
                    reply.readException();
                    return reply.readInt();

                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int removeEntry(DownloadEntry entity) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (null != entity) {
                        data.writeInt(1);
                        entity.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(MTHD_removeEntry, data, reply, 0);
                    reply.readException();
                    return reply.readInt();

                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public DownloadEntry addEntry(DownloadEntry entity, IDownloadClient client) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (null != entity) {
                        data.writeInt(1);
                        entity.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder(null != client ? client.asBinder() : null);
                    this.remote.transact(MTHD_addEntry, data, reply, 0);
                    reply.readException();
                    // addEntry sends the entry and the client binder together, and its result
                    // comes back behind the same presence flag as in queryEntry.
                    return 0 != reply.readInt() ? DownloadEntry.CREATOR.createFromParcel(reply) : null;

                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int unregisterClient(DownloadEntry entity, IDownloadClient client) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (null != entity) {
                        data.writeInt(1);
                        entity.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder(null != client ? client.asBinder() : null);
                    this.remote.transact(MTHD_unregisterClient, data, reply, 0);
                    reply.readException();
                    return reply.readInt();

                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int startEntry(DownloadEntry entity, boolean stop, String suffix, PendingIntent intent) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (null != entity) {
                        data.writeInt(1);
                        entity.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The boolean goes out as 1 or 0, and the stub maps any nonzero value back to
                    // true.
                    data.writeInt(stop ? 1 : 0);
                    // Parcel.writeString accepts null, so suffix may be null on both sides.
                    data.writeString(suffix);
                    if (null != intent) {
                        data.writeInt(1);
                        // The intent goes after suffix, which is where the stub's left-to-right
                        // reading expects it.
                        intent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(MTHD_startEntry, data, reply, 0);
                    reply.readException();
                    return reply.readInt();

                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int attachIntent(DownloadEntry entity, PendingIntent intent) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (null != entity) {
                        data.writeInt(1);
                        entity.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Each optional argument has its own flag, so the stub can tell a missing
                    // intent apart from a missing entry.
                    if (null != intent) {
                        data.writeInt(1);
                        intent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(MTHD_attachIntent, data, reply, 0);
                    reply.readException();
                    // The int result is read after the exception header, and its value is whatever
                    // the service implementation returned.
                    return reply.readInt();

                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
