package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Android's part in binding services, which Robolectric leaves to the test: a service declared in
 * the manifest is created, and its binder goes to each bindService for it. A service that the
 * manifest puts in another process is reached as from another process: no local object, each call
 * through a Parcel (all here still runs in one process).
 */
public class Services {
    /** Creates the service; gives the binder that those who bind it get from now on. */
    public static IBinder bind(String name) throws ClassNotFoundException, PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
        Intent intent = new Intent(app, type);
        IBinder binder = Robolectric.buildService(type, intent).create().get().onBind(intent);
        String process = app.getPackageManager().getServiceInfo(new ComponentName(app, type), 0).processName;
        if (!app.getApplicationInfo().processName.equals(process)) {
            binder = new OtherProcess(binder);
        }
        serve(type, binder);
        return binder;
    }

    /** Hands binder to each bindService for the service type. */
    public static void serve(Class<? extends Service> type, IBinder binder) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), new ComponentName(app, type), binder);
    }

    /** A binder as another process sees it. */
    private static class OtherProcess extends Binder {
        private final IBinder binder;

        OtherProcess(IBinder binder) {
            this.binder = binder;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return null;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return binder.transact(code, data, reply, flags);
        }

        @Override
        public String toString() {
            return "binder of another process";
        }
    }
}
