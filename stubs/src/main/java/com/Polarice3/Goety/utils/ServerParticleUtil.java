// Stand-in for com.Polarice3.Goety.utils.ServerParticleUtil (host/library type; only what the mod uses).
package com.Polarice3.Goety.utils;

public class ServerParticleUtil {
}
