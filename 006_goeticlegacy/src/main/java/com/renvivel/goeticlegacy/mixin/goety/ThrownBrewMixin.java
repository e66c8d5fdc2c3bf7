/*
 * Converts the area around a thrown Goety brew's hit point into a recorded biome, running on the
 * server before the brew's own hit logic. The injected handler does this only for a valid
 * transmutation brew whose stack carries a RecordedBiome id. It passes the hit position and target
 * biome to BiomeConversionHelper, then plays particles and two sounds at that spot and messages
 * nearby players. The static particle helper only draws effects and keeps no state.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.client.particles.ShockwaveParticleOption;
import com.Polarice3.Goety.client.particles.VerticalCircleExplodeParticleOption;
import com.Polarice3.Goety.common.entities.projectiles.ThrownBrew;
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
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ThrownBrew.class)
public class ThrownBrewMixin {

    /**
     * Injected at HEAD, so the conversion happens before ThrownBrew's own onHit body; nothing here
     * cancels, so the original body still runs afterwards.
     */
    @Inject(method = "onHit", at = @At("HEAD"))
    private void goeticlegacy$onHit(HitResult hitResult, CallbackInfo ci) {
        ThrownBrew self = (ThrownBrew) (Object) this;
        if (self.m_9236_().f_46443_) return;
        // Returns early unless the level is a ServerLevel, which the conversion, particle and
        // player lookups below all need.
        if (!(self.m_9236_() instanceof ServerLevel serverLevel)) return;

        ItemStack itemstack = self.m_7846_();
        if (!WildBiomeStaff.isValidTransmutationBrew(itemstack)) return;
        // A stack with no tag yields an empty string, and an empty RecordedBiome ends the hit with
        // no effect.
        String biomeLoc = itemstack.m_41783_() != null ? itemstack.m_41783_().m_128461_("RecordedBiome") : "";
        if (biomeLoc.isEmpty()) return;
        ResourceKey<Biome> targetBiome = ResourceKey.m_135785_(Registries.f_256952_, ResourceLocation.parse(biomeLoc));
        BlockPos hitPos = BlockPos.m_274446_(hitResult.m_82450_());
        // The conversion call receives radius * 2 = 16, while the particle effects use the radius
        // of 8 itself.
        int radius = 8;

        BiomeConversionHelper.convertBiomeArea(serverLevel, hitPos, targetBiome, radius * 2);
        spawnThrownConversionParticles(serverLevel, hitPos, radius);
        serverLevel.m_6263_(null, hitPos.m_123341_(), hitPos.m_123342_(), hitPos.m_123343_(),
                (SoundEvent) ModSounds.WILD_PREPARE_SPELL.get(), SoundSource.PLAYERS, 1.5f, 0.8f);
        serverLevel.m_6263_(null, hitPos.m_123341_(), hitPos.m_123342_(), hitPos.m_123343_(),
                SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0f, 1.5f);

        // Builds a translation key from the biome id, so minecraft:plains becomes
        // biome.minecraft.plains.
        Component biomeName = Component.m_237115_(
                "biome." + targetBiome.m_135782_().toString().replace(":", "."));
        for (ServerPlayer player : serverLevel.m_6907_()) {
            // The threshold 64.0 * 64.0 = 4096 reads as a squared distance, so only players within
            // 64 blocks of the hit get the message.
            if (player.m_20275_(hitPos.m_123341_(), hitPos.m_123342_(), hitPos.m_123343_()) < 64.0 * 64.0) {
                PacketWildBiomeMessage.sendToPlayer(player,
                        "message.goeticlegacy.wild_biome.thrown_converted", 120, biomeName);
            }
        }
    }

    private static void spawnThrownConversionParticles(ServerLevel level, BlockPos center, int radius) {
        int color = 0x88CC88;
        // Splits 0x88CC88 into 0 to 1 channels: 0x88 = 136 gives r and b of about 0.533, and 0xCC
        // = 204 gives g = 0.8.
        float r = ((color & 0xFF0000) >> 16) / 255f;
        float g = ((color & 0xFF00) >> 8) / 255f;
        float b = (color & 0xFF) / 255f;

        // 冲击波扩散
        level.m_8767_(new ShockwaveParticleOption(r, g, b, radius * 2f, radius * 0.5f, 0, 20, true),
                center.m_123341_() + 0.5, center.m_123342_() + 0.5, center.m_123343_() + 0.5, 1, 0, 0, 0, 0);

        // 从中心向外的孢子爆发
        for (int i = 0; i < 20; i++) {
            // A random value v becomes the offset (v - 0.5) * radius * 2, so v in [0, 1) spreads
            // spores up to 8 blocks either way for radius 8.
            double px = center.m_123341_() + 0.5 + (level.f_46441_.m_188500_() - 0.5) * radius * 2.0;
            double pz = center.m_123343_() + 0.5 + (level.f_46441_.m_188500_() - 0.5) * radius * 2.0;
            level.m_8767_(ParticleTypes.f_123748_,
                    px, center.m_123342_() + 0.5 + level.f_46441_.m_188500_() * 2.0, pz, 1, 0, 0.1, 0, 0.5);
        }

        // 地面烟雾环
        for (int i = 0; i < 16; i++) {
            // Sixteen steps of PI / 8 cover a full circle, one smoke puff every 22.5 degrees at
            // distance radius from the centre.
            double angle = i * Math.PI / 8.0;
            double px = center.m_123341_() + 0.5 + Math.cos(angle) * radius;
            double pz = center.m_123343_() + 0.5 + Math.sin(angle) * radius;
            level.m_8767_(GoetyParticleHelper.createMagicSmoke(0x88CC88, 0x2D6A2D, 40, 0.4f, -0.02f),
                    px, center.m_123342_() + 0.2, pz, 1, 0, 0, 0, 0);
        }

        // 垂直光圈
        for (int i = 0; i < 4; i++) {
            double angle = i * Math.PI / 2.0;
            // Four circles 90 degrees apart, each pushed radius * 0.6 = 4.8 blocks out from the
            // centre.
            double ox = Math.cos(angle) * radius * 0.6;
            double oz = Math.sin(angle) * radius * 0.6;
            level.m_8767_(
                    new VerticalCircleExplodeParticleOption(r, g, b, 3f, 20),
                    center.m_123341_() + 0.5 + ox, center.m_123342_() + 0.5, center.m_123343_() + 0.5 + oz,
                    1, 0, 0, 0, 0);
        }
    }

}
