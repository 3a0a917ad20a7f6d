/*
 * Exposes an "AppIcon" plugin to the web layer that switches the launcher icon by toggling the
 * enabled state of one launcher component and a fixed set of alias components through
 * PackageManager. setIcon checks the requested name, then writes the state of every component so
 * that at most one alias ends up enabled, and getIcon reads those alias states back to report the
 * current name.
 */
package club.melrobex.app;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Arrays;
import java.util.List;

@CapacitorPlugin(name = "AppIcon")
public class AppIconPlugin extends Plugin {

    /**
     * Alias components are named by appending an entry of ALT_NAMES to this prefix, so name "3"
     * targets ALIAS_PREFIX + "3".
     */
    private static final String ALIAS_PREFIX = "club.melrobex.app.AppIconAlias";
    private static final String DEFAULT_NAME = "default";
    private static final String MAIN_ACTIVITY = "club.melrobex.app.SplashActivity";

    /**
     * Valid non-default icon names; setIcon rejects any other name except DEFAULT_NAME, and both
     * methods walk this list in order.
     */
    private static final List<String> ALT_NAMES = Arrays.asList(
        "1", "2", "3", "4", "5", "6",
        "7", "8", "9", "10", "11", "12"
    );

    @PluginMethod
    public void setIcon(PluginCall call) {
        // A call without a "name" argument falls back to DEFAULT_NAME and so restores the default
        // icon.
        String name = call.getString("name", DEFAULT_NAME);

        if (!DEFAULT_NAME.equals(name) && !ALT_NAMES.contains(name)) {
            call.reject("Unknown icon name: " + name);
            return;
        }

        PackageManager pm = getContext().getPackageManager();

        // For the default icon the component goes back to STATE_DEFAULT, the manifest-declared
        // state, rather than being forced on; DONT_KILL_APP keeps the running process alive during
        // the switch.
        pm.setComponentEnabledSetting(
            new ComponentName(getContext(), MAIN_ACTIVITY),
            DEFAULT_NAME.equals(name)
                ? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        );

        // Every alias is written each time, so a previously chosen alias is always turned off; for
        // "default" all of them end up disabled.
        for (String altName : ALT_NAMES) {
            pm.setComponentEnabledSetting(
                new ComponentName(getContext(), ALIAS_PREFIX + altName),
                altName.equals(name)
                    ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
            );
        }

        call.resolve();
    }

    @PluginMethod
    public void getIcon(PluginCall call) {
        PackageManager pm = getContext().getPackageManager();

        String current = DEFAULT_NAME;
        // The first alias whose state is explicitly ENABLED wins; an alias left at its manifest
        // default state does not count, so the result stays "default" unless setIcon chose an
        // alias.
        for (String altName : ALT_NAMES) {
            int state = pm.getComponentEnabledSetting(
                new ComponentName(getContext(), ALIAS_PREFIX + altName)
            );
            if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                current = altName;
                break;
            }
        }

        JSObject result = new JSObject();
        result.put("name", current);
        call.resolve(result);
    }
}
