/*
 * Holds a flag that starts true, read under the instance lock.
 */
package com.dortara.effect.cache;

public class EnabledFlag {
    private boolean enabled = true;

    public synchronized boolean isEnabled() {
        return enabled;
    }
}
