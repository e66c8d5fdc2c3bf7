// Stand-in for com.Polarice3.Goety.common.entities.ally.golem.RedstoneGolem (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.entities.ally.golem;

public class RedstoneGolem {
}
