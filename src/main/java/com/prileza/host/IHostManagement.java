/*
 * Binder interface with two calls, dispatched by HostManagementStub as transaction codes 1 and 2.
 */
package com.prileza.host;

import android.os.IInterface;

public interface IHostManagement extends IInterface 
{
	String getInfo();

	boolean isRunning();
}
