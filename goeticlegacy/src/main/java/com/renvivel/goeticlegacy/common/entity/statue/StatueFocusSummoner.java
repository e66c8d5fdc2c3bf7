/*
 * Builds owner-bound statue servants for a player and puts them into the level. prepareStatue
 * makes the entity and sets its owner, position, spawn setup, robe upgrade, lifetime, buff, locked
 * yaw and awakening state without adding it. The statue overloads and statueNear then add it,
 * discarding it whenever placement or spawning fails. Cavalry goes through SageCavalryService,
 * with a tier chosen by the owner's sage robe and an 1800 tick lifetime. The remaining helpers
 * compute a buff level, play summon effects and weaken a statue.
 */
package com.renvivel.goeticlegacy.common.entity.statue;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.init.ModSounds;
import com.Polarice3.Goety.utils.EffectsUtil;
import com.Polarice3.Goety.utils.MobUtil;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.common.entity.cavalry.CavalryTier;
import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryEntity;
import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryService;
import com.renvivel.goeticlegacy.common.item.curios.SageAccessoryRules;
import com.renvivel.goeticlegacy.common.particle.ServerParticles;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class StatueFocusSummoner {

    /**
     * Cap in ticks for a default-lifetime servant, and the length of the weakenLevelZero effect;
     * at 20 ticks per second this is ten minutes.
     */
    public static final int PLAYER_SERVANT_LIFETIME = 12000;

    private StatueFocusSummoner() {
    }

    /**
     * A lifetime of -1 selects the default lifetime path in prepareStatue.
     */
    public static Optional<StatueEntity> statue(ServerLevel level, Player owner,
                                                EntityType<? extends StatueEntity> type,
                                                Vec3 position, float yaw) {
        return statue(level, owner, type, position, yaw, -1, false, 0);
    }

    public static Optional<StatueEntity> statue(ServerLevel level, Player owner,
                                                EntityType<? extends StatueEntity> type,
                                                Vec3 position, float yaw, int buffLevel) {
        return statue(level, owner, type, position, yaw, -1, false, buffLevel);
    }

    public static Optional<StatueEntity> statue(ServerLevel level, Player owner,
                                                EntityType<? extends StatueEntity> type,
                                                Vec3 position, float yaw, int lifetime,
                                                boolean permanent) {
        return statue(level, owner, type, position, yaw, lifetime, permanent, 0);
    }

    /**
     * A lifetime of -1 means default, a positive value means a limited life, and 0 or anything
     * below -1 is rejected before any entity exists. The statue is added only if its box is free
     * of collisions; otherwise it is discarded and empty is returned.
     */
    public static Optional<StatueEntity> statue(ServerLevel level, Player owner,
                                                EntityType<? extends StatueEntity> type,
                                                Vec3 position, float yaw, int lifetime,
                                                boolean permanent, int buffLevel) {
        if (lifetime == 0 || lifetime < -1) {
            return Optional.empty();
        }
        StatueEntity statue = prepareStatue(level, owner, type, position, yaw, lifetime, permanent,
                buffLevel);
        if (statue == null) {
            return Optional.empty();
        }
        if (!level.m_45756_(statue, statue.m_20191_()) || !level.m_7967_(statue)) {
            statue.m_146870_();
            return Optional.empty();
        }
        return Optional.of(statue);
    }

    public static StatueEntity prepareStatue(ServerLevel level, Player owner,
                                             EntityType<? extends StatueEntity> type,
                                             Vec3 position, float yaw, int lifetime,
                                             boolean permanent) {
        return prepareStatue(level, owner, type, position, yaw, lifetime, permanent, 0);
    }

    /**
     * Returns the entity not yet in the level, or null for a rejected lifetime or a type that
     * produced no entity; the caller must add it or discard it.
     */
    public static StatueEntity prepareStatue(ServerLevel level, Player owner,
                                             EntityType<? extends StatueEntity> type,
                                             Vec3 position, float yaw, int lifetime,
                                             boolean permanent, int buffLevel) {
        if (lifetime == 0 || lifetime < -1) {
            return null;
        }
        StatueEntity statue = (StatueEntity) type.m_20615_(level);
        if (statue == null) {
            return null;
        }
        statue.configureSpawnProfile(StatueSpawnProfile.OWNER_BOUND, owner);
        statue.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, yaw, 0.0F);
        statue.m_6518_(level, level.m_6436_(statue.m_20183_()), MobSpawnType.MOB_SUMMONED, null, null);
        if (StatueSummonRules.hasSageRobe(owner)) {
            statue.upgradePhaseTwo(false);
        }
        // The default lifetime is the summon lifespan clamped to 1..12000, so 24000 becomes 12000
        // and 0 becomes 1, and it is handed to SageAccessoryRules. The permanent flag is ignored
        // on this path.
        if (lifetime < 0) {
            SageAccessoryRules.applySummonLifetime(statue, owner,
                    Math.max(1, Math.min(PLAYER_SERVANT_LIFETIME, MobUtil.getSummonLifespan(level))));
        } else if (permanent) {
            // A permanent statue drops its lifespan and is marked persistent.
            statue.setHasLifespan(false);
            statue.setLifespan(0);
            statue.m_21530_();
        } else {
            statue.setLimitedLife(lifetime);
        }
        applyPlayerBuff(statue, owner, buffLevel);
        statue.lockSummonYaw(yaw);
        statue.setState(StatueEntityState.AWAKENING);
        return statue;
    }

    public static Optional<Vec3> ground(ServerLevel level, Vec3 candidate, Mob probe) {
        return StatueFocusPlacement.ground(level, candidate, probe);
    }

    /**
     * Builds a default-lifetime statue facing the owner's yaw, then lets StatueFocusPlacement find
     * a spot from preferred toward the owner; the resulting position is read back from the statue
     * afterwards.
     */
    public static Optional<StatueEntity> statueNear(ServerLevel level, Player owner,
                                                    EntityType<? extends StatueEntity> type,
                                                    Vec3 preferred, int buffLevel) {
        StatueEntity statue = prepareStatue(level, owner, type, preferred, owner.m_146908_(), -1,
                false, buffLevel);
        if (statue == null) {
            return Optional.empty();
        }
        if (StatueFocusPlacement.find(level, preferred, owner.m_20182_(), statue).isEmpty()
                || !StatueFocusPlacement.clear(level, statue)) {
            statue.m_146870_();
            return Optional.empty();
        }
        // Position and UUID are captured before adding, so the check below can reject a statue
        // that adding moved, re-identified, disowned, killed, removed or left blocked. Such a
        // statue is discarded even after it was added.
        Vec3 landing = statue.m_20182_();
        UUID identity = statue.m_20148_();
        if (!level.m_7967_(statue) || statue.m_213877_() || !statue.m_6084_()
                || !landing.equals(statue.m_20182_()) || !identity.equals(statue.m_20148_())
                || !owner.m_20148_().equals(statue.getOwnerId())
                || !StatueFocusPlacement.clear(level, statue)) {
            statue.m_146870_();
            return Optional.empty();
        }
        return Optional.of(statue);
    }

    public static void summonVisuals(ServerLevel level, LivingEntity caster, Entity entity) {
        // A cavalry rider sitting on a vehicle shows the particles on that vehicle.
        Entity anchor = entity instanceof SageCavalryEntity && entity.m_20202_() != null
                ? entity.m_20202_()
                : entity;
        ServerParticles.summonUndeadParticles(level, anchor, 1.0F, 0.7921569F, 0.0F, 0xFFCA00, 0xFFFF00);
        // Without a caster the particles still play, but no sound does.
        if (caster != null) {
            level.m_5594_(null, caster.m_20183_(), ModSounds.SUMMON_SPELL.get(),
                    SoundSource.HOSTILE, 1.0F, 1.0F);
        }
    }

    /**
     * Ignores null. Otherwise it applies an effect at amplifier 0 for 12000 ticks with no ambient
     * flag or particles, and sets health to half of max with a floor of 1, so a max of 80 gives 40
     * and a max of 1.5 gives 1.
     */
    public static void weakenLevelZero(StatueEntity statue) {
        if (statue == null) {
            return;
        }
        statue.m_7292_(new MobEffectInstance(
                MobEffects.f_19613_, PLAYER_SERVANT_LIFETIME, 0, false, false
        ));
        statue.m_21153_(Math.max(1.0F, statue.m_21233_() * 0.5F));
    }

    /**
     * Adds the caster's wand potency to the spell potency only with an enchanted focus, then
     * clamps to 0..10; for example 3 + 2 gives 5, 12 gives 10 and a negative sum gives 0.
     */
    public static int buffLevel(LivingEntity caster, SpellStat stats) {
        int potency = stats == null ? 0 : stats.getPotency();
        if (caster != null && WandUtil.enchantedFocus(caster)) {
            potency += WandUtil.getPotencyLevel(caster);
        }
        return Math.max(0, Math.min(10, potency));
    }

    /**
     * Clamps to 0..10 and does nothing at 0 or with a null statue or owner. Level n becomes an
     * infinite BUFF effect at amplifier n - 1, so 3 gives amplifier 2.
     */
    public static void applyPlayerBuff(StatueEntity statue, Player owner, int buffLevel) {
        if (statue == null || owner == null) {
            return;
        }
        int level = Math.max(0, Math.min(10, buffLevel));
        if (level <= 0) {
            return;
        }
        statue.m_7292_(new MobEffectInstance(
                GoetyEffects.BUFF.get(), EffectsUtil.infiniteEffect(),
                level - 1, false, false
        ));
    }

    public static Optional<SageCavalryEntity> cavalryNear(ServerLevel level, Player owner,
                                                          Vec3 preferred, int buffLevel) {
        CavalryTier tier = StatueSummonRules.hasSageRobe(owner)
                ? CavalryTier.PHASE_TWO
                : CavalryTier.PHASE_ONE;
        // min(12000, 1800) is always 1800 ticks.
        return SageCavalryService.spawnNearForPlayer(
                level, owner, preferred, tier, Math.min(PLAYER_SERVANT_LIFETIME, 1800), buffLevel
        );
    }

    public static Optional<SageCavalryEntity> cavalry(ServerLevel level, Player owner, Vec3 position) {
        return cavalry(level, owner, position, 0);
    }

    public static Optional<SageCavalryEntity> cavalry(ServerLevel level, Player owner,
                                                      Vec3 position, int buffLevel) {
        CavalryTier tier = StatueSummonRules.hasSageRobe(owner)
                ? CavalryTier.PHASE_TWO
                : CavalryTier.PHASE_ONE;
        return SageCavalryService.spawnForPlayer(level, owner, position,
                owner.m_146908_(), tier, Math.min(PLAYER_SERVANT_LIFETIME, 1800), buffLevel);
    }
}
