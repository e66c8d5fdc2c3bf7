// Stand-in for com.mojang.serialization.JsonOps (host/library type; only what the mod uses).
package com.mojang.serialization;

public class JsonOps {
}
