// Stand-in for net.minecraftforge.common.Tags (host/library type; only what the mod uses).
package net.minecraftforge.common;

public class Tags {
    public static class Blocks {
    }
    public static class Items {
    }
}
