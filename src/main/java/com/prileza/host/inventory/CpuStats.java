/*
 * Holds one set of CPU time counters, plus a validity flag that starts false.
 */
package com.prileza.host.inventory;

final class CpuStats
{
	long user;
    long nice;
    long system;
    long idle;
    long iowait;
    long irq;
    long softirq;
    long steal;
    long guest;
    boolean valid = false;
}
