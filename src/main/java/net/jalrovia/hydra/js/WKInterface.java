/*
 * Receives outgoing page messages when JSInterface finds Modules.XWALK false.
 */
package net.jalrovia.hydra.js;

import java.util.Map;

public class WKInterface {

    public static void send(Map<String, Object> _data) {

    }

}
