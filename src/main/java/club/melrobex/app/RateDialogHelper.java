/*
 * Counts app launches in the shared "melrobex" preferences and, once the count reaches five,
 * offers a rating dialog that can send the user to RuStore. checkAndShow is the entry point; it
 * returns early once the asked flag is set, so the counter stops moving after the user rates or
 * declines. The dialog buttons give haptic feedback and write that flag, and the rate button opens
 * the store page through openRuStore.
 */
package club.melrobex.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.HapticFeedbackConstants;
import android.view.Window;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class RateDialogHelper {

    private static final String PREFS = "melrobex";
    private static final String KEY_LAUNCHES = "launch_count";
    private static final String KEY_ASKED = "rate_asked";
    private static final int SHOW_AFTER = 5;

    public static void checkAndShow(MainActivity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        if (prefs.getBoolean(KEY_ASKED, false)) return;

        // The launch is counted before the check, so the dialog appears on the call that turns a
        // stored 4 into 5; a stored 5 becomes 6 and shows nothing.
        int count = prefs.getInt(KEY_LAUNCHES, 0) + 1;
        prefs.edit().putInt(KEY_LAUNCHES, count).apply();

        if (count == SHOW_AFTER) {
            showDialog(activity, prefs);
        }
    }

    private static void showDialog(MainActivity activity, SharedPreferences prefs) {
        new MaterialAlertDialogBuilder(activity)
            .setTitle("Вам нравится MelroBex?")
            .setMessage("Оцените нас в RuStore — это помогает другим найти приложение")
            .setPositiveButton("Оценить", (d, w) -> {
                haptic(activity);
                prefs.edit().putBoolean(KEY_ASKED, true).apply();
                openRuStore(activity);
            })
            .setNeutralButton("Позже", (d, w) -> {
                haptic(activity);
                // KEY_ASKED не ставим
            })
            .setNegativeButton("Нет", (d, w) -> {
                haptic(activity);
                prefs.edit().putBoolean(KEY_ASKED, true).apply();
            })
            .show();
    }

    private static void haptic(MainActivity activity) {
        Window window = activity.getWindow();
        if (window != null) {
            window.getDecorView().performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    }

    private static void openRuStore(Context ctx) {
        String pkg = ctx.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("rustore://redirect/product/" + pkg));
        intent.setPackage("ru.vk.store");
        try {
            ctx.startActivity(intent);
        } catch (Exception e) {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://apps.rustore.ru/app/" + pkg)));
        }
    }
}
