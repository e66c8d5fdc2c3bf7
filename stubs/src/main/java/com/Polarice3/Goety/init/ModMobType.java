// Stand-in for com.Polarice3.Goety.init.ModMobType (host/library type; only what the mod uses).
package com.Polarice3.Goety.init;

public class ModMobType {
}
