/*
 * Shows a splash screen built in code, then after 1.5 seconds opens either the main screen or
 * onboarding, depending on a flag in the shared "melrobex" preferences. onCreate builds a centered
 * column of logo, title and subtitle and posts the openNext runnable on a main-thread Handler.
 * onStop cancels that pending runnable and onRestart posts it again, so the switch only fires
 * while the splash is visible.
 */
package club.melrobex.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;

public class SplashActivity extends AppCompatActivity {

    private static final long OPEN_NEXT_DELAY_MS = 1500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable openNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The AndroidX SplashScreen has to be installed before super.onCreate so the system launch
        // screen hands over to this activity's content.
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);

        // Контент строим кодом
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(ContextCompat.getColor(this, R.color.splash_bg));

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Иконка приложения
        ImageView icon = new ImageView(this);
        icon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_logo_vector));
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // dp converts to pixels for the current density, e.g. dp(110) is 220 px at density 2.0 and
        // 330 px at 3.0.
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(110), dp(110));
        iconLp.gravity = Gravity.CENTER;
        icon.setLayoutParams(iconLp);
        content.addView(icon);

        // Заголовок
        TextView title = new TextView(this);
        title.setText("Приветствуем Вас!");
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleLp.topMargin = dp(16);
        title.setLayoutParams(titleLp);
        content.addView(title);

        // Подзаголовок — 60% белого
        TextView subtitle = new TextView(this);
        subtitle.setText("Хорошей игры и тренировки!");
        subtitle.setTextColor(0x99FFFFFF);
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        subtitle.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        subLp.topMargin = dp(8);
        subtitle.setLayoutParams(subLp);
        content.addView(subtitle);

        root.addView(content);
        setContentView(root);

        // Через 1.5 сек переходим на нужный экран
        openNext = () -> {
            SharedPreferences prefs = getSharedPreferences("melrobex", Context.MODE_PRIVATE);
            // A missing key reads as false, so a first launch, or any launch before true has been
            // stored, goes to OnboardingActivity.
            boolean completed = prefs.getBoolean("onboarding_completed", false);

            Intent intent = completed
                ? new Intent(this, MainActivity.class)
                : new Intent(this, OnboardingActivity.class);

            startActivity(intent);
            // Zero for both animation IDs turns the transition off, so the next screen replaces
            // the splash without a slide or fade.
            overridePendingTransition(0, 0);
            // Finishing removes the splash from the back stack, so Back does not return here.
            finish();
        };
        handler.postDelayed(openNext, OPEN_NEXT_DELAY_MS);
    }

    // Left before the delay (Back or Home): the next screen waits until the splash shows again.
    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(openNext);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A full 1500 ms delay starts over on return; time already spent before leaving is not
        // counted.
        handler.postDelayed(openNext, OPEN_NEXT_DELAY_MS);
    }

    // Перевод дп в пиксели с учётом плотности экрана
    private int dp(float value) {
        // The cast truncates the float result, so 7.5 px becomes 7.
        return (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
