/*
 * Binder IPC contract with one call, state(), which returns a boolean. Stub is the service side:
 * onTransact checks the interface token, calls state() and writes the result. Proxy is the client
 * side: it writes the token, sends TRANSACTION_state and reads back an exception header followed
 * by an int. asInterface chooses between the local Stub and a Proxy, so callers use either one
 * through the same interface.
 */
package com.ixdaro.core.tun2socks.aidl;

public interface AidlService extends android.os.IInterface {

    public static abstract class Stub extends android.os.Binder implements com.ixdaro.core.tun2socks.aidl.AidlService {

        /**
         * The proxy writes this token and enforceInterface checks it, so both sides must use the
         * same string.
         */
        private static final java.lang.String DESCRIPTOR = "com.ixdaro.core.tun2socks.aidl.AidlService";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering the object here lets queryLocalInterface return it directly to callers
            // in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.ixdaro.core.tun2socks.aidl.AidlService interface,
         * generating a proxy if needed.
         */
        public static com.ixdaro.core.tun2socks.aidl.AidlService asInterface(android.os.IBinder obj) {
            // A null binder gives null. A binder in the same process returns the Stub itself, with
            // no parceling. Any other binder is wrapped in a Proxy.
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.ixdaro.core.tun2socks.aidl.AidlService))) {
                return ((com.ixdaro.core.tun2socks.aidl.AidlService) iin);
            }
            return new com.ixdaro.core.tun2socks.aidl.AidlService.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers the standard query for the interface descriptor.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_state: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.state();
                    reply.writeNoException();
                    // The boolean is sent as an int, 1 for true and 0 for false, after the
                    // no-exception header.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                default: {
                    // Codes this stub does not define are handled by Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        public static class Proxy implements com.ixdaro.core.tun2socks.aidl.AidlService {
            public android.os.IBinder mRemote;

            public Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean state() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_state, _data, _reply, 0);
                    // If transact returns false and a default implementation has been set, the
                    // call is handed to it instead of reading the reply.
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().state();
                    }
                    // Rethrows any exception that the remote side wrote into the reply.
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    // Both parcels go back to the pool even when reading the reply throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Fallback implementation used by state(); it stays null unless it is assigned.
             */
            public static com.ixdaro.core.tun2socks.aidl.AidlService sDefaultImpl;
        }

        public static com.ixdaro.core.tun2socks.aidl.AidlService getDefaultImpl() {
            return com.ixdaro.core.tun2socks.aidl.AidlService.Stub.Proxy.sDefaultImpl;
        }


        /**
         * The stub and the proxy must agree on this code for the call to be dispatched.
         */
        static final int TRANSACTION_state = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    /**
     * Over a Proxy this may throw RemoteException if the other process fails.
     */
    public boolean state() throws android.os.RemoteException;
}
