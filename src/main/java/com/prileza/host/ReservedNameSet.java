/*
 * A HashSet preloaded with three fixed host-id strings, which ReservedNames wraps.
 */
package com.prileza.host;

import java.util.HashSet;

final class ReservedNameSet extends HashSet<String> {
    ReservedNameSet() {
        add("null");
        add("null.v10");
        add("null.v10test");
    }
}
