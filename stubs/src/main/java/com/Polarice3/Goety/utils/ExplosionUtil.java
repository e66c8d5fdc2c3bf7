// Stand-in for the Goety mod's com.Polarice3.Goety.utils.ExplosionUtil (other mod; only what this add-on uses).
package com.Polarice3.Goety.utils;

public class ExplosionUtil {
}
