// Stand-in for com.Polarice3.Goety.utils.BlockFinder (host/library type; only what the mod uses).
package com.Polarice3.Goety.utils;

public class BlockFinder {
    public static class SummonRadius {
    }
}
