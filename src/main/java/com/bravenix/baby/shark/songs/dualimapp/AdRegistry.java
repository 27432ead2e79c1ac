/*
 * Holds a single lazily created AdRegistry, reachable through RegistryHolder.instance.
 */
package com.bravenix.baby.shark.songs.dualimapp;

public final class AdRegistry {

    static final class RegistryHolder {
        /**
         * The private constructor leaves this field as the only way to get an AdRegistry.
         */
        public static final AdRegistry instance = new AdRegistry();
    }

    private AdRegistry() {
    }
}
