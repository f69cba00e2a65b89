package com.mivetix.iride.events.ottoevents;

/**
 * Event posted when the socket receives "consumersubscribejob"; it carries the raw message.
 */
public class ConsumerSubscribeJobReceived {

    /**
     * The socket text as received, not parsed.
     */
    private String message;

    public ConsumerSubscribeJobReceived(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
