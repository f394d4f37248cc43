/*
 * Stand-in for the engine's widget data: the fields that the plug-in reads.
 */
package org.sytavik.wbpalmstar.widgetone.dataservice;

public class WWidgetData {

    public String m_appId;
    public String m_appkey;
    public String m_ver;
    public String m_channelCode;
    public String m_widgetName;
}
