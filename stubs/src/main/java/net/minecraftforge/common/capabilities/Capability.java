// Stand-in for Forge's net.minecraftforge.common.capabilities.Capability (host type; a named capability key).
package net.minecraftforge.common.capabilities;

import net.minecraftforge.common.util.LazyOptional;

public class Capability<T> {
    private final String name;

    Capability(String name) {
        this.name = name;
    }

    /** The full name of the capability's interface type. */
    public String getName() {
        return name;
    }

    /** The given value when it is this capability that was asked for, otherwise empty. */
    public <R> LazyOptional<R> orEmpty(Capability<R> toCheck, LazyOptional<T> inst) {
        return this == toCheck ? inst.cast() : LazyOptional.empty();
    }

    @Override
    public String toString() {
        return "Capability[" + name + "]";
    }
}
