package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Android's part in binding services, which Robolectric leaves to the test: a service declared in
 * the manifest is created, and its binder goes to each bindService for it (here in one process).
 */
public class Services {
    /** Creates the service; gives its binder, which those who bind it get from now on. */
    public static IBinder bind(String name) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
        Intent intent = new Intent(app, type);
        IBinder binder = Robolectric.buildService(type, intent).create().get().onBind(intent);
        serve(type, binder);
        return binder;
    }

    /** Hands binder to each bindService for the service type. */
    public static void serve(Class<? extends Service> type, IBinder binder) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), new ComponentName(app, type), binder);
    }
}
