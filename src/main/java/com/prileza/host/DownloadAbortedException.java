/*
 * Checked exception that unwinds a configuration download once an abort has been requested.
 */
package com.prileza.host;

final class DownloadAbortedException extends java.lang.Exception {
  public DownloadAbortedException() {
    super("Download aborted by user");
  }
}
