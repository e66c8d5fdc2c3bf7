// Stand-in for com.mojang.datafixers.util.Either (host/library type; only what the mod uses).
package com.mojang.datafixers.util;

public class Either<T0, T1> {
}
