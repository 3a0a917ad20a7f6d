package club.melrobex.host;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (scripts/start.sh): launches the app under Robolectric as a phone's launcher
 * does, lets the main looper run, starts each activity the app asks for and prints each screen it
 * reaches, saving a PNG of it under target/screens/. It taps nothing itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowServiceWorkerController.class)
public class AppLauncher {
    @Test
    public void run() throws Exception {
        Host.preparePhone(true);
        club.melrobex.stubs.HealthConnectService.install(); // the phone's Health Connect (stubs/healthconnect)
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = Host.start(launch);
        for (int n = 1; screen != null; n++) {
            Host.advance(2000);
            File png = new File("target/screens/" + n + "-" + screen.getClass().getSimpleName() + ".png");
            Host.screenshot(screen, png);
            System.out.println("screen " + n + ": " + Host.describe(screen) + "  (" + png + ")");
            screen = Host.startNext();
        }
    }
}
