// Stand-in for com.Polarice3.Goety.init.ModTags (host/library type; only what the mod uses).
package com.Polarice3.Goety.init;

public class ModTags {
    public static class DamageTypes {
    }
    public static class EntityTypes {
    }
}
