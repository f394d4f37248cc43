package org.sytavik.wbpalmstar.engine.universalex;

/**
 * Stand-in for the engine's EUExEventListener: receives the engine's app events.
 */
public interface EUExEventListener {

    boolean onEvent(int eventId);
}
