/*
 * After a brew has been drunk, converts the biome around the drinking player into the biome
 * recorded on the stack. It then shows particles, plays two sounds and messages nearby players.
 * The steps run in this order: server and player guards, the brew check, reading and parsing
 * RecordedBiome, area conversion, effects, and finally the per-player message. The particle helper
 * lays out a shockwave, a scatter, a smoke ring and four circles around the player's block.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.items.brew.BrewItem;
import com.Polarice3.Goety.init.ModSounds;
import com.renvivel.goeticlegacy.common.biome.BiomeConversionHelper;
import com.renvivel.goeticlegacy.common.item.WildBiomeStaff;
import com.renvivel.goeticlegacy.common.particle.MagicSmokeParticleOption;
import com.renvivel.goeticlegacy.common.particle.ShockwaveParticleOption;
import com.renvivel.goeticlegacy.common.particle.VerticalCircleExplodeParticleOption;
import com.renvivel.goeticlegacy.network.biome.PacketWildBiomeMessage;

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

@Mixin(BrewItem.class)
public class BrewItemMixin {

    /**
     * Runs at TAIL, after the original body has finished, and reads the tag from the same stack
     * argument the original received.
     */
    @Inject(method = "finishUsingItem", at = @At("TAIL"))
    private void goeticlegacy$onDrinkTransmutation(ItemStack stack, Level level, LivingEntity livingEntity,
                                                   CallbackInfoReturnable<ItemStack> cir) {
        // Only a server level with a ServerPlayer drinker gets the conversion; any other living
        // entity finishing the brew gets nothing extra.
        if (level.f_46443_) return;
        if (!(level instanceof ServerLevel serverLevel)) return;
        if (!(livingEntity instanceof ServerPlayer player)) return;

        if (!WildBiomeStaff.isValidTransmutationBrew(stack)) return;

        // A stack with no tag is treated as an empty value, and an empty value stops the method
        // before anything changes.
        String biomeLoc = stack.m_41783_() != null ? stack.m_41783_().m_128461_("RecordedBiome") : "";
        if (biomeLoc.isEmpty()) return;

        // Text that ResourceLocation.parse rejects makes it throw, which ends the method before
        // any conversion or effects.
        ResourceKey<Biome> targetBiome = ResourceKey.m_135785_(
                Registries.f_256952_,
                ResourceLocation.parse(biomeLoc)
        );

        BlockPos playerPos = player.m_20183_();
        // The conversion receives radius * 2 = 16, while the particle layout uses 8 itself.
        int radius = 8;
        BiomeConversionHelper.convertBiomeArea(serverLevel, playerPos, targetBiome, radius * 2);

        spawnDrinkConversionParticles(serverLevel, playerPos, radius);

        serverLevel.m_6263_(null, playerPos.m_123341_(), playerPos.m_123342_(), playerPos.m_123343_(),
                ModSounds.WILD_PREPARE_SPELL.get(), SoundSource.PLAYERS, 1.5F, 0.8F);
        serverLevel.m_6263_(null, playerPos.m_123341_(), playerPos.m_123342_(), playerPos.m_123343_(),
                SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 1.5F);

        // The translation key comes from the biome id with ':' turned into '.', so
        // minecraft:plains becomes biome.minecraft.plains.
        Component biomeName = Component.m_237115_("biome." + targetBiome.m_135782_().toString().replace(":", "."));
        for (ServerPlayer nearby : serverLevel.m_6907_()) {
            // Squared distance is compared with 64 * 64 = 4096, so every player in this level
            // within 64 blocks of the drinker's block position is messaged, the drinker included.
            if (nearby.m_20275_(playerPos.m_123341_(), playerPos.m_123342_(), playerPos.m_123343_()) < 64 * 64) {
                PacketWildBiomeMessage.sendToPlayer(nearby, "message.goeticlegacy.wild_biome.thrown_converted", 120, biomeName);
            }
        }
    }

    /**
     * Splits 0x88cc88 into 0..1 channels: r = 136/255 ≈ 0.53, g = 204/255 = 0.8, b ≈ 0.53. These
     * values tint the shockwave and the vertical circles.
     */
    private static void spawnDrinkConversionParticles(ServerLevel level, BlockPos center, int radius) {
        int color = 0x88cc88;
        float r = ((color & 0xFF0000) >> 16) / 255.0f;
        float g = ((color & 0x00FF00) >> 8) / 255.0f;
        float b = (color & 0x0000FF) / 255.0f;

        level.m_8767_(new ShockwaveParticleOption(r, g, b, radius * 2.0f, radius * 0.5f,  0, 20, true),
                center.m_123341_() + 0.5, center.m_123342_() + 0.5, center.m_123343_() + 0.5,
                1, 0, 0, 0, 0);

        for (int i = 0; i < 20; i++) {
            // The offset is (random value - 0.5) * 16, so a value in [0, 1) lands within 8 blocks
            // either side of the centre on x and z.
            double px = center.m_123341_() + 0.5 + (level.f_46441_.m_188500_() - 0.5) * radius * 2;
            double pz = center.m_123343_() + 0.5 + (level.f_46441_.m_188500_() - 0.5) * radius * 2;
            level.m_8767_(ParticleTypes.f_123748_, px,
                    center.m_123342_() + 0.5 + level.f_46441_.m_188500_() * 2, pz, 1, 0, 0.1, 0, 0.5);
        }

        for (int i = 0; i < 16; i++) {
            // Steps of PI / 8 are 22.5 degrees, so the 16 smoke puffs close a full circle 8 blocks
            // out.
            double angle = i * Math.PI / 8;
            double px = center.m_123341_() + 0.5 + Math.cos(angle) * radius;
            double pz = center.m_123343_() + 0.5 + Math.sin(angle) * radius;
            level.m_8767_(new MagicSmokeParticleOption(0x88cc88, 0x2d6a2d, 40, 0.4f, -0.02f),
                    px, center.m_123342_() + 0.2, pz, 1, 0, 0, 0, 0);
        }

        for (int i = 0; i < 4; i++) {
            // Steps of PI / 2 put the four circles at the four compass points, 0.6 * 8 = 4.8
            // blocks from the centre.
            double angle = i * Math.PI / 2;
            double ox = Math.cos(angle) * radius * 0.6;
            double oz = Math.sin(angle) * radius * 0.6;
            level.m_8767_(new VerticalCircleExplodeParticleOption(r, g, b, 3.0f, 20),
                    center.m_123341_() + 0.5 + ox, center.m_123342_() + 0.5, center.m_123343_() + 0.5 + oz,
                    1, 0, 0, 0, 0);
        }
    }
}
