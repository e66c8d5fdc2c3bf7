// Stand-in for com.mojang.datafixers.kinds.Applicative (library type; combines the parts gathered by a group).
package com.mojang.datafixers.kinds;

import java.util.List;
import java.util.function.Function;

public interface Applicative<F extends K1, Mu extends K1> {
    /** Combines the parts into one whose value is made by {@code combiner} from the parts' values, in order. */
    <R> App<F, R> combine(List<? extends App<F, ?>> parts, Function<Object[], R> combiner);
}
