/*
 * Checks both ways OfflineActivity returns to the app. The retry button shows the no-connection
 * toast and stays open while offline; once online it finishes and starts MainActivity. In
 * mid_session mode the screen polls by itself and only finishes, since MainActivity is still
 * beneath it. Host switches connectivity and moves time forward so the poll can run.
 */
package club.melrobex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import club.melrobex.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OfflineActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void retryStaysWhileOfflineAndOpensMainActivityOnceOnline() {
        Host.preparePhone(false);
        Activity offline = Host.start(new Intent(app, OfflineActivity.class));
        View retry = offline.findViewById(R.id.retry_button);
        retry.performClick();
        assertEquals("Нет подключения к интернету", ShadowToast.getTextOfLatestToast());
        assertFalse(offline.isFinishing());
        // While offline the retry click starts nothing, so the queue of started activities is
        // still empty.
        assertNull(shadowOf(app).getNextStartedActivity());

        Host.setOnline(true);
        retry.performClick();
        assertTrue(offline.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void midSessionPollClosesTheScreenWhenTheNetworkReturns() {
        Host.preparePhone(false);
        Activity offline = Host.start(new Intent(app, OfflineActivity.class).putExtra("mid_session", true));
        // Two seconds offline leave the screen open; the same span after the network returns
        // closes it, so a poll falls within those 2000 ms.
        Host.advance(2000);
        assertFalse(offline.isFinishing());
        Host.setOnline(true);
        Host.advance(2000);
        assertTrue(offline.isFinishing());
        // Mid-session the MainActivity underneath is still there: nothing new is started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
