// Stand-in for com.mojang.serialization.Codec (host/library type; only what the mod uses).
package com.mojang.serialization;

public class Codec<T> {
}
