/*
 * Spawns short-lived grey motes scattered around a player and defines how each one drifts and
 * flickers. emit picks random points in a disc whose radius grows with the strength
 * VoidDomainVisuals reports. It keeps only positions that pass both block checks on the client
 * level and hands each new mote to f_91061_. The constructor seeds colour, size, a lifetime count
 * and a small random velocity. Each later update in m_5989_ recomputes f_107230_ and sometimes
 * nudges the horizontal velocity.
 */
package com.renvivel.goeticlegacy.client.visual.voiddomain;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;

final class VoidDomainMote extends TextureSheetParticle {
    /**
     * white picks the shade, and every other starting value is randomised per mote, so two motes
     * spawned at one point still differ in size, lifetime and drift.
     */
    private VoidDomainMote(ClientLevel level, double x, double y, double z, boolean white) {
        super(level, x, y, z);
        m_108337_(Minecraft.m_91087_().m_91289_().m_110910_(Blocks.f_50542_.m_49966_()).m_6160_());
        // All three fields get the same value, so a mote is always a shade of grey: 0.98 when
        // white, 0.012 otherwise.
        float grey = white ? 0.98F : 0.012F;
        this.f_107229_ = grey;
        this.f_107228_ = grey;
        this.f_107227_ = grey;
        this.f_107663_ = 0.025F + f_107223_.m_188501_() * 0.03F;
        this.f_107225_ = 10 + f_107223_.m_188503_(9);
        this.f_107219_ = true;
        this.f_107226_ = 0.0F;
        this.f_172258_ = 0.92F;
        m_107250_(0.025F, 0.025F);
        // Subtracting 0.5 centres each random draw, so the first drift has no preferred direction.
        // The vertical factor of 0.012 is slightly smaller than the horizontal 0.014.
        f_107215_ = (f_107223_.m_188500_() - 0.5D) * 0.014D;
        f_107216_ = (f_107223_.m_188500_() - 0.5D) * 0.012D;
        f_107217_ = (f_107223_.m_188500_() - 0.5D) * 0.014D;
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107429_;
    }

    @Override
    protected int m_6355_(float partialTick) {
        // A constant, independent of partialTick and of where the mote sits.
        return 0xF000F0;
    }

    @Override
    public void m_5989_() {
        // Worked trace with f_107225_ of 12: f_107230_ is 1.0 at f_107224_ 8, 0.5 at 10 and 0 at
        // 12. Before 8 it is 0.38 on multiples of 3 and 0.9 otherwise.
        super.m_5989_();
        // Fade out over the last 4 ticks, flicker before that
        f_107230_ = f_107224_ >= f_107225_ - 4 ? Math.max(0.0F, (f_107225_ - f_107224_) / 4.0F)
                : f_107224_ % 3 == 0 ? 0.38F : 0.9F;
        // On every fourth value of f_107224_, the horizontal velocity gets another random kick the
        // same size as the initial one, so the path wanders. The vertical component is never
        // kicked again.
        if (f_107224_ % 4 == 0) {
            f_107215_ += (f_107223_.m_188500_() - 0.5D) * 0.014D;
            f_107217_ += (f_107223_.m_188500_() - 0.5D) * 0.014D;
        }
    }

    /**
     * Makes up to budget*4 attempts and stops once budget motes are placed, then returns how many
     * were placed. It returns 0 with no client level, and also 0 for a budget of 0. Taking the
     * square root of a uniform draw spreads points evenly over the disc's area. For example,
     * strength 0.5 gives a radius up to 5, with height within ±3 of the player's mid-height. The
     * extra attempts cover candidates rejected by the block checks.
     */
    static int emit(Player player, int budget) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return 0;
        }
        RandomSource random = player.m_217043_();
        float strength = VoidDomainVisuals.strength(player, 0.0F);
        int emitted = 0;
        for (int attempt = 0; attempt < budget * 4 && emitted < budget; attempt++) {
            double radius = Math.sqrt(random.m_188500_()) * 10.0D * strength;
            double angle = random.m_188500_() * Math.PI * 2.0D;
            double x = player.m_20185_() + Math.cos(angle) * radius;
            double y = player.m_20186_() + player.m_20206_() * 0.5D
                    + (random.m_188500_() * 2.0D - 1.0D) * 3.0D;
            double z = player.m_20189_() + Math.sin(angle) * radius;
            BlockPos pos = BlockPos.m_274561_(x, y, z);
            if (minecraft.f_91073_.m_46805_(pos) && minecraft.f_91073_.m_8055_(pos).m_60795_()) {
                minecraft.f_91061_.m_107344_(new VoidDomainMote(minecraft.f_91073_, x, y, z, random.m_188499_()));
                emitted++;
            }
        }
        return emitted;
    }
}
