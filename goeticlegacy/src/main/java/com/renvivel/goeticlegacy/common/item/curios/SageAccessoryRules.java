package com.renvivel.goeticlegacy.common.item.curios;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.utils.CuriosFinder;
import com.renvivel.goeticlegacy.registries.ModItems;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;

/**
 * What wearing the Sage Laurel or the Sage Robe means outside the items themselves. A summon of
 * an owner who wears the laurel keeps no lifespan while the laurel is worn; taking it off gives
 * the lifespan back on the next refresh.
 */
public final class SageAccessoryRules {
    private SageAccessoryRules() {
    }

    public static boolean hasLaurel(@Nullable LivingEntity wearer) {
        return wearer != null && CuriosFinder.hasCurio(wearer, ModItems.SAGE_LAUREL.get());
    }

    public static boolean hasRobe(@Nullable LivingEntity wearer) {
        return wearer != null && CuriosFinder.hasCurio(wearer, ModItems.SAGE_ROBE.get());
    }

    /**
     * Gives a new summon its lifespan of lifetime ticks; the countdown is suspended while the
     * owner wears the laurel.
     */
    public static void applySummonLifetime(IOwned summon, @Nullable LivingEntity owner, int lifetime) {
        summon.setLifespan(lifetime);
        summon.setHasLifespan(!hasLaurel(owner));
    }

    /**
     * Re-checks the owner's laurel for a summon that still has lifespan left, so putting the laurel
     * on or off takes effect on the summon's next tick. Summons without remaining lifespan are
     * left as they are.
     */
    public static void refreshSummonLifetime(IOwned summon, @Nullable LivingEntity owner) {
        if (summon.getLifespan() <= 0) {
            return;
        }
        summon.setHasLifespan(!hasLaurel(owner));
    }
}
