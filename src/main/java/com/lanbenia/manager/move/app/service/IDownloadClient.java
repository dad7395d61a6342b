/*
 * Defines the three callbacks a download client receives and carries them between processes over
 * Binder. The stub registers itself under a descriptor string and turns incoming transactions back
 * into method calls. asInterface hands callers either that local object or a proxy that packs the
 * same calls into parcels. Stub and proxy must agree on transaction codes, the interface token and
 * the order of fields in every parcel.
 */
package com.lanbenia.manager.move.app.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDownloadClient extends IInterface {

    public void onUpdate(DownloadEntry entry) throws RemoteException;
    public void onRemove(DownloadEntry entry) throws RemoteException;
    public void onStatusChanged(DownloadEntry entry, int status) throws RemoteException;

    /**
     * Server side of the callback channel: subclasses implement the three callbacks and this class
     * dispatches each incoming transaction to one of them.
     */
    public static abstract class DownloadClientStub extends Binder implements IDownloadClient {

        /**
         * The proxy writes this as the interface token and the stub checks it with
         * enforceInterface. It is also the key that queryLocalInterface looks up.
         */
        private static final String DESCRIPTOR = "com.lanbenia.manager.move.app.service.IDownloadClient";

        /**
         * Codes count up from FIRST_CALL_TRANSACTION. The stub's switch and the proxy's transact
         * calls share these constants, so each number must keep meaning the same method.
         */
        private static final int MTHD_onUpdate = FIRST_CALL_TRANSACTION;
        private static final int MTHD_onRemove = FIRST_CALL_TRANSACTION + 1;
        private static final int MTHD_onStatusChanged = FIRST_CALL_TRANSACTION + 2;

        public DownloadClientStub() {
            // Attaching under DESCRIPTOR lets queryLocalInterface return this object directly to
            // callers in the same process, so no parcel is built.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IDownloadClient asInterface(IBinder obj) {
            if (null == obj) {
                return null;
            }

            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            // A local implementation is used as is. Any other binder is wrapped in a new proxy on
            // each call.
            if (null != iInterface && iInterface instanceof IDownloadClient) {
                return (IDownloadClient) iInterface;
            }

            return new DownloadClientProxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION answers a descriptor query, and codes not handled here fall
            // through to Binder's default handling.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case MTHD_onRemove: {
                    data.enforceInterface(DESCRIPTOR);
                    // A leading int 0 stands for a null entry, and 1 means an entry parcel
                    // follows, matching what the proxy writes.
                    this.onRemove(0 != data.readInt() ? DownloadEntry.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                }

                case MTHD_onUpdate: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onUpdate(0 != data.readInt() ? DownloadEntry.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                }

                case MTHD_onStatusChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the entry is read before status,
                    // the same order in which the proxy writes them.
                    this.onStatusChanged(0 != data.readInt() ? DownloadEntry.CREATOR.createFromParcel(data) : null,
                                         data.readInt());
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class DownloadClientProxy implements IDownloadClient {

            /**
             * Every proxy call is sent through this binder.
             */
            private IBinder remote;

            DownloadClientProxy(IBinder obj) {
                this.remote = obj;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onUpdate(DownloadEntry entry) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (null != entry) {
                        data.writeInt(1);
                        entry.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // transact with flags 0 waits for the reply, and readException rethrows an
                    // exception that the remote side reported.
                    this.remote.transact(MTHD_onUpdate, data, reply, 0);
                    reply.readException();

                } finally {
                    // Both parcels are recycled in finally, so they return to the pool even when
                    // transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onRemove(DownloadEntry entry) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (null != entry) {
                        data.writeInt(1);
                        entry.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(MTHD_onRemove, data, reply, 0);
                    reply.readException();

                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onStatusChanged(DownloadEntry entry, int status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (null != entry) {
                        data.writeInt(1);
                        entry.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // status is written after the entry, matching the order in which the stub
                    // reads them.
                    data.writeInt(status);
                    this.remote.transact(MTHD_onStatusChanged, data, reply, 0);
                    reply.readException();

                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
