/*
 * Drives NotificationsActivity through the Host helpers and a local ClubServer. Each test opens
 * the screen through the MelroBex JavaScript interface on MainActivity's bridge WebView and waits
 * for the first page to finish loading. It then checks paging, pull-to-refresh, tap-to-expand with
 * read marking, the open button's navigation back into the main WebView, swipe deletion, read-all
 * from the menu, and the empty state without a session. Assertions read both the bound rows and
 * the requests the server recorded, filtered by method and path prefix. setUp stores
 * onboarding_completed before any activity starts, and each test closes the server afterwards.
 */
package club.melrobex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import club.melrobex.host.Host;
import club.melrobex.host.ShadowServiceWorkerController;
import club.melrobex.stubs.ClubServer;

import com.getcapacitor.BridgeWebViewClient;

import java.lang.reflect.Field;

import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** NotificationsActivity against the club stand-in: 24 notifications (4 unread), 20 a page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class NotificationsActivityTest {
    private ClubServer server;
    private MainActivity main;
    private NotificationsActivity screen;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        server = ClubServer.start();
        Host.preparePhone(true);
        // commit() writes synchronously, so the flag is in place before open() starts
        // MainActivity.
        RuntimeEnvironment.getApplication().getSharedPreferences("melrobex", Context.MODE_PRIVATE)
                .edit().putBoolean("onboarding_completed", true).commit();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /** Opens the list from MainActivity as the page does (window.MelroBex) and waits for the first page. */
    private void open() {
        main = (MainActivity) Host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        ((MainActivity.MelroBexBridge) shadowOf(main.getBridge().getWebView()).getJavascriptInterface("MelroBex"))
                .openNotifications();
        // Idling the main looper runs whatever the bridge call posted, so the
        // NotificationsActivity start is queued for Host.startNext.
        ShadowLooper.idleMainLooper();
        screen = (NotificationsActivity) Host.startNext();
        list = screen.findViewById(R.id.recycler_view);
        // The progress bar turning GONE marks the end of the first load, including the sessionless
        // case where it comes back empty.
        ClubServer.waitFor(() -> screen.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
    }

    private View row(int position) {
        // Only bound holders are found, so the position must be laid out; an off-screen position
        // gives null and fails here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static boolean bold(View row) {
        Typeface face = ((TextView) row.findViewById(R.id.title)).getTypeface();
        // A null typeface counts as not bold, and only the BOLD bit is tested, so a bold italic
        // title also counts as bold.
        return face != null && (face.getStyle() & Typeface.BOLD) != 0;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A finger moving across the view from (x, y) by (dx, dy), in steps. */
    private static void drag(View v, float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves 20 ms apart each cover a tenth of (dx, dy), so the full distance is
            // reached on the last move before the up event at 220 ms.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    private void settle() {
        // Waits half a second of real time so that any extra request can reach the server before
        // the counts are asserted.
        long end = System.currentTimeMillis() + 500;
        ClubServer.waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void firstPageThenTheNextOnScrollingNearTheEnd() {
        server.login();
        open();
        // The server holds 24 notifications at 20 a page, so the first page fills 20 rows.
        assertEquals(20, list.getAdapter().getItemCount());
        assertEquals("Тренировка перенесена", text(row(0), R.id.title));
        assertTrue(bold(row(0)));
        assertEquals("5 минут назад", text(row(0), R.id.time));
        // The screen reports the unread count of 4 to the page through the main WebView.
        assertTrue(shadowOf(main.getBridge().getWebView()).getLastEvaluatedJavascript().contains("updateBadge(4)"));
        list.scrollBy(0, 100_000);
        // Scrolling to the end loads page 2, which adds the remaining 4 rows.
        ClubServer.waitFor(() -> list.getAdapter().getItemCount() == 24);
        list.scrollBy(0, 100_000);
        settle();
        // The second scroll to the end comes after all 24 are loaded and must not ask for a page
        // 3, so there are exactly two list requests and the second is for page 2.
        assertEquals(2, server.requests("GET", "/api/notifications?").size());
        assertEquals("/api/notifications?page=2&per_page=20", server.requests("GET", "/api/notifications?").get(1).path);
    }

    @Test
    public void pullToRefreshLoadsTheFirstPageAgain() throws Exception {
        server.login();
        open();
        // Removing the first server item makes the reloaded first row differ, so a kept list
        // cannot pass.
        server.notifications.remove(0);
        SwipeRefreshLayout pull = screen.findViewById(R.id.swipe_refresh);
        drag(pull, 100, 20, 0, 600);
        assertTrue(pull.isRefreshing());
        // The layout tells its listener at the end of the spinner's view animation, which runs only
        // while the window is drawn; Robolectric draws none, so the listener is told as the end would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        // Waits for the second page-1 request and a changed first row; the next item moves up, and
        // the page still holds 20 of the 23 items left.
        ClubServer.waitFor(() -> server.requests("GET", "/api/notifications?page=1").size() == 2
                && !text(row(0), R.id.title).equals("Тренировка перенесена"));
        assertEquals("Итоги матча", text(row(0), R.id.title));
        assertEquals(20, list.getAdapter().getItemCount());
    }

    @Test
    public void tapExpandsAndMarksReadWithOnePost() {
        server.login();
        open();
        // The first click expands the row: the body loses its line limit, the open button shows
        // and the title loses bold.
        row(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Integer.MAX_VALUE, ((TextView) row(0).findViewById(R.id.body)).getMaxLines());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.open_button).getVisibility());
        assertFalse(bold(row(0)));
        // The second click collapses the row; across both clicks only one POST reaches the server,
        // for notification 1.
        row(0).performClick();
        // Waits until the server records item 1 as read, then settles so a duplicate POST would
        // have time to arrive.
        ClubServer.waitFor(() -> server.notifications.get(0).optBoolean("read"));
        settle();
        assertEquals(1, server.requests("POST", "/api/notifications/").size());
        assertEquals("/api/notifications/1/read", server.requests("POST", "/api/notifications/").get(0).path);
    }

    @Test
    public void openLinkFinishesAndSendsMainWebViewThere() throws Exception {
        server.login();
        open();
        // Row 1 holds a link; expanding it reveals the open button, whose click finishes the
        // screen and sets the main WebView's location.
        row(1).performClick();
        ShadowLooper.idleMainLooper();
        row(1).findViewById(R.id.open_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        String js = shadowOf(main.getBridge().getWebView()).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("window.location.href="));
        // After the assignment comes a quoted JSON string and a trailing semicolon; the semicolon
        // is cut and JSONTokener removes the quoting.
        String link = (String) new JSONTokener(js.substring("window.location.href=".length(), js.length() - 1)).nextValue();
        assertEquals("https://app-host.example/matches/58", link);
        // The bridge keeps that navigation in its WebView; another host still goes to the system.
        BridgeWebViewClient client = main.getBridge().getWebViewClient();
        // Drains every queued activity start, so the checks below see only what
        // shouldOverrideUrlLoading starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        // false leaves the app's own link to the WebView with no activity started; true for
        // another host comes with an ACTION_VIEW intent for that URL.
        assertFalse(client.shouldOverrideUrlLoading(main.getBridge().getWebView(), link));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(main.getBridge().getWebView(), "https://evil.example/matches/58"));
        Intent out = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://evil.example/matches/58", out.getDataString());
    }

    @Test
    public void swipeDeletesOnTheServer() {
        server.login();
        open();
        View third = row(2);
        // The drag starts at 90% of the width, through the middle of the third row, and moves left
        // by 80% of the width, a horizontal swipe on that row alone.
        drag(list, list.getWidth() * 0.9f, third.getTop() + third.getHeight() / 2f, -list.getWidth() * 0.8f, 0);
        // The third row is notification 3. After its DELETE the list holds 19 of the 20 loaded
        // rows, the server holds 23 of 24, and the fourth item moves up to position 2.
        ClubServer.waitFor(() -> server.requests("DELETE", "/api/notifications/3").size() == 1);
        assertEquals(19, list.getAdapter().getItemCount());
        assertEquals(23, server.notifications.size());
        assertEquals("Взнос за месяц", text(row(2), R.id.title));
    }

    @Test
    public void readAllFromTheMenu() {
        server.login();
        open();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The read-all item is found by menu id 1, and the same id triggers it.
        assertEquals("Прочитать все", toolbar.getMenu().findItem(1).getTitle().toString());
        toolbar.getMenu().performIdentifierAction(1, 0);
        ShadowLooper.idleMainLooper();
        // The first row loses bold right after the menu action, before the server's read-all is
        // awaited; afterwards every server item must be read.
        assertFalse(bold(row(0)));
        ClubServer.waitFor(() -> server.requests("POST", "/api/notifications/read-all").size() == 1);
        assertTrue(server.notifications.stream().allMatch(n -> n.optBoolean("read")));
    }

    @Test
    public void withoutSessionTheListIsEmpty() {
        open();
        // Without login the first load ends with an empty list and the empty view shown, after
        // exactly one page-1 request.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_view).getVisibility());
        assertEquals(1, server.requests("GET", "/api/notifications?page=1").size());
    }
}
