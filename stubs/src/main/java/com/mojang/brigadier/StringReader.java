// Stand-in for com.mojang.brigadier.StringReader (host/library type; only what the mod uses).
package com.mojang.brigadier;

public class StringReader {
}
