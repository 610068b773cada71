package com.prileza.host;

/**
 * Receives remote input events as an event type, a scancode and a value.
 */
public abstract class RemoteEventSink {
  abstract void sendEvent(int eventType, int scancode, long value);
}
