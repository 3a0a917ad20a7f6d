/*
 * Shows a blocking offline screen that can be left only once the active network reports Wi-Fi,
 * cellular or Ethernet transport. The "mid_session" intent extra picks the exit path: when true,
 * the screen simply finishes and also re-checks every 2 seconds on the main thread. When false, a
 * successful retry starts MainActivity itself. isNetworkAvailable is the single check shared by
 * the retry button and the poller, and onDestroy drops any pending poll.
 */
package club.melrobex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

public class OfflineActivity extends Activity {

    /**
     * Both polling fields stay null unless mid-session polling was started, which is why onDestroy
     * checks them for null before removing callbacks.
     */
    private Handler pollingHandler;
    private Runnable pollingRunnable;
    /**
     * Read once in onCreate; a missing extra gives false, which selects the launch-MainActivity
     * path on retry.
     */
    private boolean isMidSession = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline);

        // Устанавливаем цвета бара и нав-бара
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.splash_bg));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.splash_bg));

        // Определяем режим запуска
        isMidSession = getIntent().getBooleanExtra("mid_session", false);

        // Кнопка "Попробовать снова"
        View retryButton = findViewById(R.id.retry_button);
        retryButton.setOnClickListener(v -> {
            v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
            if (isNetworkAvailable()) {
                if (isMidSession) {
                    // In mid-session mode the activity underneath is resumed instead of a second
                    // MainActivity being created.
                    finish();
                } else {
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                }
            } else {
                Toast.makeText(this, "Нет подключения к интернету", Toast.LENGTH_SHORT).show();
            }
        });

        // Для mid_session режима запускаем polling
        if (isMidSession) {
            startNetworkPolling();
        }
    }

    /**
     * Each run re-posts itself after 2000 ms until the check passes, so at most one callback is
     * pending. For example, with a network returning 5 s after start, the checks at 2 s and 4 s
     * fail and the one at 6 s finishes without re-posting.
     */
    private void startNetworkPolling() {
        pollingHandler = new Handler(Looper.getMainLooper());
        pollingRunnable = new Runnable() {
            @Override
            public void run() {
                if (isNetworkAvailable()) {
                    finish();
                } else {
                    pollingHandler.postDelayed(this, 2000);
                }
            }
        };
        pollingHandler.postDelayed(pollingRunnable, 2000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pollingHandler != null && pollingRunnable != null) {
            // Removing the pending run stops the re-post loop together with the activity, so no
            // check fires after destroy.
            pollingHandler.removeCallbacks(pollingRunnable);
        }
    }

    /**
     * super is not called, so the back key only shows a toast and never closes this screen.
     */
    @Override
    public void onBackPressed() {
        // Назад не работает — только retry
        Toast.makeText(this, "Подключитесь к интернету", Toast.LENGTH_SHORT).show();
    }

    /**
     * Only the transport type of the active network is tested; any other transport returns false,
     * and internet capability or validation is not checked.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service, no active network or missing capabilities all count as offline.
        if (cm == null) return false;
        Network network = cm.getActiveNetwork();
        if (network == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        return caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }
}
