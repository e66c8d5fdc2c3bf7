// Stand-in for com.Polarice3.Goety.utils.MobUtil (host/library type; only what the mod uses).
package com.Polarice3.Goety.utils;

public class MobUtil {
    public static class MinionMoveControl {
    }
}
