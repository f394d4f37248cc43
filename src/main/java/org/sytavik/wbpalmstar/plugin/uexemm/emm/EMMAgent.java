/*
 * A lazily created, process-wide holder of the app key, widget data and context given to
 * initialWithAppKey. clear() releases them and closes the EMM HTTP clients, after which the same
 * instance can be initialised again.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.emm;

import android.content.Context;

import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * Singleton that keeps the root widget's app key while the app runs.
 */
public class EMMAgent {
    private static EMMAgent sEMMAgent;
    private String mAppKey;
    private WWidgetData mWidgetData;
    private Context mContext;

    /**
     * Created on the first call and reused after that.
     */
    public static EMMAgent getInstance() {
        if (sEMMAgent == null) {
            sEMMAgent = new EMMAgent();
        }
        return sEMMAgent;
    }

    public void initialWithAppKey(String appKey, WWidgetData widgetData, Context context) {
        mAppKey = appKey;
        mWidgetData = widgetData;
        mContext = context;
    }

    /**
     * Drops what initialWithAppKey kept and shuts every EMM HTTP client.
     */
    public void clear() {
        mAppKey = null;
        mWidgetData = null;
        mContext = null;
        EMMHttpClient.close();
    }
}
