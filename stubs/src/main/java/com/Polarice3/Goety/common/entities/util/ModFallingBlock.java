// Stand-in for com.Polarice3.Goety.common.entities.util.ModFallingBlock (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.entities.util;

public class ModFallingBlock {
    public static class FallingBlockMode {
    }
}
