// Stand-in for Forge's net.minecraftforge.event.RegisterGameTestsEvent (host type; collects the game test holder classes a mod registers).
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraftforge.eventbus.api.Event;

public class RegisterGameTestsEvent extends Event {
    private final List<Class<?>> holders = new ArrayList<>();

    public void register(Class<?> testClass) {
        holders.add(testClass);
    }

    /** The classes registered so far, in order. */
    public List<Class<?>> getHolders() {
        return Collections.unmodifiableList(holders);
    }
}
