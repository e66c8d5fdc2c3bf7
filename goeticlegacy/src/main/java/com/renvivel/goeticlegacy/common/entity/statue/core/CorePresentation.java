/*
 * Plays a one-shot gold effect for a statue core at a block on the server: a god ray, a scattered
 * burst of magic smoke, then a sound whose choice and pitch depend on rebuild.
 */
package com.renvivel.goeticlegacy.common.entity.statue.core;

import com.Polarice3.Goety.init.ModSounds;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.common.particle.MagicSmokeParticleOption;
import com.renvivel.goeticlegacy.common.particle.ServerParticles;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

public final class CorePresentation {
    private CorePresentation() {
    }

    public static void play(ServerLevel level, BlockPos pos, boolean rebuild) {
        try {
            double x = pos.m_123341_() + 0.5, y = pos.m_123342_(), z = pos.m_123343_() + 0.5;
            ServerParticles.sendGodRay(level, x, y, z, 1.0, 0.7921568751335144, 0.0);
            // Example: a random draw of 0 to 9 gives between 10 and 19 puffs. Each lands up to 1.5
            // blocks off centre horizontally and 0 to 2 blocks above the block's base.
            int count = 10 + level.f_46441_.m_188503_(10);
            for (int i = 0; i < count; i++) {
                ServerParticles.sendAlwaysVisibleParticles(level, new MagicSmokeParticleOption(0xFFCA00, 0xFFFF00, 10 + level.f_46441_.m_188503_(10), 0.2F), x + (level.f_46441_.m_188500_() - 0.5) * 3.0, y + level.f_46441_.m_188500_() * 2.0, z + (level.f_46441_.m_188500_() - 0.5) * 3.0, 0, 0.0, 0.0, 0.0, 1.0);
            }
            // Presentation failures are only logged so they never disturb the committed state.
            level.m_5594_(null, pos, rebuild ? SoundEvents.f_276532_ : ModSounds.SUMMON_SPELL.get(), SoundSource.BLOCKS, 1.0F, rebuild ? 0.8F : 1.0F);
        } catch (RuntimeException e) {
            LogUtils.getLogger().warn("Committed statue core presentation failed at {}", pos, e);
        }
    }
}
