/*
 * Constants shared by the analytics code: the shared-preferences file name, the record-type flags
 * that lead each semicolon-separated record, reporting strategies, network type codes, the default
 * view title and a wait time.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

public interface AnalyticsConstants {
    public static final String m_app = "app";

    public static final String SP_SAVEDATA = "saveData";
    public static final String KEY_VERIFYAPP = "varifyApp";

    /**
     * The first field of each record string: AnalyticsAgent uses 2 for clicks, 3 for timed events,
     * 4 for base messages and 5 for error reports.
     */
    public static final int viewTransformFlag = 0;
    public static final int viewDurationFlag = 1;
    public static final int eventClickFlag = 2;
    public static final int eventDurationFlag = 3;
    public static final int appBaseMsgFlag = 4; //base msg
    public static final int errorReportFlag = 5;

    /**
     * NEW is the value startWithAppKey assigns to m_strategy; the negative values are kept apart
     * from the positive ones.
     */
    public static final int REPORT_STRATEGY_NEW = -1;
    public static final int REPORT_STRATEGY_DEFAULT = -2;
    public static final int REPORT_STRATEGY_START = 0;
    public static final int REPORT_STRATEGY_REALTIME = 1;
    public static final int REPORT_STRATEGY_DAILY = 2;
    public static final int REPORT_STRATEGY_WIFI = 3;

    /**
     * The numbers 0 to 15 match Android's TelephonyManager NETWORK_TYPE_ constants of the same
     * names.
     */
    public static final int NETWORK_TYPE_UNKNOWN = 0;
    public static final int NETWORK_TYPE_GPRS = 1;
    public static final int NETWORK_TYPE_EDGE = 2;
    public static final int NETWORK_TYPE_UMTS = 3;
    public static final int NETWORK_TYPE_CDMA = 4;
    public static final int NETWORK_TYPE_EVDO_0 = 5;
    public static final int NETWORK_TYPE_EVDO_A = 6;
    public static final int NETWORK_TYPE_1xRTT = 7;
    public static final int NETWORK_TYPE_HSDPA = 8;
    public static final int NETWORK_TYPE_HSUPA = 9;
    public static final int NETWORK_TYPE_HSPA = 10;
    public static final int NETWORK_TYPE_IDEN = 11;
    public static final int NETWORK_TYPE_EVDO_B = 12;
    public static final int NETWORK_TYPE_LTE = 13;
    public static final int NETWORK_TYPE_EHRPD = 14;
    public static final int NETWORK_TYPE_HSPAP = 15;

    /**
     * setStartView uses this as the title when none is given.
     */
    public static final String FIRST_OPENER = "application";

    public static final int TIME_OUT = 20000;// wait time

}
