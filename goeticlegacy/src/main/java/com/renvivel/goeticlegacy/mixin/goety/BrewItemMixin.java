package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.client.particles.ShockwaveParticleOption;
import com.Polarice3.Goety.client.particles.VerticalCircleExplodeParticleOption;
import com.Polarice3.Goety.common.items.brew.BrewItem;
import com.Polarice3.Goety.init.ModSounds;
import com.renvivel.goeticlegacy.common.biome.BiomeConversionHelper;
import com.renvivel.goeticlegacy.common.item.WildBiomeStaff;
import com.renvivel.goeticlegacy.network.biome.PacketWildBiomeMessage;
import com.renvivel.goeticlegacy.utils.goety.GoetyParticleHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin into BrewItem to intercept transmutation brew usage.
 * When a brew with RecordedBiome NBT is finished by a player, convert the biome
 * at the player's position and apply spell effects.
 */
@Mixin(BrewItem.class)
public class BrewItemMixin {

    /**
     * Intercept when a brew finishes being used (server-side).
     * Convert the biome if the brew has the RecordedBiome transmutation tag.
     * Particle effects are sent to clients for a spell-like visual.
     */
    @Inject(method = "finishUsingItem", at = @At("TAIL"), remap = true)
    private void goeticlegacy$onDrinkTransmutation(ItemStack stack, Level level, LivingEntity livingEntity, CallbackInfoReturnable<ItemStack> cir) {
        // Both the client flag and the ServerLevel type are checked before any server-only call.
        if (level.f_46443_) {
            return;
        }
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        if (!(livingEntity instanceof ServerPlayer player)) {
            return;
        }

        // Check if this is a valid transmutation brew
        if (!WildBiomeStaff.isValidTransmutationBrew(stack)) {
            return;
        }

        // A missing tag gives an empty string, so the brew is ignored.
        String biomeLoc = stack.m_41783_() != null ? stack.m_41783_().m_128461_("RecordedBiome") : "";
        if (biomeLoc.isEmpty()) {
            return;
        }

        ResourceKey<Biome> targetBiome = ResourceKey.m_135785_(
                Registries.f_256952_,
                ResourceLocation.parse(biomeLoc));

        BlockPos playerPos = player.m_20183_();
        // convertBiomeArea and the shockwave both get 16 (radius * 2). The smoke ring sits 8
        // blocks out and the circles 4.8 blocks out.
        final int radius = 8;

        // Convert biome in square radius
        BiomeConversionHelper.convertBiomeArea(serverLevel, playerPos, targetBiome, radius * 2);

        // === DRINK CONVERSION PARTICLES: Lingering rough area + converting vertical circles ===
        spawnDrinkConversionParticles(serverLevel, playerPos, radius);

        // Stronger spell-themed sound
        serverLevel.m_6263_(null, playerPos.m_123341_(), playerPos.m_123342_(), playerPos.m_123343_(),
                ModSounds.WILD_PREPARE_SPELL.get(), SoundSource.PLAYERS, 1.5f, 0.8f);
        serverLevel.m_6263_(null, playerPos.m_123341_(), playerPos.m_123342_(), playerPos.m_123343_(),
                SoundEvents.f_11887_,
                SoundSource.PLAYERS, 1.0f, 1.5f);

        // Notify players within 64 blocks (4096 = 64 squared)
        Component biomeName = Component.m_237115_("biome." + targetBiome.m_135782_().toString().replace(":", "."));

        // An id such as minecraft:plains becomes the key biome.minecraft.plains. Every player in
        // the level within range is notified, the drinker included.
        for (ServerPlayer other : serverLevel.m_6907_()) {
            if (other.m_20275_(playerPos.m_123341_(), playerPos.m_123342_(), playerPos.m_123343_()) < 4096) {
                PacketWildBiomeMessage.sendToPlayer(other, "message.goeticlegacy.wild_biome.thrown_converted", 120, biomeName);
            }
        }
    }

    @org.spongepowered.asm.mixin.Unique
    private static void spawnDrinkConversionParticles(ServerLevel level, BlockPos center, int radius) {
        // Green tint for the area conversion
        int color = 0x88CC88;
        // Unpacking 0x88CC88 gives r ≈ 0.533, g = 0.8 and b ≈ 0.533.
        float r = ((color & 0xFF0000) >> 16) / 255.0f;
        float g = ((color & 0x00FF00) >> 8) / 255.0f;
        float b = (color & 0x0000FF) / 255.0f;

        // 1. Lingering "Rough" Area: A large shockwave that expands to the square radius
        level.m_8767_(new ShockwaveParticleOption(r, g, b, (float) radius * 2, radius * 0.5f, 0, 20, true),
                center.m_123341_() + 0.5, center.m_123342_() + 0.5, center.m_123343_() + 0.5, 1, 0.0, 0.0, 0.0, 0.0);

        // 2. Particles scattered over the area to represent the "rough area"
        for (int i = 0; i < 20; i++) {
            // Positions fall within ±radius of the block centre, a 16-by-16 square, at heights 0.5
            // to 2.5 above it.
            double rx = center.m_123341_() + 0.5 + (level.f_46441_.m_188500_() - 0.5) * (radius * 2);
            double rz = center.m_123343_() + 0.5 + (level.f_46441_.m_188500_() - 0.5) * (radius * 2);
            level.m_8767_(ParticleTypes.f_123748_,
                    rx, center.m_123342_() + 0.5 + level.f_46441_.m_188500_() * 2, rz, 1, 0.0, 0.1, 0.0, 0.5);
        }

        // 3. Ring of Goety magic smoke around the converted area
        for (int i = 0; i < 16; i++) {
            // The 16 points are spaced π/8 (22.5°) apart, closing the full circle.
            double angle = i * Math.PI / 8;
            double rx = center.m_123341_() + 0.5 + Math.cos(angle) * radius;
            double rz = center.m_123343_() + 0.5 + Math.sin(angle) * radius;
            // 8965256 is 0x88CC88 in decimal, the same green as the area tint.
            level.m_8767_(GoetyParticleHelper.createMagicSmoke(8965256, 2976301, 40, 0.4f, -0.02f),
                    rx, center.m_123342_() + 0.2, rz, 1, 0.0, 0.0, 0.0, 0.0);
        }

        // 4. Vertical Circles for "Converting" (using VerticalCircleExplodeParticleOption)
        for (int i = 0; i < 4; i++) {
            // Four circles are placed 90° apart, at 0.6 × radius (4.8 blocks) from the centre.
            double angle = i * Math.PI / 2;
            double ox = Math.cos(angle) * radius * 0.6;
            double oz = Math.sin(angle) * radius * 0.6;
            level.m_8767_(new VerticalCircleExplodeParticleOption(r, g, b, 3, 20),
                    center.m_123341_() + 0.5 + ox, center.m_123342_() + 0.5, center.m_123343_() + 0.5 + oz, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }
}
