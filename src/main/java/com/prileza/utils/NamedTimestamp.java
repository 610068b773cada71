/*
 * Mutable pair of a name and a long timestamp, both set once by the constructor.
 */
package com.prileza.utils;

public final class NamedTimestamp {
  public String name;
  public long timestamp;

  public NamedTimestamp(String name, long timestamp) {
    super();
    this.name = name;
    this.timestamp = timestamp;
  }
}
