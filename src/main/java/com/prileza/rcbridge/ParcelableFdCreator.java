package com.prileza.rcbridge;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads back the descriptor written by ParcelableFd.writeToParcel.
 */
final class ParcelableFdCreator implements Parcelable.Creator
{
	public final Object createFromParcel( Parcel source )
	{
		return new ParcelableFd( source.readFileDescriptor().getFileDescriptor() );
	}

	public final Object[] newArray( int size )
	{
		return new ParcelableFd[ size ];
	}
}
