// Stand-in for com.mojang.serialization.codecs.RecordCodecBuilder (host/library type; only what the mod uses).
package com.mojang.serialization.codecs;

public class RecordCodecBuilder {
}
