package com.prileza.host;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Time;

/**
 * One chat line; the parcel order is sender, time, text and must match writeToParcel.
 */
class Chat$Line implements Parcelable {
    public String sender;
    public long timeMillis;
    public String text;

    Chat$Line(String senderInput, String textInput) {
        this.setTimeToNow();
        this.sender = senderInput;
        this.text = textInput;
    }

    /**
     * Parses "sender>\ntext" after removing carriage returns; e.g. "Ann>\r\nHi " gives sender
     * "Ann" and text "Hi". With no separator the sender is empty and the whole line is text.
     */
    Chat$Line(String lineInput) {
        this.setTimeToNow();
        String line = lineInput.replace("\r", "");
        int senderEnd = line.indexOf(">\n");
        if (senderEnd == -1) {
            this.sender = "";
            this.text = line;
        } else {
            this.sender = line.substring(0, senderEnd);
            this.text = line.substring(senderEnd + 2);
        }
        this.text = this.text.trim();
    }

    Chat$Line(Parcel in) {
        this.sender = in.readString();
        this.timeMillis = in.readLong();
        this.text = in.readString();
    }

    /**
     * Local wall-clock time in milliseconds; lines read from a parcel keep the sender's time
     * instead.
     */
    private void setTimeToNow() {
        Time now = new Time();
        now.setToNow();
        this.timeMillis = now.toMillis(false);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.sender);
        out.writeLong(this.timeMillis);
        out.writeString(this.text);
    }

    public static final Parcelable.Creator CREATOR = new ChatLineCreator();
}
