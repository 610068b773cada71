/*
 * Mutable box for a nullable Integer; the byte argument is ignored.
 */
package com.prileza.host;

final class IntegerHolder {
  Integer value;

  private IntegerHolder() {
  }

  IntegerHolder(byte b) {
    this();
  }
}
