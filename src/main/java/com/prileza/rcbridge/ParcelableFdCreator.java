package com.prileza.rcbridge;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads back the descriptor written by ParcelableFd.writeToParcel, as a raw descriptor that no
 * wrapper closes when it is collected.
 */
final class ParcelableFdCreator implements Parcelable.Creator
{
	public final Object createFromParcel( Parcel source )
	{
		return new ParcelableFd( source.readRawFileDescriptor() );
	}

	public final Object[] newArray( int size )
	{
		return new ParcelableFd[ size ];
	}
}
