package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: runs the script named by -Dscript=FILE as the game would call the plug-ins.
 * mvn -q test -Dtest=UnityHost -Dscript=examples/player_prefs.txt -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    @Test
    public void run() throws Exception {
        String script = System.getProperty("script");
        if (script == null) {
            throw new IllegalArgumentException("give the script to run: -Dscript=FILE");
        }
        new Script(System.out).run(Files.readAllLines(Paths.get(script)));
    }
}
