/*
 * Runs a three-page swipe introduction with ViewPager2, a dot indicator and Next/Skip buttons. The
 * page-change callback keeps currentPage in step with the pager, rebuilds the dots and relabels
 * the Next button; the Next handler reads currentPage to decide between advancing and ending. Both
 * buttons end through the overridden finish, which records "onboarding_completed" in the
 * "melrobex" preferences and opens MainActivity with a fade.
 */
package club.melrobex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

public class OnboardingActivity extends AppCompatActivity {

    private ViewPager2 viewPager;
    private Button btnNext;
    private TextView btnSkip;
    private LinearLayout dotsContainer;
    /**
     * Updated only in onPageSelected, so swipes and button taps both keep it equal to the pager
     * position; it starts at 0 to match the first page.
     */
    private int currentPage = 0;

    /**
     * Kept separately from the adapter's item count (the length of its drawable array), but the
     * dots and the last-page checks use this constant, so the two must be changed together.
     */
    private static final int TOTAL_PAGES = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Окрашиваем статус-бар в цвет фона
        Window window = getWindow();
        // The status-bar colour set below only takes effect when the window draws system bar
        // backgrounds and the status bar is not translucent.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.splash_bg));
        View decorView = window.getDecorView();
        // Сбрасываем флаги — иконки статус-бара светлые
        decorView.setSystemUiVisibility(0);

        setContentView(R.layout.activity_onboarding);

        viewPager = findViewById(R.id.viewPager);
        btnNext = findViewById(R.id.btnNext);
        btnSkip = findViewById(R.id.btnSkip);
        dotsContainer = findViewById(R.id.dotsContainer);

        // Adapter
        OnboardingAdapter adapter = new OnboardingAdapter(this);
        viewPager.setAdapter(adapter);

        // Page transformer: параллакс иллюстрации при свайпе
        viewPager.setPageTransformer((page, position) -> {
            View illust = page.findViewById(R.id.illustration);
            if (illust != null) {
                // position is the page's offset in page widths. For example, with a 1080 px page
                // at position 0.5, the illustration shifts by -540 px, so it moves at three
                // quarters of the page's speed and lags behind it.
                illust.setTranslationX(-position * page.getWidth() * 0.25f);
            }
        });

        // Dots
        buildDots(0);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Storing the position here lets the Next handler work correctly after manual
                // swipes, not just after button taps.
                currentPage = position;
                buildDots(position);

                // Меняем текст кнопки
                btnNext.setText(position == TOTAL_PAGES - 1 ? "Начать" : "Далее");

                // Haptic feedback при смене страницы
                viewPager.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            }
        });

        // Кнопка "Далее"
        btnNext.setOnClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            // On pages 0 and 1 the button animates to the next page; on page 2, the last one, it
            // ends onboarding.
            if (currentPage < TOTAL_PAGES - 1) {
                viewPager.setCurrentItem(currentPage + 1, true);
            } else {
                finish();
            }
        });

        // Кнопка "Пропустить"
        btnSkip.setOnClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            finish();
        });
    }

    /**
     * Rebuilds every dot on each call instead of updating them in place. Sizes are converted from
     * dp to px by multiplying by density and truncating: at density 2.75 the active dot is 66×22
     * px, an inactive one 22×22 px, with 11 px margins on each side.
     */
    private void buildDots(int activePosition) {
        dotsContainer.removeAllViews();
        float density = getResources().getDisplayMetrics().density;

        for (int i = 0; i < TOTAL_PAGES; i++) {
            View dot = new View(this);
            LinearLayout.LayoutParams params;

            if (i == activePosition) {
                // Активная: 24dp x 8dp
                params = new LinearLayout.LayoutParams(
                        (int) (24 * density), (int) (8 * density));
                dot.setBackgroundResource(R.drawable.dot_active);
            } else {
                // Неактивная: 8dp x 8dp
                params = new LinearLayout.LayoutParams(
                        (int) (8 * density), (int) (8 * density));
                dot.setBackgroundResource(R.drawable.dot_inactive);
            }

            params.setMargins((int) (4 * density), 0, (int) (4 * density), 0);
            dot.setLayoutParams(params);
            dotsContainer.addView(dot);
        }
    }

    /**
     * Saves the completion flag, then starts MainActivity before the real finish. apply() writes
     * the flag asynchronously, and overridePendingTransition must follow super.finish() for the
     * fade to replace the default exit animation.
     */
    @Override
    public void finish() {
        // Сохранить флаг онбординга
        getSharedPreferences("melrobex", MODE_PRIVATE)
                .edit()
                .putBoolean("onboarding_completed", true)
                .apply();
        // Переход в MainActivity с fade-анимацией
        startActivity(new Intent(this, MainActivity.class));
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
