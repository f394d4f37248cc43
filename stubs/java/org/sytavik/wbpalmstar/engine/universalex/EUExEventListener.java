/*
 * Stand-in for the engine's EUExEventListener: receives the engine's app events.
 */
package org.sytavik.wbpalmstar.engine.universalex;

public interface EUExEventListener {

    boolean onEvent(int eventId);
}
