/*
 * Defines a Binder interface with one call that sends a string and returns a boolean, so a caller
 * can reach a service object in another process. A service extends Stub and implements
 * sendMessage, and asInterface gives clients either that local object or a Proxy. The Proxy writes
 * the descriptor and the message into a Parcel, sends transaction code 1, and reads back an
 * exception marker and an int flag. Stub.onTransact reads and writes those fields in the same
 * order, so the two sides must change together.
 */
package tw.com.jalvibex.plugin.socket;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IWifiService extends IInterface {
    boolean sendMessage(String message) throws RemoteException;

    abstract class Stub extends Binder implements IWifiService {
        private static final String DESCRIPTOR = "tw.com.jalvibex.plugin.socket.IWifiService";
        /**
         * Transaction code that the Proxy sends and onTransact matches, so both ends must agree on
         * it.
         */
        static final int TRANSACTION_sendMessage = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IWifiService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                // A local Stub registered under DESCRIPTOR is returned as is, which skips
                // parceling; any other binder is wrapped in a Proxy.
                return (IWifiService) (iin instanceof IWifiService ? iin : new Proxy(obj));
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_sendMessage:
                    // Throws if the caller wrote a different interface token, which rejects
                    // transactions meant for another interface.
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.sendMessage(data.readString());
                    reply.writeNoException();
                    // The boolean travels as an int, 1 for true and 0 for false, and the Proxy
                    // reads any nonzero value as true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IWifiService {
            public static IWifiService defaultImpl;
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public boolean sendMessage(String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean result = false;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(message);
                    // The call falls back to defaultImpl only when transact returns false and a
                    // default is set; otherwise the reply is parsed.
                    boolean _status = remote.transact(TRANSACTION_sendMessage, _data, _reply, 0) || Stub.getDefaultImpl() == null;
                    if (!_status) {
                        result = getDefaultImpl().sendMessage(message);
                        return result;
                    }
                    _reply.readException();
                    result = _reply.readInt() != 0;
                } finally {
                    // Both Parcels come from a pool and go back to it in finally, even when a
                    // RemoteException escapes.
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }
        }

        public static IWifiService getDefaultImpl() {
            return IWifiService.Stub.Proxy.defaultImpl;
        }
    }
}
