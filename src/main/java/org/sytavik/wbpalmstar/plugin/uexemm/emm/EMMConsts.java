package org.sytavik.wbpalmstar.plugin.uexemm.emm;

/**
 * Shared constants of the EMM requests.
 */
public interface EMMConsts {
}
