/*
 * Binder stub that turns incoming transactions into calls on the IHostManagement methods a
 * subclass supplies. Code 1 returns getInfo as a string, and code 2 returns isRunning as an int.
 */
package com.prileza.host;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class HostManagementStub extends Binder implements IHostManagement 
{

	public HostManagementStub() 
	{
		// Registers this object under the descriptor, so a caller in the same process gets it back
		// from queryLocalInterface.
		this.attachInterface(this, "com.prileza.host.IHostManagement");
	}

	@Override
	public IBinder asBinder() 
	{
		return this;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException 
	{
		switch (code) 
		{
			case INTERFACE_TRANSACTION: 
			{
				// Answers the standard descriptor query with the same string that enforceInterface
				// checks below.
				reply.writeString("com.prileza.host.IHostManagement");
				return true;
			}
			
			case 1: 
			{
				// Rejects a parcel whose interface token does not match, before getInfo runs.
				data.enforceInterface("com.prileza.host.IHostManagement");
				String info = this.getInfo();
				reply.writeNoException();
				reply.writeString(info);
				return true;
			}
			
			case 2: 
			{
				data.enforceInterface("com.prileza.host.IHostManagement");
				boolean running = this.isRunning();
				reply.writeNoException();
				// Parcels carry no boolean here, so true is written as 1 and false as 0.
				reply.writeInt(running ? 1 : 0);
				return true;
			}
		}
		// Unknown codes fall through to the default Binder handling.
		return super.onTransact(code, data, reply, flags);
	}

}
