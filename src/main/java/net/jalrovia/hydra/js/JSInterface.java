/*
 * Routes outgoing page messages to the Crosswalk bridge when Modules.XWALK is set, and to
 * WKInterface otherwise.
 */
package net.jalrovia.hydra.js;

import java.util.Map;

import net.jalrovia.hydra.modules.Modules;

public class JSInterface {

    public static void send(Map<String, Object> _data) {
        if (Modules.XWALK) XWalkInterface.send(_data);
        else WKInterface.send(_data);
    }

}
