/*
 * Holds one message's time in milliseconds and its text, and converts to and from a JSON object
 * with the keys "timestamp" and "msg".
 */
package com.prileza.host;

import org.json.JSONException;
import org.json.JSONObject;

final class MessageRecord {
    private long timestamp;
    private String text;

    public MessageRecord(long timestamp, String text) {
        this.timestamp = timestamp;
        this.text = text;
    }

    /**
     * Throws JSONException when either key is missing or holds the wrong type. MessageStore
     * catches this and skips the item.
     */
    public MessageRecord(JSONObject obj) throws JSONException {
        this.timestamp = obj.getLong("timestamp");
        this.text = obj.getString("msg");
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final String getText() {
        return this.text;
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("timestamp", this.timestamp);
        object.put("msg", this.text);
        return object;
    }
}
