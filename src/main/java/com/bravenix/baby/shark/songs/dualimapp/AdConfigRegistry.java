/*
 * Holds a single lazily created AdConfigRegistry, built on first use of ConfigHolder.instance.
 */
package com.bravenix.baby.shark.songs.dualimapp;

public final class AdConfigRegistry {

    static final class ConfigHolder {
        /**
         * Created once, when ConfigHolder is first touched; the JVM's class initialization guards
         * it against concurrent first use.
         */
        public static final AdConfigRegistry instance = new AdConfigRegistry();
    }

    private AdConfigRegistry() {
    }
}
