package com.prileza.host.inventory;

/**
 * Sizes of one installed package in bytes, filled from its PackageStats; completed is set once
 * the sizes arrived.
 */
final class PackageSizes
{
	/**
	 * All sizes stay 0 until completed is set.
	 */
	long codeSize;
	long dataSize;
	long cacheSize;
	long externalCodeSize;
	long externalDataSize;
	long externalCacheSize;
	long externalMediaSize;
	long externalObbSize;
	long totalSize;
	boolean completed = false;
}
