/*
 * Hands each plug-in object the engine builds to AnalyticsAgent from its constructor, so the agent
 * has an object to finish a forbidden widget through before any page call arrives.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import android.content.Context;

import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;

/**
 * The plug-in object that the engine creates for each page. AnalyticsAgent finishes a forbidden
 * widget through it.
 */
public class EUExEMM extends EUExBase {

    public EUExEMM(Context context) {
        super(context);
        AnalyticsAgent.getInstance().setEUExEMMInstance(this);
    }
}
