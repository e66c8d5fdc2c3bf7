// Stand-in for com.mojang.math.Transformation (host/library type; only what the mod uses).
package com.mojang.math;

public class Transformation {
}
