/*
 * Empty marker posted on the EventBus after a server fetch returns.
 */
package com.valtavo.trackman.event;

public class EventSync {
    public EventSync() {
    }
}
