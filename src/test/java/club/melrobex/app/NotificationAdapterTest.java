/*
 * Checks the time line that NotificationAdapter puts on a row for a createdAt string. Under a day
 * it shows relative phrases with Russian plural forms, from 24 to under 48 hours the word for
 * yesterday, then a day and short month, and an empty text when the time is missing or unreadable.
 * Each timeShown call appends one item to the list the adapter holds and binds a new holder at the
 * last position, so earlier items stay in the list but never reach the result. The ago helper
 * counts back from the real clock, so the cases follow the time of the run.
 */
package club.melrobex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** The time line of each row, bound through the adapter's own path as the RecyclerView binds it. */
@RunWith(RobolectricTestRunner.class)
public class NotificationAdapterTest {
    private final List<NotificationItem> items = new ArrayList<>();
    /**
     * The adapter is built on this same list, so appending to it is how timeShown supplies a row;
     * no notify call is needed because each bind names its position directly.
     */
    private final NotificationAdapter adapter = new NotificationAdapter(items);
    private final RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());

    private String timeShown(String createdAt) {
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        items.add(new NotificationItem("1", "t", "T", "B", null, false, createdAt, null, null));
        // View type 0 is used, and binding at size() - 1 takes the item just added, so each call
        // sees only its own createdAt.
        NotificationAdapter.ViewHolder row = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(row, items.size() - 1);
        return ((TextView) row.itemView.findViewById(R.id.time)).getText().toString();
    }

    /** UTC ISO time the given minutes (and half a minute more) ago, with the given suffix. */
    private static String ago(long minutes, String suffix) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The extra 30 s puts the time in the middle of a minute, so whole-minute truncation still
        // gives the requested count if a few seconds pass: for 5 the time is 5.5 minutes ago and
        // reads as 5. Seconds carry no fraction here, and the suffix appends a fraction and zone
        // or a zone alone.
        return f.format(new Date(System.currentTimeMillis() - minutes * 60_000 - 30_000)) + suffix;
    }

    @Test
    public void relativeTimeWithRussianPlurals() {
        String[][] cases = {
            {"0", "только что"}, {"-10", "только что"},
            {"1", "1 минуту назад"}, {"2", "2 минуты назад"}, {"4", "4 минуты назад"},
            {"5", "5 минут назад"}, {"11", "11 минут назад"}, {"14", "14 минут назад"},
            {"21", "21 минуту назад"}, {"22", "22 минуты назад"}, {"59", "59 минут назад"},
            {"60", "1 час назад"}, {"120", "2 часа назад"}, {"240", "4 часа назад"},
            {"300", "5 часов назад"}, {"660", "11 часов назад"}, {"840", "14 часов назад"},
            {"1260", "21 час назад"}, {"1380", "23 часа назад"},
            {"1440", "вчера"}, {"2879", "вчера"},
        };
        for (String[] c : cases) {
            // The cases follow the Russian plural classes: 1 and 21 take one form, 2 to 4 and 22
            // another, and 5 to 20 (with 11 to 14) and 59 the third; hours repeat this from 60
            // minutes; 1440 to 2879 minutes show yesterday.
            long min = Long.parseLong(c[0]);
            // Negative: a future time, just over the minute so the half minute does not cross it.
            assertEquals(c[0], c[1], timeShown(ago(min, min < 0 ? "Z" : ".123456Z")));
        }
        // A +00:00 offset must read the same as Z.
        assertEquals("1 час назад", timeShown(ago(60, "+00:00")));
        // A numeric offset names the zone the written time is in.
        for (String zone : new String[] {"+03:00", "-0500"}) {
            SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            local.setTimeZone(TimeZone.getTimeZone("GMT" + zone));
            // The time is 90 minutes back, written on that zone's local clock with the offset
            // appended. Read with the offset it is 90 minutes ago, which floors to one hour;
            // without it the result would be off by 3 or 5 hours.
            assertEquals(zone, "1 час назад",
                    timeShown(local.format(new Date(System.currentTimeMillis() - 90 * 60_000)) + zone));
        }

        // From 48 hours on: day and genitive month, in the phone's zone.
        long twoDays = System.currentTimeMillis() - 2880 * 60_000 - 30_000;
        int day = Instant.ofEpochMilli(twoDays).atZone(ZoneId.systemDefault()).getDayOfMonth();
        // 2880 minutes is the first value past the yesterday range, so the row shows a date; the
        // expected day is taken in the system default zone.
        assertTrue(timeShown(ago(2880, "Z")).startsWith(day + " "));
        assertEquals("31 дек", timeShown("2023-12-31T12:00:00Z"));
        // The year is not shown at a year boundary, and a half-second fraction parses like the
        // longer one.
        assertEquals("1 янв", timeShown("2024-01-01T12:00:00.5Z"));
    }

    @Test
    public void missingOrUnreadableTimeShowsNothing() {
        assertEquals("", timeShown(null));
        assertEquals("", timeShown(""));
        // Text that is not an ISO time gives an empty line, not an error and not the raw string.
        assertEquals("", timeShown("вчера вечером"));
    }
}
