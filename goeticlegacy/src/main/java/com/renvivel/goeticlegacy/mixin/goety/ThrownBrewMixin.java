/*
 * Turns a thrown transmutation brew into an area biome conversion on the server when it hits. At
 * the head of onHit it reads the biome id stored in the brew's item tag and converts the area
 * around the hit position through BiomeConversionHelper. It then spawns particles, plays two
 * sounds and messages the players within 64 blocks. It never cancels, so ThrownBrew's own onHit
 * still runs afterwards.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.entities.projectiles.ThrownBrew;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 投掷的转化酿造物击中时触发biome转化
 */
@Mixin(ThrownBrew.class)
public class ThrownBrewMixin {

    @Inject(method = "onHit", at = @At("HEAD"))
    private void goeticlegacy$onHit(HitResult pResult, CallbackInfo ci) {
        ThrownBrew self = (ThrownBrew) (Object) this;

        // Returns early when the level's flag is set. The next check also binds serverLevel for
        // all later calls.
        if (self.m_9236_().f_46443_) return;
        if (!(self.m_9236_() instanceof ServerLevel serverLevel)) return;

        ItemStack itemstack = self.m_7846_();

        // 只处理有效的转化酿造物
        if (!WildBiomeStaff.isValidTransmutationBrew(itemstack)) return;

        // 获取记录的biome
        String biomeLoc = itemstack.m_41783_() != null
                ? itemstack.m_41783_().m_128461_("RecordedBiome") : "";
        // A missing tag gives an empty string here, and an empty id stops processing. A malformed
        // non-empty id makes ResourceLocation.parse throw.
        if (biomeLoc.isEmpty()) return;

        ResourceKey<Biome> targetBiome = ResourceKey.m_135785_(
                Registries.f_256952_, ResourceLocation.parse(biomeLoc));
        // The hit location becomes the block position that centres every effect. With radius 8,
        // convertBiomeArea receives 16 while the particles use 8.
        BlockPos hitPos = BlockPos.m_274446_(pResult.m_82450_());

        // 转换范围
        int radius = 8;

        // 执行biome转换
        BiomeConversionHelper.convertBiomeArea(serverLevel, hitPos, targetBiome, radius * 2);

        // 生成粒子特效
        spawnThrownConversionParticles(serverLevel, hitPos, radius);

        // 播放施法音效
        serverLevel.m_6263_(null, hitPos.m_123341_(), hitPos.m_123342_(), hitPos.m_123343_(),
                ModSounds.WILD_PREPARE_SPELL.get(), SoundSource.PLAYERS, 1.5f, 0.8f);
        // Second sound layered on the Goety spell sound, at volume 1.0 and a higher pitch of 1.5.
        serverLevel.m_6263_(null, hitPos.m_123341_(), hitPos.m_123342_(), hitPos.m_123343_(),
                SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0f, 1.5f);

        // 通知附近玩家
        Component biomeName = Component.m_237115_(
                "biome." + targetBiome.m_135782_().toString().replace(":", "."));
        // The biomeName key is the id with ':' replaced by '.', so minecraft:plains yields
        // biome.minecraft.plains. Only this level's players are checked.
        for (ServerPlayer player : serverLevel.m_6907_()) {
            // 64 * 64 = 4096 compares against a squared distance, selecting players strictly
            // within 64 blocks of the hit block.
            if (player.m_20275_(hitPos.m_123341_(), hitPos.m_123342_(), hitPos.m_123343_()) < 64 * 64) {
                PacketWildBiomeMessage.sendToPlayer(player,
                        "message.goeticlegacy.wild_biome.thrown_converted",
                        120, biomeName);
            }
        }
    }

    /**
     * Draws the conversion effects around center: one shockwave, 20 scattered particles, a
     * 16-point smoke ring and four vertical circle bursts, each sent with a count of 1.
     */
    private static void spawnThrownConversionParticles(ServerLevel level, BlockPos center, int radius) {
        int color = 0x88CC88;
        // Splits 0x88CC88 into channels: r = 136/255 ≈ 0.53, g = 204/255 = 0.8, b = 136/255 ≈
        // 0.53.
        float r = ((color & 0xFF0000) >> 16) / 255.0f;
        float g = ((color & 0xFF00) >> 8) / 255.0f;
        float b = (color & 0xFF) / 255.0f;

        // 冲击波
        level.m_8767_(
                new ShockwaveParticleOption(r, g, b, radius * 2f, radius * 0.5f, 0, 20, true),
                center.m_123341_() + 0.5, center.m_123342_() + 0.5, center.m_123343_() + 0.5,
                1, 0, 0, 0, 0);

        // 范围内随机散布粒子
        for (int i = 0; i < 20; i++) {
            // With a draw in [0, 1), (draw − 0.5) * radius * 2 gives an offset within ±8 blocks of
            // the centre. The height adds up to 2 blocks above it.
            double px = center.m_123341_() + 0.5 + (level.f_46441_.m_188500_() - 0.5) * radius * 2;
            double pz = center.m_123343_() + 0.5 + (level.f_46441_.m_188500_() - 0.5) * radius * 2;
            level.m_8767_(ParticleTypes.f_123748_,
                    px, center.m_123342_() + 0.5 + level.f_46441_.m_188500_() * 2, pz,
                    1, 0, 0.1, 0, 0.5);
        }

        // 魔法烟雾环
        for (int i = 0; i < 16; i++) {
            // A step of π/8 spaces the 16 puffs 22.5 degrees apart on a full circle of radius 8.
            double angle = i * Math.PI / 8;
            double px = center.m_123341_() + 0.5 + Math.cos(angle) * radius;
            double pz = center.m_123343_() + 0.5 + Math.sin(angle) * radius;
            level.m_8767_(
                    new MagicSmokeParticleOption(0x88CC88, 0x2D6A2D, 40, 0.4f, -0.02f),
                    px, center.m_123342_() + 0.2, pz,
                    1, 0, 0, 0, 0);
        }

        // 四个方向的垂直圆环爆炸
        for (int i = 0; i < 4; i++) {
            // Quarter turns place the four bursts at 0, 90, 180 and 270 degrees, 0.6 * 8 = 4.8
            // blocks from the centre.
            double angle = i * Math.PI / 2;
            double ox = Math.cos(angle) * radius * 0.6;
            double oz = Math.sin(angle) * radius * 0.6;
            level.m_8767_(
                    new VerticalCircleExplodeParticleOption(r, g, b, 3.0f, 20),
                    center.m_123341_() + 0.5 + ox, center.m_123342_() + 0.5,
                    center.m_123343_() + 0.5 + oz,
                    1, 0, 0, 0, 0);
        }
    }
}
