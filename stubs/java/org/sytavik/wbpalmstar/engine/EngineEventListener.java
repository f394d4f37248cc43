/*
 * Stand-in for the engine's EngineEventListener: what the engine calls on a plug-in as widgets,
 * windows and the app start and stop.
 */
package org.sytavik.wbpalmstar.engine;

import android.content.Context;

import java.util.List;

import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public interface EngineEventListener {

    void onWidgetStart(int type, WWidgetData data, Context context);

    void onWindowOpen(String windowName, String animitionName, String[] subWidgetNames);

    void onWindowClose(String currentWnd, String pageName, String[] closeWnds, String[] showWidgets);

    void onWindowBack(String currentWnd, String pageName, String[] closeWnds, String[] showWidgets);

    void onWindowForward(String currentWnd, String pageName, String[] closeWnds, String[] showWidgets);

    void onPopupOpen(String currentWnd, String popupPageName);

    void onPopupClose(String pageName);

    void onAppResume(String currentWnd, String pageName, String[] showWidgets);

    void onAppPause(String pageName, String bp, String[] pauseWnds);

    void onAppStart(String pageName);

    void onAppStop();

    void setPushInfo(Context context, List sets);

    void getPushInfo(Context context, String messageId, String jsCallBack);

    void setPushState(Context context, int state);

    void delPushInfo(Context context, List sets);

    void onOther(int m, Object msg);
}
