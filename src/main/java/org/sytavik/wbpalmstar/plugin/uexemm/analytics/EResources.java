/*
 * Constant dialog texts; the connection-failure message is what an unanswered sub-widget start
 * report shows, with the restart text on the negative button.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

/**
 * Texts of the EMM dialogs.
 */
public class EResources {
    public static final String display_mamforbidden_msg = "该应用已被禁止使用";
    public static final String display_mamfail_msg = "连接服务器失败，请检查网络";
    public static final String display_error_title = "提示";
    public static final String display_button_exit = "退出";
    public static final String display_button_restart = "重试";
}
