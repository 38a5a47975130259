/*
 * One event for the report calls: JetsenxApi posts every public field, those of subclasses too.
 */
package com.ralnerex.bean;

public class JetsenxEvent {
    public String eventId;
    public String eventTime;
    public String eventType;
}
