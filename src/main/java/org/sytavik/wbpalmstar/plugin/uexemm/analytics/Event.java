/*
 * Mutable state of one duration event, filled from begin to end, then read by AnalyticsThread.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

/**
 * A duration event, kept between beginEvent and endEvent.
 */
public class Event {
    public int m_type;
    public long m_beginTime_int;
    public int m_clickNum;
    public String m_dict;
    public long m_totalTime;
}
