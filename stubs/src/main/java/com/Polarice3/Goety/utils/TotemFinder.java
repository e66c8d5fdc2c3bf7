// Stand-in for com.Polarice3.Goety.utils.TotemFinder (host/library type; only what the mod uses).
package com.Polarice3.Goety.utils;

public class TotemFinder {
    public static class FindTotem {
    }
}
