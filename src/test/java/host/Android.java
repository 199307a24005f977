package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Android's part in starting activities, which Robolectric leaves to the test: carries out each
 * startActivity made so far (a new activity, or a new intent to a running single-top one; an intent
 * that no activity here takes, such as a browser's, is only told), and destroys the activities that
 * finished.
 */
public class Android {
    private static final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    private static Application application;

    /** Carries out the started activities; gives one line for each step. */
    public static String run() throws ClassNotFoundException {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            running.clear();
        }
        List<String> steps = new ArrayList<>();
        Intent intent;
        Script.idle();
        while ((intent = shadowOf(application).getNextStartedActivity()) != null) {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
            if (name == null) {
                ResolveInfo info = application.getPackageManager().resolveActivity(intent, 0);
                name = info == null ? null : info.activityInfo.name;
            }
            ActivityController<? extends Activity> top = null; // the running one of that class
            for (ActivityController<? extends Activity> controller : running) {
                top = controller.get().getClass().getName().equals(name) ? controller : top;
            }
            if (name == null) {
                steps.add(intent.getAction() + " " + intent.getDataString() + ": no activity here takes it");
            } else if (top != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                steps.add("new intent " + intent.getAction() + " to " + name);
                top.newIntent(intent);
            } else {
                steps.add("start " + name + " " + (intent.getDataString() != null ? intent.getDataString() : intent.getExtras()));
                running.add(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup());
            }
            Script.idle();
            for (ActivityController<? extends Activity> controller : new ArrayList<>(running)) {
                if (controller.get().isFinishing()) {
                    steps.add("finish " + controller.get().getClass().getName());
                    running.remove(controller);
                    controller.pause().stop().destroy();
                }
            }
            Script.idle();
        }
        return String.join("\n  ", steps);
    }

    /** A link opened in the browser, such as a sign-in page's redirect: Android starts what takes it. */
    public static String view(String url) throws ClassNotFoundException {
        RuntimeEnvironment.getApplication().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return run();
    }
}
