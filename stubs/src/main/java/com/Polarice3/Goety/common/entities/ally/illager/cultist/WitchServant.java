// Stand-in for com.Polarice3.Goety.common.entities.ally.illager.cultist.WitchServant (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.entities.ally.illager.cultist;

public class WitchServant {
}
