// Stand-in for com.Polarice3.Goety.utils.SoundUtil (host/library type; only what the mod uses).
package com.Polarice3.Goety.utils;

public class SoundUtil {
}
