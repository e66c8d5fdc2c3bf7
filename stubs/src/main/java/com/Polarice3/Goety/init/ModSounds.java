// Stand-in for com.Polarice3.Goety.init.ModSounds (host/library type; only what the mod uses).
package com.Polarice3.Goety.init;

public class ModSounds {
}
