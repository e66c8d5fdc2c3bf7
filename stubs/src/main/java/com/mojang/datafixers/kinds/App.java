// Stand-in for com.mojang.datafixers.kinds.App (library type; a value of F applied to A).
package com.mojang.datafixers.kinds;

public interface App<F extends K1, A> {
}
