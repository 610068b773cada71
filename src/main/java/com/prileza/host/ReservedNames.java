/*
 * Exposes the reserved host ids as a read-only set; calls that would change it throw
 * UnsupportedOperationException.
 */
package com.prileza.host;

import java.util.Collections;
import java.util.Set;

public final class ReservedNames {
    public static final Set<String> reservedHostIds = Collections.unmodifiableSet(new ReservedNameSet());
}
