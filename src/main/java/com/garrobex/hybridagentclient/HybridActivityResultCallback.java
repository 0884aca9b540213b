/*
 * Declares a binder callback that reports an activity result along with the pid and uid of the
 * receiving process. The nested stub turns incoming transactions into calls on these methods. Code
 * 1 carries two ints and an optional Intent, and codes 2 and 3 each return one int. Every call
 * must begin with the interface descriptor.
 */
package com.garrobex.hybridagentclient;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface HybridActivityResultCallback extends IInterface {
    void onActivityResult(int requestCode, int resultCode, Intent data);

    int getPid();

    int getUid();

    abstract class ActivityResultCallbackStub extends Binder implements HybridActivityResultCallback {
        public ActivityResultCallbackStub() {
            // Registers this object as the local implementation for the descriptor, so local
            // interface lookups and the enforceInterface checks below all use the same string.
            this.attachInterface(this, "com.garrobex.hybridagentclient.IHybridOnActivityResultCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with the string that enforceInterface
                // expects.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.garrobex.hybridagentclient.IHybridOnActivityResultCallback");
                    return true;
                }
            // onActivityResult
            case 1: {
                data.enforceInterface("com.garrobex.hybridagentclient.IHybridOnActivityResultCallback");
                int _arg0 = data.readInt();
                int _arg1 = data.readInt();
                Intent _arg2;
                // A leading int says whether an Intent follows. Zero means the sender wrote a null
                // Intent, so nothing more is read for it.
                if ((0 != data.readInt())) {
                    _arg2 = Intent.CREATOR.createFromParcel(data);
                } else {
                    _arg2 = null;
                }
                this.onActivityResult(_arg0, _arg1, _arg2);
                reply.writeNoException();
                return true;
            }
            // getPid
            case 2: {
                data.enforceInterface("com.garrobex.hybridagentclient.IHybridOnActivityResultCallback");
                int _result = this.getPid();
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            // getUid
            case 3: {
                data.enforceInterface("com.garrobex.hybridagentclient.IHybridOnActivityResultCallback");
                int _result = this.getUid();
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
        }
        // Codes other than the three above go to Binder's default handling.
        return super.onTransact(code, data, reply, flags);
    }

    }

}
