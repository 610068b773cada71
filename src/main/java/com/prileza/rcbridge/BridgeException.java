package com.prileza.rcbridge;

/**
 * The code stays 0 because no constructor or setter here changes it.
 */
public final class BridgeException extends Exception
{
	private int code = 0;

	public BridgeException( String detailMessage )
	{
		super( detailMessage );
	}

	public final int getCode()
	{
		return code;
	}
}
