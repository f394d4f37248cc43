/*
 * Stand-in for the engine's plug-in base class: the engine creates one plug-in object a page.
 */
package org.sytavik.wbpalmstar.engine.universalex;

import android.app.Activity;
import android.content.Context;

public class EUExBase {

    protected Context mContext;

    public EUExBase(Context context) {
        mContext = context;
    }

    /**
     * Finishes the widget's activity, on the UI thread.
     */
    public void finishWidget(String resultInfo, String appId, boolean isWgtBG) {
        if (mContext instanceof Activity) {
            final Activity activity = (Activity) mContext;
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    activity.finish();
                }
            });
        }
    }
}
