/*
 * Short-lived flickering square particles, white or near-black, scattered through a player's
 * domain volume. emit picks random points in a disc around the owner, sized by domain radius and
 * strength and spread vertically by half height, and adds one particle at each loaded air position
 * it hits. Each particle drifts slowly, gets fresh sideways jitter every fourth tick, and fades
 * out over its last four ticks.
 */
package com.renvivel.goeticlegacy.client.visual.nihildomain;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;

final class NihilDomainMote extends TextureSheetParticle {
    private NihilDomainMote(ClientLevel level, double x, double y, double z, boolean white) {
        super(level, x, y, z);
        // A white concrete sprite lets the colour come from the rCol, gCol and bCol tint alone.
        setSprite(Minecraft.getInstance().getBlockRenderer().getBlockModel(Blocks.WHITE_CONCRETE.defaultBlockState()).getParticleIcon());
        float f = white ? 0.98F : 0.012F;
        rCol = f;
        gCol = f;
        bCol = f;
        quadSize = 0.025F + random.nextFloat() * 0.03F;
        // Lifetime is 10 to 18 ticks.
        lifetime = 10 + random.nextInt(9);
        hasPhysics = true;
        gravity = 0F;
        friction = 0.92F;
        setSize(0.025F, 0.025F);
        xd = (random.nextDouble() - 0.5D) * 0.014D;
        yd = (random.nextDouble() - 0.5D) * 0.012D;
        zd = (random.nextDouble() - 0.5D) * 0.014D;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.TERRAIN_SHEET;
    }

    @Override
    protected int getLightColor(float partialTick) {
        // Maximum block and sky light, so motes look the same in dark areas.
        return 0xF000F0;
    }

    @Override
    public void tick() {
        super.tick();
        // The last four ticks fade linearly: lifetime 12 at age 10 gives (12-10)/4 = 0.5; before
        // that, alpha drops to 0.38 every third tick and is 0.9 otherwise.
        alpha = age >= lifetime - 4 ? Math.max(0F, (lifetime - age) / 4F) : age % 3 == 0 ? 0.38F : 0.9F;
        if (age % 4 == 0) {
            xd += (random.nextDouble() - 0.5D) * 0.014D;
            zd += (random.nextDouble() - 0.5D) * 0.014D;
        }
    }

    static int emit(Player owner, int count) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return 0;
        RandomSource rng = owner.getRandom();
        float scale = NihilDomainVisuals.strength(owner, 0F);
        int added = 0;
        // Attempts are capped at four times count, so a domain mostly full of blocks returns fewer
        // motes instead of looping; a count of 0 or less adds none.
        for (int attempt = 0; attempt < count * 4 && added < count; attempt++) {
            // The square root of a uniform value spreads points evenly over the disc area instead
            // of bunching them at the centre; strength 0 puts every point on the owner's axis.
            double radius = Math.sqrt(rng.nextDouble()) * NihilDomainVisuals.radius(owner) * scale;
            double angle = rng.nextDouble() * Math.PI * 2.0D;
            double x = owner.getX() + Math.cos(angle) * radius;
            double y = owner.getY() + owner.getBbHeight() * 0.5D + (rng.nextDouble() * 2.0D - 1.0D)
                * NihilDomainVisuals.halfHeight(owner);
            double z = owner.getZ() + Math.sin(angle) * radius;
            BlockPos pos = BlockPos.containing(x, y, z);
            // Points in unloaded chunks or inside non-air blocks are skipped and do not count as
            // added.
            if (!mc.level.hasChunkAt(pos) || !mc.level.getBlockState(pos).isAir()) continue;
            mc.particleEngine.add(new NihilDomainMote(mc.level, x, y, z, rng.nextBoolean()));
            added++;
        }
        return added;
    }
}
