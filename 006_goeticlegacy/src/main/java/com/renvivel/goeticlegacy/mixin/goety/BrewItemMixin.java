/*
 * When a player finishes drinking a brew that WildBiomeStaff accepts as a transmutation brew,
 * reads the biome id stored under RecordedBiome and has BiomeConversionHelper convert the area
 * around the player to it. It then spawns particles, plays two sounds and sends a biome message to
 * nearby players. All of this runs after the original drink logic, and the returned stack is left
 * as it was.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.client.particles.ShockwaveParticleOption;
import com.Polarice3.Goety.client.particles.VerticalCircleExplodeParticleOption;
import com.Polarice3.Goety.common.items.brew.BrewItem;
import com.Polarice3.Goety.init.ModSounds;
import com.renvivel.goeticlegacy.common.biome.BiomeConversionHelper;
import com.renvivel.goeticlegacy.common.item.WildBiomeStaff;
import com.renvivel.goeticlegacy.network.biome.PacketWildBiomeMessage;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Handles drinking transmutation brew and converting nearby biome region.
 */
@Mixin(BrewItem.class)
public class BrewItemMixin {

    @Inject(method = "finishUsingItem", at = @At("TAIL"))
    private void goeticlegacy$onDrinkTransmutation(ItemStack stack, Level level, LivingEntity livingEntity, CallbackInfoReturnable<ItemStack> cir) {
        // Returns when level.f_46443_ is set; the two pattern checks that follow bind serverLevel
        // and player, which the conversion, sounds and packets below need.
        if (level.f_46443_) return;
        if (!(level instanceof ServerLevel serverLevel)) return;
        if (!(livingEntity instanceof ServerPlayer player)) return;

        // Check if this is a transmutation brew
        if (!WildBiomeStaff.isValidTransmutationBrew(stack)) {
            return;
        }

        // Get target biome from brew's recorded biome tag
        String biomeLoc = stack.m_41783_() != null ? stack.m_41783_().m_128461_("RecordedBiome") : "";
        // Brews with no tag compound, or whose RecordedBiome read is empty, stop here with nothing
        // converted.
        if (biomeLoc.isEmpty()) return;

        ResourceKey<Biome> targetBiome = ResourceKey.m_135785_(
                net.minecraft.core.registries.Registries.f_256952_,
                net.minecraft.resources.ResourceLocation.parse(biomeLoc));

        // Convert a region around the player
        BlockPos playerPos = player.m_20183_();
        // The radius of 8 lays out the particles, while the conversion call is handed radius * 2 =
        // 16.
        int radius = 8;

        BiomeConversionHelper.convertBiomeArea(serverLevel, playerPos, targetBiome, radius * 2);

        spawnDrinkConversionParticles(serverLevel, playerPos, radius);

        // Two sounds play at the drinker's block position: ModSounds.WILD_PREPARE_SPELL at volume
        // 1.5 and pitch 0.8, then SoundEvents.f_11887_ at 1.0 and 1.5.
        serverLevel.m_6263_(null, playerPos.m_123341_(), playerPos.m_123342_(), playerPos.m_123343_(),
                ModSounds.WILD_PREPARE_SPELL.get(), net.minecraft.sounds.SoundSource.PLAYERS,
                1.5F, 0.8F);
        serverLevel.m_6263_(null, playerPos.m_123341_(), playerPos.m_123342_(), playerPos.m_123343_(),
                SoundEvents.f_11887_, net.minecraft.sounds.SoundSource.PLAYERS,
                1.0F, 1.5F);

        // Notify players within 64 blocks
        Component biomeName = Component.m_237115_("biome." + targetBiome.m_135782_().toString().replace(":", "."));
        // The translation key swaps ':' for '.', so a location ns:path becomes biome.ns.path. Each
        // listed player whose m_20275_ value to the drinker's position is below 64.0 * 64.0 = 4096
        // gets the message, with 120 passed to sendToPlayer.
        for (ServerPlayer nearby : serverLevel.m_6907_()) {
            if (nearby.m_20275_(playerPos.m_123341_(), playerPos.m_123342_(), playerPos.m_123343_()) < 64.0 * 64.0) {
                PacketWildBiomeMessage.sendToPlayer(nearby, "message.goeticlegacy.wild_biome.thrown_converted", 120, biomeName);
            }
        }
    }

    // Magic circle effect when drinking brew: shockwave + vertical circle explosions
    private static void spawnDrinkConversionParticles(ServerLevel level, BlockPos center, int radius) {
        // Main color 0x88CC88, accent color 0x2D6A2D
        final int mainColor = 0x88CC88;
        // r, g and b come from mainColor's bytes: 0x88 = 136 gives about 0.53 for red and blue,
        // and 0xCC = 204 gives 0.8 for green. accentColor is used only by the smoke ring.
        final int accentColor = 0x2D6A2D;
        float r = ((mainColor & 0xFF0000) >> 16) / 255f;
        float g = ((mainColor & 0x00FF00) >> 8) / 255f;
        float b = (mainColor & 0x0000FF) / 255f;

        // 1. Main shockwave
        ShockwaveParticleOption shockwave = new ShockwaveParticleOption(r, g, b, radius * 2.0f, radius * 0.5f, 0, 20, true);
        // One shockwave at the block center, given 16.0 and 4.0 from the radius of 8.
        level.m_8767_(shockwave, center.m_123341_() + 0.5, center.m_123342_() + 0.5, center.m_123343_() + 0.5,
                1, 0, 0, 0, 0);

        // 2. Rising particles scattered over the area
        for (int i = 0; i < 20; i++) {
            // Each of the 20 particles is offset on x and z by (draw - 0.5) * 16, so draws in [0,
            // 1) place it up to 8 blocks either side of center. It also rises 0 to 2 blocks above
            // center.
            double ox = (level.f_46441_.m_188500_() - 0.5) * radius * 2.0;
            double oz = (level.f_46441_.m_188500_() - 0.5) * radius * 2.0;
            double px = center.m_123341_() + 0.5 + ox;
            double pz = center.m_123343_() + 0.5 + oz;
            double py = center.m_123342_() + 0.5 + level.f_46441_.m_188500_() * 2.0;
            level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123748_,
                    px, py, pz, 1, 0, 0.1, 0, 0.5);
        }

        // 3. Ring of magic smoke around the edge
        for (int i = 0; i < 16; i++) {
            // Sixteen steps of PI / 8 (22.5 degrees) close a full circle 8 blocks from center, 0.2
            // above the block.
            double angle = i * Math.PI / 8.0;
            double px = center.m_123341_() + 0.5 + Math.cos(angle) * radius;
            double pz = center.m_123343_() + 0.5 + Math.sin(angle) * radius;
            net.minecraft.core.particles.ParticleOptions mainGlow = com.renvivel.goeticlegacy.utils.goety.GoetyParticleHelper.createMagicSmoke(mainColor, accentColor, 40, 0.4f, -0.02f);
            level.m_8767_(mainGlow, px, center.m_123342_() + 0.2, pz, 1, 0, 0, 0, 0);
        }

        // 4. Vertical circle explosions: 4 directions (north, east, south, west)
        for (int i = 0; i < 4; i++) {
            // Steps of PI / 2 give four points at 0, 90, 180 and 270 degrees, each 8 * 0.6 = 4.8
            // blocks from center.
            double angle = i * Math.PI / 2.0;
            double ox = Math.cos(angle) * radius * 0.6;
            double oz = Math.sin(angle) * radius * 0.6;
            double px = center.m_123341_() + 0.5 + ox;
            double pz = center.m_123343_() + 0.5 + oz;
            VerticalCircleExplodeParticleOption vc = new VerticalCircleExplodeParticleOption(r, g, b, 3.0f, 20);
            level.m_8767_(vc, px, center.m_123342_() + 0.5, pz, 1, 0, 0, 0, 0);
        }
    }
}
