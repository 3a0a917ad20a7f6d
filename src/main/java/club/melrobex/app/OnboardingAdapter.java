/*
 * Supplies the onboarding pager with one slide fragment per position, taking the picture, title
 * and subtitle from three parallel arrays indexed by that same position.
 */
package club.melrobex.app;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public class OnboardingAdapter extends FragmentStateAdapter {

    /**
     * TITLES, SUBTITLES and DRAWABLES must keep the same length and order. The count comes from
     * DRAWABLES, so a shorter text array would make createFragment throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] TITLES = {
            "Находите игры\nрядом с вами",
            "Записывайтесь\nв один клик",
            "Будьте в курсе\nсобытий"
    };

    private static final String[] SUBTITLES = {
            "Волейбольные тренировки и турниры в вашем городе — классика и пляжный волейбол",
            "Выбирайте позицию, создавайте команду и отслеживайте свои записи",
            "Push-уведомления, быстрый вход по отпечатку и добавление игр в календарь"
    };

    private static final int[] DRAWABLES = {
            R.drawable.ic_onboarding_find,      // слайд 1: поиск игр
            R.drawable.ic_onboarding_register,  // слайд 2: запись
            R.drawable.ic_onboarding_notify     // слайд 3: уведомления
    };

    public OnboardingAdapter(@NonNull FragmentActivity fa) { super(fa); }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Called by FragmentStateAdapter with positions 0 to getItemCount()-1, creating a new
        // fragment each time the pager needs one.
        return OnboardingFragment.newInstance(
                DRAWABLES[position],
                TITLES[position],
                SUBTITLES[position]);
    }

    @Override
    public int getItemCount() { return DRAWABLES.length; }
}
