// Stand-in for the analytics server's monitoring event: its time, type and attributes.
package com.talrero.common.mapi;

import java.util.Map;

public class Event {
    private long time;
    private String eventType;
    private Map<String, String> attributes;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }
}
