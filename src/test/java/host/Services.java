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
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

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

        /**
         * The other process answers on a binder thread of its own; a caller on this process's main
         * thread waits while the main looper goes on (each process has its own). A binder in the
         * answer is the other process's too.
         */
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            FutureTask<Boolean> task = new FutureTask<>(() -> answer(code, data, reply, flags));
            new Thread(task, "binder").start();
            try {
                while (!task.isDone()) {
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        shadowOf(Looper.getMainLooper()).idle();
                    }
                    Thread.sleep(1);
                }
                return task.get();
            } catch (InterruptedException | ExecutionException e) {
                throw new RemoteException(e.toString());
            }
        }

        private boolean answer(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < FIRST_CALL_TRANSACTION || code > LAST_CALL_TRANSACTION) {
                return binder.transact(code, data, reply, flags);
            }
            Parcel answer = Parcel.obtain();
            try {
                boolean handled = binder.transact(code, data, answer, flags);
                answer.setDataPosition(0);
                if (answer.readExceptionCode() != 0) {
                    reply.appendFrom(answer, 0, answer.dataSize());
                    return handled;
                }
                Object value = answer.readValue(getClass().getClassLoader());
                reply.writeNoException();
                reply.writeValue(value instanceof IBinder ? new OtherProcess((IBinder) value) : value);
                return handled;
            } finally {
                answer.recycle();
            }
        }

        @Override
        public String toString() {
            return "binder of another process";
        }
    }
}
