package org.selreza.j2mechat;

/**
 * One message from the TOC server: its type and the text after the first ':'
 */
public class aimEvent {
    /**
     * The payload may itself contain ':'; only the first one separates it from the type.
     */
    private String eventType;
    private String eventPayload;

    public aimEvent(String eventType, String eventPayload) {
        this.eventType = eventType;
        this.eventPayload = eventPayload;
    }

    public String getEventType() {
        return eventType;
    }

    public String getEventPayload() {
        return eventPayload;
    }
}
