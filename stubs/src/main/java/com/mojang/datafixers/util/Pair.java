// Stand-in for com.mojang.datafixers.util.Pair (host/library type; only what the mod uses).
package com.mojang.datafixers.util;

public class Pair<T0, T1> {
}
