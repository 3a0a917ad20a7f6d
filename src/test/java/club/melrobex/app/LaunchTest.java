/*
 * Follows the launch path from the launcher intent. SplashActivity waits, then starts
 * OnboardingActivity while the onboarding flag is absent or MainActivity once the flag is true.
 * OnboardingActivity pages forward with its next button. When it is finished from the last page or
 * skipped, it writes the flag as true and starts MainActivity.
 */
package club.melrobex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;

import androidx.viewpager2.widget.ViewPager2;

import club.melrobex.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Splash and onboarding: the way from the launcher icon to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file in which the activities read and write the onboarding flag.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("melrobex", Context.MODE_PRIVATE);

    /**
     * Takes the next started intent off the queue and returns its class name, or null when nothing
     * was started.
     */
    private String nextStarted() {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void splashOpensOnboardingOnFirstRunAndMainActivityLater() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Host.start(launcher);
        assertTrue(splash instanceof SplashActivity);
        // Nothing has started at 1400 ms but onboarding has started at 1500 ms, so the splash
        // delay is longer than 1400 ms and no longer than 1500 ms.
        Host.advance(1400);
        assertNull(nextStarted());
        Host.advance(100);
        assertEquals(OnboardingActivity.class.getName(), nextStarted());
        assertTrue(splash.isFinishing());

        // Once the flag is true, the same launcher intent leads to MainActivity after the same
        // 1500 ms.
        prefs.edit().putBoolean("onboarding_completed", true).commit();
        Host.start(launcher);
        Host.advance(1500);
        assertEquals(MainActivity.class.getName(), nextStarted());
    }

    @Test
    public void onboardingNextPagesThroughAndSkipLeaves() {
        Activity onboarding = Host.start(new Intent(app, OnboardingActivity.class));
        Button next = onboarding.findViewById(R.id.btnNext);
        ViewPager2 pager = onboarding.findViewById(R.id.viewPager);
        next.performClick();
        Host.advance(1000);
        assertEquals(1, pager.getCurrentItem());
        next.performClick();
        Host.advance(1000);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Начать", next.getText().toString());
        // On the last page, before the final click, the activity is still open and the flag key
        // does not exist at all.
        assertFalse(onboarding.isFinishing() || prefs.contains("onboarding_completed"));
        next.performClick();
        assertTrue(onboarding.isFinishing() && prefs.getBoolean("onboarding_completed", false));
        assertEquals(MainActivity.class.getName(), nextStarted());

        // Clearing the file removes the flag, so the skip run behaves as a first run.
        prefs.edit().clear().commit();
        Activity skipped = Host.start(new Intent(app, OnboardingActivity.class));
        skipped.findViewById(R.id.btnSkip).performClick();
        assertTrue(skipped.isFinishing() && prefs.getBoolean("onboarding_completed", false));
        assertEquals(MainActivity.class.getName(), nextStarted());
    }
}
