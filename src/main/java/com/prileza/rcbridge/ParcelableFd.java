package com.prileza.rcbridge;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.FileDescriptor;

/**
 * Wraps a FileDescriptor so it can be sent through a Parcel; ParcelableFdCreator rebuilds it on
 * the receiving side.
 */
public class ParcelableFd implements Parcelable
{
	public static final Parcelable.Creator CREATOR = new ParcelableFdCreator();

	public final FileDescriptor fileDescriptor;

	public ParcelableFd( FileDescriptor fd )
	{
		fileDescriptor = fd;
	}

	/**
	 * Reports CONTENTS_FILE_DESCRIPTOR so that Android knows this parcelable carries a descriptor.
	 */
	public int describeContents()
	{
		return CONTENTS_FILE_DESCRIPTOR;
	}

	public void writeToParcel( Parcel dest, int flags )
	{
		dest.writeFileDescriptor( fileDescriptor );
	}
}
