/*
 * Stand-in for the engine's browser activity: it sets up the cookie store and the resource
 * lookup as the engine does, and hands the engine's app events to the registered listeners.
 */
package org.sytavik.wbpalmstar.engine;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.CookieSyncManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.sytavik.wbpalmstar.engine.universalex.EUExEventListener;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;

public class EBrowserActivity extends Activity {

    private final List<EUExEventListener> appEventListeners = new CopyOnWriteArrayList<EUExEventListener>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CookieSyncManager.createInstance(this);
        EUExUtil.init(this);
    }

    public void registerAppEventListener(EUExEventListener listener) {
        appEventListeners.add(listener);
    }

    public void unRegisterAppEventListener(EUExEventListener listener) {
        appEventListeners.remove(listener);
    }

    /**
     * Delivers an engine event to every registered listener; a listener may unregister itself.
     */
    public void dispatchAppEvent(int eventId) {
        for (EUExEventListener listener : appEventListeners) {
            listener.onEvent(eventId);
        }
    }
}
