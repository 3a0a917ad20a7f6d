/*
 * Exposes a Capacitor method, VolleyCalendar.addEvent, that turns ISO 8601 start and end strings
 * from the web layer into epoch milliseconds. It then opens the device calendar's new-event screen
 * filled in with title, place and notes. parseISO8601 returns 0 for absent or unparseable input,
 * and addEvent uses that value to reject a bad start or to supply a default end.
 */
package club.melrobex.app;

import android.content.Intent;
import android.provider.CalendarContract;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@CapacitorPlugin(name = "VolleyCalendar")
public class VolleyCalendarPlugin extends Plugin {

    @PluginMethod
    public void addEvent(PluginCall call) {
        String title    = call.getString("title", "Волейбол");
        String location = call.getString("location", "");
        String notes    = call.getString("notes", "");
        String startISO = call.getString("startDate", "");
        String endISO   = call.getString("endDate", "");

        long startTime = parseISO8601(startISO);
        long endTime   = parseISO8601(endISO);

        if (startTime == 0) {
            call.reject("Invalid startDate format");
            return;
        }

        // A missing endDate and an unparseable one both yield 0, so either gets an end 7,200,000
        // ms (2 × 3,600,000) after the start.
        if (endTime == 0) endTime = startTime + 7_200_000L; // +2 ч если нет конца

        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, title)
                .putExtra(CalendarContract.Events.EVENT_LOCATION, location)
                .putExtra(CalendarContract.Events.DESCRIPTION, notes)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);

        // The call resolves as soon as the insert screen is launched; it does not report whether
        // the user saves the event.
        getActivity().startActivity(intent);
        call.resolve(new JSObject().put("success", true));
    }

    // Парсит ISO 8601 в миллисекунды — пробует несколько форматов
    private long parseISO8601(String dateString) {
        if (dateString == null || dateString.isEmpty()) return 0;

        String[] formats = {
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
        };

        // Patterns are tried in order and the first that parses wins: fractional seconds followed
        // by an offset fail the third pattern at the dot and match the fourth.
        for (String format : formats) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
                // UTC matters for the literal 'Z' patterns; the XXX patterns read the offset, e.g.
                // +03:00, from the string itself, and that offset takes precedence.
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = sdf.parse(dateString);
                if (date != null) return date.getTime();
            } catch (Exception ignored) {}
        }
        return 0;
    }
}
