/*
 * Displays one onboarding slide. newInstance packs a drawable resource, title and subtitle into
 * the argument bundle, and onViewCreated reads them back, fills the views and starts a staggered
 * entrance animation. Keeping the values in arguments rather than in fields lets them survive when
 * the framework recreates the fragment through its no-argument constructor.
 */
package club.melrobex.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class OnboardingFragment extends Fragment {

    /**
     * These keys are shared by newInstance and onViewCreated; changing one side alone leaves the
     * slide empty.
     */
    private static final String ARG_DRAWABLE = "drawable";
    private static final String ARG_TITLE    = "title";
    private static final String ARG_SUBTITLE = "subtitle";

    public static OnboardingFragment newInstance(int drawableRes, String title, String subtitle) {
        OnboardingFragment f = new OnboardingFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_DRAWABLE, drawableRes);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_SUBTITLE, subtitle);
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the pager adds the returned view to its container itself.
        return inflater.inflate(R.layout.fragment_onboarding_slide, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // Without arguments the slide stays exactly as inflated, with no content set and no
        // animation.
        if (args == null) return;

        ImageView illust   = view.findViewById(R.id.illustration);
        TextView  title    = view.findViewById(R.id.title);
        TextView  subtitle = view.findViewById(R.id.subtitle);

        illust.setImageResource(args.getInt(ARG_DRAWABLE));
        title.setText(args.getString(ARG_TITLE));
        subtitle.setText(args.getString(ARG_SUBTITLE));

        // Fade + slide вверх при появлении (иллюстрация)
        illust.setAlpha(0f);
        // The offset is in pixels, not dp, so the rise looks shorter on denser screens.
        illust.setTranslationY(80f);
        illust.animate().alpha(1f).translationY(0f)
                .setDuration(500).setInterpolator(new DecelerateInterpolator()).start();

        // Заголовок — fade с задержкой 200ms
        title.setAlpha(0f);
        // Combined timeline: the illustration runs from 0 to 500 ms, the title from 200 to 550 ms
        // and the subtitle from 400 to 750 ms. This replays each time onViewCreated runs.
        title.animate().alpha(1f).setDuration(350).setStartDelay(200)
                .setInterpolator(new DecelerateInterpolator()).start();

        // Subtitle — fade с задержкой 400ms
        subtitle.setAlpha(0f);
        subtitle.animate().alpha(1f).setDuration(350).setStartDelay(400)
                .setInterpolator(new DecelerateInterpolator()).start();
    }
}
