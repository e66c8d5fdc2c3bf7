// Stand-in for com.Polarice3.Goety.config.ItemConfig (host/library type; only what the mod uses).
package com.Polarice3.Goety.config;

public class ItemConfig {
    public static class GeoRobeDiscount {
    }
    public static class StaffOffhandBuff {
    }
    public static class TesseractCapacity {
    }
}
