/*
 * A plain holder filled by parseStartReportJsonResult from the reply keys of the same names; each
 * field is "" when its key is absent.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

/**
 * A widget's status from the reply to its start report.
 */
public class EMMWidgetStatus {
    public String status;
    public String info;
    public String widgetStatus;
    public String appParam;
    public String widgetPlugins;
    public String widgetWnds;
}
