/*
 * Drives a player-owned Earth Spirit each server tick and saves its settings. tick first checks
 * the owner: an offline owner makes the spirit wander, a dead or spectating owner dismisses it,
 * and touching the owner consumes the spirit to heal them. Otherwise it defers to statue
 * following, then keeps or searches for the nearest eligible servant and follows it. On contact it
 * grants a focus buff to every eligible servant around the contact point. belongsTo and eligible
 * decide which entities count, and save and load carry the owner, level and arcane flag through
 * NBT.
 */
package com.renvivel.goeticlegacy.common.entity.earthspirit;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.utils.CuriosFinder;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.item.curios.SageAccessoryRules;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyStatusService;
import com.renvivel.goeticlegacy.registries.ModEffects;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * State of an Earth Spirit summoned by a player: on contact it heals its owner, otherwise it seeks the
 * owner's servants and grants them a focus buff.
 */
public final class PlayerCrystalSpirit {
    public static final int PHASE = -2;
    /**
     * 900 ticks; load rejects a saved remaining-tick count above this.
     */
    public static final int LIFETIME = 20 * 45;
    /**
     * 1800 ticks, passed as the focus buff duration.
     */
    public static final int BUFF_TICKS = 20 * 90;
    /**
     * Radius of the resonance sphere around the contact point; it is compared squared (16) against
     * entity centres.
     */
    public static final double RESONANCE_RADIUS = 4.0;

    public static final double SEARCH_RADIUS = 24.0;
    public static final String SAVE_KEY = "PlayerCrystalSpirit";

    final UUID owner;
    final int buffLevel;
    final boolean arcane;
    /**
     * UUID of the servant being pursued; it is cleared after each resonance, while a statue is
     * followed, and when a search finds nothing.
     */
    @Nullable private UUID target;
    private long nextSearch;

    public PlayerCrystalSpirit(UUID owner, int buffLevel, boolean arcane) {
        this.owner = Objects.requireNonNull(owner);
        // Clamped to 1..10, so 0 becomes 1 and 15 becomes 10; load enforces the same range.
        this.buffLevel = Mth.m_14045_(buffLevel, 1, 10);
        this.arcane = arcane;
    }

    public static boolean belongsTo(LivingEntity entity, Player player) {
        // Excludes the player, other Earth Spirits, sages, entities in another level and dead or
        // spectating entities.
        if (entity == player || entity instanceof EarthSpiritEntity || entity instanceof SageEntity
                || entity.m_9236_() != player.m_9236_() || !entity.m_6084_() || entity.m_5833_()) return false;
        // An IOwned entity is judged only by its owner id and never falls back to the
        // OwnableEntity check.
        if (entity instanceof IOwned owned) return player.m_20148_().equals(owned.getOwnerId());
        return entity instanceof OwnableEntity ownable && player.m_20148_().equals(ownable.m_21805_());
    }

    /**
     * Owned servants that already have crystallization or arcanization are skipped.
     */
    public static boolean eligible(LivingEntity entity, Player owner) {
        return belongsTo(entity, owner)
                && !entity.m_21023_(ModEffects.CRYSTALLIZATION.get())
                && !entity.m_21023_(ModEffects.ARCANIZATION.get());
    }

    public static boolean protectedBySet(@Nullable LivingEntity player) {
        // && binds tighter than ||, so the player needs the geo set, or the laurel and robe
        // together; null gives false.
        return player != null && (CuriosFinder.hasGeoSet(player)
                || SageAccessoryRules.hasLaurel(player) && SageAccessoryRules.hasRobe(player));
    }

    void tick(EarthSpiritEntity spirit, ServerLevel level) {
        Player player = level.m_46003_(owner);
        if (player == null) {
            spirit.playerWander();
            return;
        }
        if (!player.m_6084_() || player.m_5833_()) {
            spirit.dismiss();
            return;
        }

        // Inflating by 0.05 lets a near touch count as contact with the owner.
        AABB consumptionBounds = spirit.m_20191_().m_82400_(0.05);
        if (consumptionBounds.m_82381_(player.m_20191_())) {
            spirit.consumeForPlayer(player, "PlayerAbsorption", player.m_20191_().m_82399_(), () -> {
                // Heals 20% of max health, then removes up to three harmful effects picked at
                // random; the ArrayList copy is needed because toList() is unmodifiable and each
                // pick is removed so none repeats.
                player.m_5634_(player.m_21233_() * 0.2F);
                ArrayList<MobEffect> harmful = new ArrayList<>(player.m_21220_().stream()
                        .filter(instance -> instance.m_19544_().m_19483_() == MobEffectCategory.HARMFUL)
                        .map(instance -> instance.m_19544_())
                        .toList());
                for (int remove = 0; remove < 3 && !harmful.isEmpty(); remove++) {
                    player.m_21195_(harmful.remove(level.f_46441_.m_188503_(harmful.size())));
                }
                return true;
            });
            return;
        }

        long now = level.m_46467_();
        // While a statue is being followed, the servant target is dropped so a fresh choice is
        // made afterwards.
        if (spirit.followStatue(level, now)) {
            target = null;
            return;
        }
        // Reuses the stored target only if it still exists, is still eligible and is within 24
        // blocks; otherwise chosen is null.
        LivingEntity chosen = target != null
                && level.m_8791_(target) instanceof LivingEntity living
                && eligible(living, player)
                && living.m_20280_(spirit) <= 24.0 * 24.0 ? living : null;
        if (chosen == null && now >= nextSearch) {
            // Adds 10 plus the spirit UUID hash mod 10, so a spirit searches every 10 to 19 ticks;
            // a hash mod of 7 gives now + 17.
            nextSearch = now + 10L + Math.floorMod(spirit.m_20148_().hashCode(), 10);
            // Picks the eligible entity nearest the spirit by squared distance.
            chosen = level.m_6443_(
                    LivingEntity.class,
                    spirit.m_20191_().m_82400_(SEARCH_RADIUS),
                    candidate -> eligible(candidate, player) && candidate.m_20280_(spirit) <= SEARCH_RADIUS * SEARCH_RADIUS).stream()
                    .min(Comparator.comparingDouble(spirit::m_20280_))
                    .orElse(null);
            target = chosen == null ? null : chosen.m_20148_();
        }
        if (chosen == null) {
            spirit.playerWander();
            return;
        }
        if (!spirit.playerInContact(chosen)) {
            spirit.playerFollow(chosen);
            return;
        }

        var box = chosen.m_20191_();
        Vec3 origin = spirit.m_20191_().m_82399_();
        // Contact is the point of the servant's box nearest the spirit's centre, clamped per axis;
        // a centre x of 5.0 against a box spanning 3..4 gives x 4.
        Vec3 contact = new Vec3(
                Mth.m_14008_(origin.f_82479_, box.f_82288_, box.f_82291_),
                Mth.m_14008_(origin.f_82480_, box.f_82289_, box.f_82292_),
                Mth.m_14008_(origin.f_82481_, box.f_82290_, box.f_82293_));
        // The callback reports success only when at least one entity received the buff.
        spirit.consumeForPlayer(chosen, "Resonance", contact, () -> {
            int applied = 0;
            for (LivingEntity entity : level.m_6443_(
                    LivingEntity.class,
                    new AABB(contact, contact).m_82400_(RESONANCE_RADIUS),
                    candidate -> eligible(candidate, player) && candidate.m_20191_().m_82399_().m_82557_(contact) <= RESONANCE_RADIUS * RESONANCE_RADIUS)) {
                // Passes 2 for arcane spirits and 1 otherwise, with the clamped level and
                // BUFF_TICKS; particles appear only where the grant returns true.
                if (eligible(entity, player)
                        && GeomancyStatusService.grantFocusBuff(entity, arcane ? 2 : 1, buffLevel, BUFF_TICKS)) {
                    applied++;
                    level.m_8767_(
                            ParticleTypes.f_123809_,
                            entity.m_20185_(),
                            entity.m_20186_() + entity.m_20206_() * 0.5,
                            entity.m_20189_(),
                            12,
                            entity.m_20205_() * 0.5,
                            entity.m_20206_() * 0.4,
                            entity.m_20205_() * 0.5,
                            0.05);
                }
            }
            return applied > 0;
        });
        // Cleared after every resonance attempt, so the next search starts fresh.
        target = null;
    }

    /**
     * remaining and state come from the caller; Version 1 is the only version load accepts.
     */
    CompoundTag save(int remaining, EarthSpiritLifecycle.State state) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Version", 1);
        tag.m_128362_("Owner", owner);
        tag.m_128405_("Level", buffLevel);
        tag.m_128379_("Arcane", arcane);
        tag.m_128405_("LifeTicks", remaining);
        tag.m_128405_("Lifecycle", state.id());
        return tag;
    }

    /**
     * Returns null unless every field has the expected NBT type and range; LifeTicks and Lifecycle
     * are checked but not read into the object.
     */
    @Nullable
    static PlayerCrystalSpirit load(CompoundTag tag) {
        // NBT type ids: 3 = int, 1 = byte
        if (tag.m_128451_("Version") != 1
                || !tag.m_128403_("Owner")
                || !tag.m_128425_("Level", 3)
                || tag.m_128451_("Level") < 1
                || tag.m_128451_("Level") > 10
                || !tag.m_128425_("Arcane", 1)
                || !tag.m_128425_("LifeTicks", 3)
                || tag.m_128451_("LifeTicks") < 0
                || tag.m_128451_("LifeTicks") > LIFETIME
                || !tag.m_128425_("Lifecycle", 3)) return null;
        return new PlayerCrystalSpirit(tag.m_128342_("Owner"), tag.m_128451_("Level"), tag.m_128471_("Arcane"));
    }
}
