/*
 * Checks that an update broadcast to VolleyWidgetProvider for bound widget id 7 sets the
 * widget_next_event layout. It also checks that a click on the widget's root starts MainActivity
 * with FLAG_ACTIVITY_CLEAR_TOP. The broadcast names the provider's component, and the main looper
 * is idled so the receiver has run before the widget view is read.
 */
package club.melrobex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VolleyWidgetProviderTest {
    @Test
    public void updateSetsLayoutAndTapOpensMain() {
        Context app = RuntimeEnvironment.getApplication();
        ComponentName provider = new ComponentName(app, VolleyWidgetProvider.class);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Id 7 must be bound to this provider first, or the manager has no view to return for it.
        widgets.bindAppWidgetId(7, provider);

        // The system's update broadcast to the manifest receiver.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {7}));
        ShadowLooper.idleMainLooper();

        View widget = widgets.getViewFor(7);
        assertEquals(R.layout.widget_next_event, widget.getSourceLayoutResId());
        // The click target is the layout root, whose id is android.R.id.background.
        assertEquals(android.R.id.background, widget.getId());

        widget.performClick();
        // The click starts an activity on the application, so the application's shadow records the
        // intent.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
