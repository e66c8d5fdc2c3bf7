package com.renvivel.goeticlegacy.utils.enigmaticlegacy;

/**
 * Runs brewing registration tasks under one shared lock so that they never overlap.
 */
public final class EnigmaticBrewingRegistration {

    private EnigmaticBrewingRegistration() {}

    /**
     * The lock is the class object, so tasks from different threads run one after another.
     */
    public static synchronized void run(Runnable registration) {
        registration.run();
    }
}
