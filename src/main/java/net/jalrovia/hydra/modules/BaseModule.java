/*
 * Base for bridge modules; input receives each parsed page message and ignores it by default.
 */
package net.jalrovia.hydra.modules;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseModule {

    public void input(JSONObject _data) throws JSONException {

    }

}
