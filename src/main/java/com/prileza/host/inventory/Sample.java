/*
 * Holds a label with start and end times for one measured interval.
 */
package com.prileza.host.inventory;

final class Sample
{
	public long startTime = 0;
	public long endTime = 0;
	public String label;
	
}
