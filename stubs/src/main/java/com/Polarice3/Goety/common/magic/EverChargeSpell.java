// Stand-in for the Goety mod's com.Polarice3.Goety.common.magic.EverChargeSpell (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.magic;

import com.Polarice3.Goety.api.magic.IChargingSpell;

public abstract class EverChargeSpell extends Spell implements IChargingSpell {
    @Override
    public boolean everCharge() {
        return true;
    }
}
