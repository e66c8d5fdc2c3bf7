// Stand-in for com.mojang.datafixers.kinds.K1 (library type; marker of a type constructor).
package com.mojang.datafixers.kinds;

public interface K1 {
}
