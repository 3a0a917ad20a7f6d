/*
 * Fills each home-screen widget instance with the widget_next_event layout and makes a tap on it
 * open MainActivity; onUpdate simply applies this to every ID it receives.
 */
package club.melrobex.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class VolleyWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    private void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_next_event);

        // Нажатие на виджет открывает главный экран (MainActivity)
        Intent mainIntent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed because the launch comes from outside an activity; CLEAR_TOP removes
        // screens above an existing MainActivity in its task.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        // Request code 0 with FLAG_UPDATE_CURRENT means every instance shares one PendingIntent;
        // Android 12 and later require a mutability flag such as FLAG_IMMUTABLE.
        PendingIntent mainPendingIntent = PendingIntent.getActivity(context, 0, mainIntent, 
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        
        views.setOnClickPendingIntent(android.R.id.background, mainPendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
