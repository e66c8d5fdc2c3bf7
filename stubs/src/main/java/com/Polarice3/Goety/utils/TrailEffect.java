// Stand-in for com.Polarice3.Goety.utils.TrailEffect (host/library type; only what the mod uses).
package com.Polarice3.Goety.utils;

public class TrailEffect {
    public static class TrailOffsetFunction {
    }
}
