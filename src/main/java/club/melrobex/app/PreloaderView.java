/*
 * Builds a full-screen splash overlay entirely in code: a centred logo, two lines of loading text,
 * a thin progress bar and a version label on the splash background. Animations start from the
 * constructor: the logo bobs up and down endlessly, and the bar fills to 180 dp of its 200 dp
 * track over 3 seconds. hide() completes the bar, fades the view out and removes it from its
 * parent. Because the view is clickable, touches on it do not reach the views behind it while it
 * is shown.
 */
package club.melrobex.app;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class PreloaderView extends FrameLayout {

    /**
     * The fill's layout width is the progress value itself. The two animators are kept so hide()
     * can stop them, and the main-looper handler delays the fade on the UI thread.
     */
    private ImageView logoView;
    private View progressFill;
    private ObjectAnimator oscillate;
    private android.animation.ValueAnimator progressAnimator;
    private Handler handler = new Handler(Looper.getMainLooper());

    public PreloaderView(Context context) {
        super(context);
        setup();
    }
    
    /**
     * Converts dp to pixels and truncates; at density 2.75, dp(110) gives 302 rather than 302.5.
     */
    private int dp(float val) {
        return (int) android.util.TypedValue.applyDimension(
                android.util.TypedValue.COMPLEX_UNIT_DIP,
                val, getResources().getDisplayMetrics());
    }

    private void setup() {
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.splash_bg));
        setClickable(true); // Intercept touches so app behind is unresponsive
        setFocusable(true);

        // 1. App Logo
        logoView = new ImageView(getContext());
        android.graphics.drawable.Drawable logoDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_logo_vector);
        logoView.setImageDrawable(logoDrawable);
        logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        
        // In a FrameLayout with centre gravity, the top margin shifts the child from the middle.
        // The logo therefore sits 40 dp above centre and the text block 80 dp below it, 120 dp
        // apart.
        int logoSize = dp(110);
        LayoutParams logoParams = new LayoutParams(logoSize, logoSize);
        logoParams.gravity = Gravity.CENTER;
        logoParams.topMargin = -dp(40); // Смещаем лого немного выше центра
        logoView.setLayoutParams(logoParams);
        addView(logoView);

        // 2. Loading Text
        LinearLayout textLayout = new LinearLayout(getContext());
        textLayout.setOrientation(LinearLayout.VERTICAL);
        textLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        LayoutParams textLayoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textLayoutParams.gravity = Gravity.CENTER;
        textLayoutParams.topMargin = dp(80); // Под лого (+ отступ)
        textLayout.setLayoutParams(textLayoutParams);

        TextView loadingText = new TextView(getContext());
        loadingText.setText("Идет загрузка ...");
        loadingText.setTextColor(Color.WHITE);
        loadingText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 16);
        loadingText.setGravity(Gravity.CENTER);
        textLayout.addView(loadingText);

        TextView subText = new TextView(getContext());
        subText.setText("Хорошей игры и тренировки...");
        subText.setTextColor(Color.parseColor("#99FFFFFF"));
        subText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 13);
        subText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams subTextParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        subTextParams.topMargin = dp(8);
        subText.setLayoutParams(subTextParams);
        textLayout.addView(subText);
        addView(textLayout);

        // 3. Progress Bar Container
        FrameLayout progressContainer = new FrameLayout(getContext());
        // The track is 200×3 dp, placed 80 dp above the bottom. Its fill child starts at width 0
        // and takes the track's full height.
        progressContainer.setBackgroundColor(Color.parseColor("#0DFFFFFF"));
        int pbWidth = dp(200);
        LayoutParams pbParams = new LayoutParams(pbWidth, dp(3));
        pbParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        pbParams.bottomMargin = dp(80);
        progressContainer.setLayoutParams(pbParams);

        progressFill = new View(getContext());
        progressFill.setBackgroundColor(Color.parseColor("#F5A623"));
        LayoutParams fillParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        progressFill.setLayoutParams(fillParams);
        progressContainer.addView(progressFill);
        addView(progressContainer);

        // 4. Version
        TextView versionText = new TextView(getContext());
        versionText.setText("v" + BuildConfig.VERSION_NAME);
        versionText.setTextColor(Color.parseColor("#66FFFFFF"));
        versionText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 11);
        versionText.setGravity(Gravity.CENTER);
        LayoutParams vParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        vParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        vParams.bottomMargin = dp(24);
        versionText.setLayoutParams(vParams);
        addView(versionText);

        startAnimations();
    }

    private void startAnimations() {
        // Animation for logo: Smooth vertical oscillation
        oscillate = ObjectAnimator.ofFloat(logoView, "translationY", -dp(12), dp(12));
        oscillate.setDuration(1000);
        oscillate.setRepeatCount(ObjectAnimator.INFINITE);
        oscillate.setRepeatMode(ObjectAnimator.REVERSE);
        oscillate.setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());
        oscillate.start();

        // Прогресс-бар: заполнение до 180dp за 3 секунды
        progressAnimator = android.animation.ValueAnimator.ofInt(0, dp(180));
        progressAnimator.setDuration(3000);
        progressAnimator.setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());
        // Each frame writes the width into the fill's layout params and re-applies them to trigger
        // a relayout; the cast relies on the FrameLayout.LayoutParams set in setup.
        progressAnimator.addUpdateListener(valueAnimator -> {
            int value = (int) valueAnimator.getAnimatedValue();
            LayoutParams lp = (LayoutParams) progressFill.getLayoutParams();
            lp.width = value;
            progressFill.setLayoutParams(lp);
        });
        progressAnimator.start();
    }

    /**
     * Плавное скрытие прелоадера с затуханием (alpha).
     * Когда anim завершается — убирает себя из родительского ViewGroup,
     * чтобы не перекрывать контент.
     */
    public void hide() {
        // 1. Дозаполнение прогресс-бара
        // The 3 s fill is stopped first, so it does not set the width back afterwards.
        progressAnimator.cancel();
        // Starts from whatever width the fill has reached. For example, hide() at 1.5 s finds the
        // accelerate-decelerate curve at its halfway value, about 90 dp, which then grows to 200
        // dp in 200 ms.
        android.animation.ValueAnimator va = android.animation.ValueAnimator.ofInt(progressFill.getLayoutParams().width, dp(200));
        va.setDuration(200);
        va.addUpdateListener(animation -> {
            int val = (int) animation.getAnimatedValue();
            LayoutParams lp = (LayoutParams) progressFill.getLayoutParams();
            lp.width = val;
            progressFill.setLayoutParams(lp);
        });
        va.start();

        // 2. Плавное исчезновение (затухание)
        handler.postDelayed(() -> {
            // The fade starts 300 ms after hide(), after the 200 ms fill has ended, and lasts 400
            // ms, so the view disappears about 700 ms after the call.
            animate()
                .alpha(0f)
                .setDuration(400)
                .setListener(new android.animation.AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(android.animation.Animator animation) {
                        // The infinite logo animation is cancelled only here, at the end of the
                        // fade. Removal casts the parent to FrameLayout, so this view must be
                        // added to a FrameLayout or one of its subclasses.
                        setVisibility(GONE);
                        oscillate.cancel();
                        if (getParent() != null) {
                            ((FrameLayout) getParent()).removeView(PreloaderView.this);
                        }
                    }
                })
                .start();
        }, 300);
    }
}
