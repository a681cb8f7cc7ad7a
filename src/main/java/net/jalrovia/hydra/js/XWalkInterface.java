/*
 * Bridges a Crosswalk web view and the native modules: the page calls postMessage with JSON naming
 * a module, and the static methods act on the view stored by the constructor, which must run
 * before any of them.
 */
package net.jalrovia.hydra.js;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import net.jalrovia.hydra.modules.BaseModule;
import net.jalrovia.hydra.modules.Modules;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkView;

public class XWalkInterface {

    public static XWalkView xWalk;
    public static Boolean created = false;

    public XWalkInterface(XWalkView _xWalk) {
        xWalk = _xWalk;
        created = true;
    }

    // dispatch messages to native
    @JavascriptInterface
    public void postMessage(String _message) throws JSONException {
        // Throws JSONException if the text is not JSON or lacks nativeModule; the name is then
        // looked up in the Modules registry.
        JSONObject data = new JSONObject(_message);
        BaseModule module = Modules.getModule(data.getString("nativeModule"));
        if (module != null) module.input(data);
        else Log.e("Module", "Module not found: " + data.getString("nativeModule"));
    }

    // send returned data to js
    public static void send(Map<String, Object> _data) {
        final String jsonString = new JSONObject(_data).toString();
        // View.post moves the script onto the UI thread, so send may be called from any thread.
        xWalk.post(new Runnable() {
            @Override
            public void run() {
                // The JSON text is pasted in as an object literal, and the guard drops the message
                // if the page has not yet defined Mobile.NativeCore.
                xWalk.evaluateJavascript("if (window.Mobile && window.Mobile.NativeCore) { Mobile.NativeCore.receive(" + jsonString + "); };", null);
            }
        });
    }

    // send error to js console
    public static void sendError(String _errorString) {
        Map<String, Object> output = new HashMap<>();
        output.put("jsModule", "System");
        output.put("fn", "_error");
        output.put("message", _errorString);
        send(output);
    }

    // reload the web view
    public static void reload() {
        xWalk.reload(0);
    }

}
