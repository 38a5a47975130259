/*
 * Carries one event's device, app, name, value and extra strings as public mutable fields.
 */
package event;

import com.ralnerex.bean.JetsenxEvent;

public class EventPayload extends JetsenxEvent {
    public String deviceId;
    public String appId;
    public String eventName;
    public String eventValue;
    public String extra;
}
