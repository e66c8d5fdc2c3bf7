// Stand-in for com.Polarice3.Goety.utils.EffectsUtil (host/library type; only what the mod uses).
package com.Polarice3.Goety.utils;

public class EffectsUtil {
}
