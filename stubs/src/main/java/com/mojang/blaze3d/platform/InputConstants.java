// Stand-in for com.mojang.blaze3d.platform.InputConstants (host/library type; only what the mod uses).
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static class Key {
    }
    public static class Type {
    }
}
