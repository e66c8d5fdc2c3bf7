// Stand-in for the Goety mod's com.Polarice3.Goety.utils.SoundUtil (other mod; only what this add-on uses).
package com.Polarice3.Goety.utils;

/** Sounds are not played by the stand-in. */
public class SoundUtil {
}
