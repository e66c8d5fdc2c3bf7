// Stand-in for com.mojang.math.Axis (host/library type; only what the mod uses).
package com.mojang.math;

public class Axis {
}
