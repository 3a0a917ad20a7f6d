package club.melrobex.host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host part: Robolectric has no WebView provider, so the platform's ServiceWorkerController throws.
 * Capacitor's Bridge only sets a client on it; this shadow gives it one that keeps that client.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    /**
     * One instance for the whole process. setServiceWorkerClient does nothing and
     * getServiceWorkerWebSettings returns null.
     */
    private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
        }
    };

    /**
     * Replaces the platform's static getInstance, so the platform controller is never built.
     */
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return INSTANCE;
    }
}
