/*
 * Rebuilds chat lines from parcels by passing each parcel to the Chat.Line parcel constructor, and
 * creates typed arrays for them.
 */
package com.prileza.host;

import android.os.Parcel;
import android.os.Parcelable;

final class ChatLineCreator implements Parcelable.Creator<Chat.Line> {
    ChatLineCreator() {
    }

    @Override
    public final Chat.Line createFromParcel(Parcel parcel) {
        return new Chat.Line(parcel);
    }

    @Override
    public final Chat.Line[] newArray(int size) {
        return new Chat.Line[size];
    }
}
