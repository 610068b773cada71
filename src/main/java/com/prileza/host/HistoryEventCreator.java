/*
 * Parcelable creator that rebuilds History.Event objects from a parcel and allocates typed arrays
 * of them.
 */
package com.prileza.host;

import android.os.Parcel;
import android.os.Parcelable;

final class HistoryEventCreator implements Parcelable.Creator
{
    @Override
    public final Object createFromParcel(final Parcel parcel) {
        return new History.Event(parcel);
    }
    
    @Override
    public final Object[] newArray(final int n) {
        return new History.Event[n];
    }
}
