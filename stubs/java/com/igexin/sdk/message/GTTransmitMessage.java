// Stand-in for the Getui push SDK (com.igexin.sdk), which no registry serves: a pass-through message the push server sent to this app.
package com.igexin.sdk.message;

public class GTTransmitMessage {
    private final byte[] payload;

    public GTTransmitMessage(byte[] payload) {
        this.payload = payload;
    }

    /** The bytes the server sent, as sent. */
    public byte[] getPayload() {
        return payload;
    }
}
