/*
 * Lets code run inside factory on the same thread claim data exactly once. create installs a fresh
 * request and restores the outer one after the factory returns or throws. take returns the data on
 * its first call only, and null afterwards or outside create.
 */
package com.renvivel.goeticlegacy.common.spell.damage;

import java.util.function.Supplier;

/** Thread-local, single-use binding of spell-school data to an explosion under construction. */
public final class SpellSchoolExplosions {
    private static final class Request {
        final SpellSchoolData data;
        boolean consumed;

        Request(SpellSchoolData data) {
            this.data = data;
        }
    }

    private static final ThreadLocal<Request> REQUEST = new ThreadLocal<>();

    private SpellSchoolExplosions() {
    }

    public static <T> T create(SpellSchoolData data, Supplier<T> factory) {
        Request previous = REQUEST.get();
        REQUEST.set(new Request(data));
        try {
            return factory.get();
        } finally {
            if (previous == null) {
                REQUEST.remove();
            } else {
                REQUEST.set(previous);
            }
        }
    }

    public static SpellSchoolData take() {
        Request request = REQUEST.get();
        if (request == null || request.consumed) {
            return null;
        }
        request.consumed = true;
        return request.data;
    }
}
