/*
 * Builds owner-bound statues and cavalry for a player on the server. Every statue overload funnels
 * into the full one, which has prepareStatue create, place, finalize, time and buff the entity,
 * then adds it to the level only if its box is free. Callers that add the entity themselves can
 * call prepareStatue directly. ground finds a landing spot by testing a probe mob's box there, and
 * summonVisuals plays the particles and sound. buffLevel turns spell potency into the level that
 * applyPlayerBuff and the cavalry spawn take.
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
import com.renvivel.goeticlegacy.common.entity.sage.GroundPortalSummonPlanner;
import com.renvivel.goeticlegacy.common.item.curios.SageAccessoryRules;
import com.renvivel.goeticlegacy.common.particle.ServerParticles;

import java.util.Optional;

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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Server-side summoning helpers for player-owned statues and cavalry. */
public final class StatueFocusSummoner {

    /**
     * Upper bound in ticks for the default statue lifetime, and also the length of the weakness
     * from weakenLevelZero; at 20 ticks a second this is ten minutes.
     */
    public static final int PLAYER_SERVANT_LIFETIME = 12000;

    private StatueFocusSummoner() {
    }

    public static Optional<StatueEntity> statue(ServerLevel level, Player owner,
            EntityType<? extends StatueEntity> type, Vec3 pos, float yaw) {
        // A lifetime of -1 selects the default-lifetime branch in prepareStatue, where the
        // permanent flag is never read.
        return statue(level, owner, type, pos, yaw, -1, false, 0);
    }

    public static Optional<StatueEntity> statue(ServerLevel level, Player owner,
            EntityType<? extends StatueEntity> type, Vec3 pos, float yaw, int buffLevel) {
        return statue(level, owner, type, pos, yaw, -1, false, buffLevel);
    }

    public static Optional<StatueEntity> statue(ServerLevel level, Player owner,
            EntityType<? extends StatueEntity> type, Vec3 pos, float yaw, int lifetime, boolean permanent) {
        return statue(level, owner, type, pos, yaw, lifetime, permanent, 0);
    }

    public static Optional<StatueEntity> statue(ServerLevel level, Player owner,
            EntityType<? extends StatueEntity> type, Vec3 pos, float yaw, int lifetime, boolean permanent,
            int buffLevel) {
        // Rejects 0 and anything below -1 before an entity is created; -1 means default, and
        // positive values are explicit tick counts.
        if (lifetime == 0 || lifetime < -1) return Optional.empty();
        StatueEntity statue = prepareStatue(level, owner, type, pos, yaw, lifetime, permanent, buffLevel);
        if (statue == null) return Optional.empty();
        // If the box collides or the level refuses the entity, the prepared statue is discarded
        // and empty is returned.
        if (!level.m_45756_(statue, statue.m_20191_()) || !level.m_7967_(statue)) {
            statue.m_146870_();
            return Optional.empty();
        }
        return Optional.of(statue);
    }

    /** Create, configure, and buff the statue without adding it to the world. */
    public static StatueEntity prepareStatue(ServerLevel level, Player owner, EntityType<? extends StatueEntity> type,
            Vec3 pos, float yaw, int lifetime, boolean permanent) {
        return prepareStatue(level, owner, type, pos, yaw, lifetime, permanent, 0);
    }

    public static StatueEntity prepareStatue(ServerLevel level, Player owner, EntityType<? extends StatueEntity> type,
            Vec3 pos, float yaw, int lifetime, boolean permanent, int buffLevel) {
        // Same lifetime rule as statue, reported as null instead of empty.
        if (lifetime == 0 || lifetime < -1) return null;
        StatueEntity statue = type.m_20615_(level);
        if (statue == null) return null;
        // Binds the statue to the owner through the OWNER_BOUND profile before it is positioned or
        // finalized.
        statue.configureSpawnProfile(StatueSpawnProfile.OWNER_BOUND, owner);
        statue.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, yaw, 0.0F);
        // Finalizes the spawn as a summoned mob, using the difficulty at the statue's block with
        // no extra spawn data or tag.
        statue.m_6518_(level, level.m_6436_(statue.m_20183_()), MobSpawnType.MOB_SUMMONED, null, null);
        // An owner wearing the sage robe gets a phase-two statue.
        if (StatueSummonRules.hasSageRobe(owner)) statue.upgradePhaseTwo(false);
        if (lifetime < 0) {
            // The default lifetime is Goety's summon lifespan clamped to 1..12000 and then passed
            // as the base value to the accessory rules; e.g. 24000 becomes 12000, and 0 becomes 1.
            int vanilla = Math.max(1, Math.min(PLAYER_SERVANT_LIFETIME, MobUtil.getSummonLifespan(level)));
            SageAccessoryRules.applySummonLifetime(statue, owner, vanilla);
        } else if (permanent) {
            // A permanent statue has no lifespan and is marked persistent, so it neither times out
            // nor despawns.
            statue.setHasLifespan(false);
            statue.setLifespan(0);
            statue.m_21530_();
        } else {
            statue.setLimitedLife(lifetime);
        }
        // Buff, yaw lock and the AWAKENING state come last; the returned statue is still not in
        // the world.
        applyPlayerBuff(statue, owner, buffLevel);
        statue.lockSummonYaw(yaw);
        statue.setState(StatueEntityState.AWAKENING);
        return statue;
    }

    /** Returns a solid, empty, border-safe destination near the candidate position, or empty. */
    public static Optional<Vec3> ground(ServerLevel level, Vec3 aim, Mob probe) {
        // Null inputs give empty; the planner is given aim x, z, y in that order and 3.0.
        if (level == null || aim == null || probe == null) return Optional.empty();
        Vec3 base = GroundPortalSummonPlanner.groundNear(level, aim.f_82479_, aim.f_82481_, aim.f_82480_, 3.0D);
        if (base == null) return Optional.empty();
        // The probe is lifted 0.01 above the ground so its box does not touch the floor block; the
        // probe keeps this new position after the call.
        probe.m_6034_(base.f_82479_, base.f_82480_ + 0.01D, base.f_82481_);
        AABB box = probe.m_20191_();
        // Rejects the spot if the box leaves the world border, holds liquid, collides, or overlaps
        // any living non-spectator within a 0.15 padding.
        if (!level.m_6857_().m_61935_(box)
                || level.m_46855_(box)
                || !level.m_45756_(probe, box)
                || !level.m_6443_(LivingEntity.class, box.m_82400_(0.15D),
                living -> living.m_6084_() && !living.m_5833_()).isEmpty()) return Optional.empty();
        // The returned point is exactly where the probe was tested.
        return Optional.of(new Vec3(base.f_82479_, base.f_82480_ + 0.01D, base.f_82481_));
    }

    public static void summonVisuals(ServerLevel level, LivingEntity caster,
            Entity summoned) {
        // Cavalry riding a vehicle emits particles from the vehicle instead.
        Entity particleSource = summoned instanceof SageCavalryEntity
                && summoned.m_20202_() != null ? summoned.m_20202_() : summoned;
        ServerParticles.summonUndeadParticles(level, particleSource, 1.0F, 0.7921569F, 0.0F, 0xFFCA00, 0xFFFF00);
        // The sound plays only when a caster is given, at the caster's block, under the hostile
        // category.
        if (caster != null) {
            level.m_5594_(null, caster.m_20183_(), ModSounds.SUMMON_SPELL.get(),
                    SoundSource.HOSTILE, 1.0F, 1.0F);
        }
    }

    /** Applies a long weakness effect and halves the statue's health. */
    public static void weakenLevelZero(StatueEntity statue) {
        if (statue == null) return;
        statue.m_7292_(new MobEffectInstance(MobEffects.f_19613_,
                PLAYER_SERVANT_LIFETIME, 0, false, false));
        // Health becomes half of max but at least 1; e.g. max 80 gives 40, max 1 gives 1.
        statue.m_21153_(Math.max(1.0F, statue.m_21233_() * 0.5F));
    }

    /** Spell potency plus enchanted-focus potency, capped to 10. */
    public static int buffLevel(LivingEntity caster, SpellStat stats) {
        // Null stats count as potency 0; the focus potency is added only for an enchanted focus.
        // E.g. potency 3 plus 2 gives 5, 12 is capped to 10, and a negative sum gives 0.
        int level = stats == null ? 0 : stats.getPotency();
        if (caster != null && WandUtil.enchantedFocus(caster)) {
            level += WandUtil.getPotencyLevel(caster);
        }
        return Math.max(0, Math.min(10, level));
    }

    /** Grant Goety's Buff effect. Buff I is amplifier 0, so level N gives amplifier N - 1. */
    public static void applyPlayerBuff(StatueEntity statue, Player owner, int buffLevel) {
        if (statue == null || owner == null) return;
        // Clamps to 0..10 and skips level 0; e.g. level 3 gives amplifier 2, which is Buff III,
        // lasting indefinitely.
        int amplifier = Math.max(0, Math.min(10, buffLevel));
        if (amplifier <= 0) return;
        statue.m_7292_(new MobEffectInstance(GoetyEffects.BUFF.get(),
                EffectsUtil.infiniteEffect(), amplifier - 1, false, false));
    }

    public static Optional<SageCavalryEntity> cavalry(ServerLevel level, Player owner, Vec3 pos) {
        return cavalry(level, owner, pos, 0);
    }

    public static Optional<SageCavalryEntity> cavalry(ServerLevel level, Player owner, Vec3 pos, int buffLevel) {
        // The robe picks the cavalry tier, as it picks the statue phase in prepareStatue.
        CavalryTier tier = StatueSummonRules.hasSageRobe(owner)
                ? CavalryTier.PHASE_TWO
                : CavalryTier.PHASE_ONE;
        // The cavalry faces the owner's current yaw.
        return SageCavalryService.spawnForPlayer(level, owner, pos, owner.m_146908_(), tier, 1800, buffLevel);
    }
}
