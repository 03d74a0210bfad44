package mpp.android;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the keypad app (DscActivity) in Robolectric against the panel stand-in on this machine,
 * prints what the screen shows as it changes and saves a screenshot of the window at the end.
 * Run from the project root (see README, Starting):
 * java -cp target/test-classes:target/classes:$(cat target/test.classpath) mpp.android.Launcher [port [seconds [png]]]
 */
public class Launcher {
    public static void main(String[] args) {
        System.setProperty("launcher.port", args.length > 0 ? args[0] : "4025");
        System.setProperty("launcher.seconds", args.length > 1 ? args[1] : "20");
        System.setProperty("launcher.png", args.length > 2 ? args[2] : "target/keypad.png");
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The run itself, inside Robolectric's Android. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h891dp")
    public static class Run {
        @Test
        public void run() throws Exception {
            Host host = new Host(Integer.parseInt(System.getProperty("launcher.port")));
            DscActivity activity = host.start();
            long start = System.currentTimeMillis(), end = start + 1000L * Integer.parseInt(System.getProperty("launcher.seconds"));
            String shown = "";
            while (System.currentTimeMillis() < end && !activity.isDestroyed()) {
                host.run(250);
                String screen = Host.screen(activity);
                if (!screen.equals(shown))
                    System.out.printf("--- %.1f s%n%s%n", (System.currentTimeMillis() - start) / 1000.0, shown = screen);
            }
            Host.screenshot(activity, System.getProperty("launcher.png"));
            System.out.println("screenshot: " + System.getProperty("launcher.png"));
            host.stop();
        }
    }
}
