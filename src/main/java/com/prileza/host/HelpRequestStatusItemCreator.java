/*
 * Parcelable creator that rebuilds HrqStatusItem objects from a parcel and allocates typed arrays
 * of them during unparceling.
 */
package com.prileza.host;

import android.os.Parcel;
import android.os.Parcelable;

final class HelpRequestStatusItemCreator implements Parcelable.Creator
{
    @Override
    public final Object createFromParcel(final Parcel parcel) {
        return new HelpRequest.HrqStatusItem(parcel);
    }
    
    @Override
    public final Object[] newArray(final int n) {
        return new HelpRequest.HrqStatusItem[n];
    }
}
