/*
 * Static registry and shared context for the bridge. init fills a name-to-module map, and
 * getModule resolves the nativeModule field of page messages against it, returning null for
 * unknown names. The static fields carry the current activity, the bridge choice and the
 * notification settings that the modules read.
 */
package net.jalrovia.hydra.modules;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import net.jalrovia.hydra.files.HydraFiles;
import net.jalrovia.hydra.geolocation.HydraGeolocation;
import net.jalrovia.hydra.notifications.HydraNotifications;
import net.jalrovia.hydra.plugins.PushNotifications;
import net.jalrovia.hydra.social.HydraSocial;
import net.jalrovia.hydra.system.HydraSystem;

public class Modules {

    public static Intent RESUME_INTENT;
    public static Activity ACTIVITY;
    public static Boolean XWALK = false;
    public static int NOTIFICATION_ICON;
    static Map<String, BaseModule> _list = new HashMap<>();

    public static void init(Activity _main) {
        // Modules are created only on the first call. Later calls just swap in the new activity,
        // so the module instances and their static state persist.
        if (ACTIVITY == null) {
            _list.put("System", new HydraSystem());
            _list.put("Files", new HydraFiles());
            _list.put("Social", new HydraSocial());
            _list.put("Notifications", new HydraNotifications());
            _list.put("Geolocation", new HydraGeolocation());
            _list.put("PushNotifications", new PushNotifications());
        }

        ACTIVITY = _main;
    }

    public static BaseModule getModule(String _name) {
        return _list.get(_name);
    }

}
