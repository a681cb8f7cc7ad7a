// Stand-in for the Crosswalk web runtime's XWalkView (not served by any registry). It runs no
// JavaScript: it keeps the page it loaded, the scripts it was asked to evaluate and the objects
// handed to the page, so that the start and the tests can play the page's part.
package org.xwalk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XWalkView extends FrameLayout {

    private String url;
    private int reloads;
    private final List<String> scripts = new ArrayList<>();
    private final Map<String, Object> interfaces = new HashMap<>();

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void load(String url, String content) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void reload(int mode) {
        reloads++;
    }

    public int getReloadCount() {
        return reloads;
    }

    public void addJavascriptInterface(Object object, String name) {
        interfaces.put(name, object);
    }

    public Object getJavascriptInterface(String name) {
        return interfaces.get(name);
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        // Runs no script, so the callback always gets null at once, unlike Crosswalk, which runs
        // the script and passes its result.
        if (callback != null) callback.onReceiveValue(null);
    }

    /**
     * Every script evaluated so far, oldest first.
     */
    public List<String> getEvaluatedScripts() {
        return scripts;
    }

    public void captureBitmapAsync(final XWalkGetBitmapCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
                draw(new Canvas(bitmap));
                callback.onFinishGetBitmap(bitmap, 0);
            }
        });
    }
}
