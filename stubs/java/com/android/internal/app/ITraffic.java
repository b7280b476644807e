/*
 * Stand-in for the phone maker's platform interface of the "traffic" system service, with its
 * Stub; the service runs in the phone's own process, so no proxy is needed.
 */
package com.android.internal.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.android.internal.os.TrafficData;

public interface ITraffic extends IInterface {

    void refresh() throws RemoteException;

    TrafficData getTrafficData() throws RemoteException;

    void fixMobileTraffic(long bytes) throws RemoteException;

    void fixSmsTraffic(int amount) throws RemoteException;

    void clearTraffic() throws RemoteException;

    abstract class Stub extends Binder implements ITraffic {
        private static final String DESCRIPTOR = "com.android.internal.app.ITraffic";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITraffic asInterface(IBinder obj) {
            // A remote binder yields null here; a generated AIDL stub would wrap it in a proxy.
            return obj == null ? null : (ITraffic) obj.queryLocalInterface(DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
