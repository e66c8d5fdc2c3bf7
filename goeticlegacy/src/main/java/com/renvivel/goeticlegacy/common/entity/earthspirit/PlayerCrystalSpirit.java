/*
 * Manages a player-owned crystal spirit that buffs the owner's servants. Each server tick, `tick`
 * first handles the owner being absent or touching the spirit. It then gives way to statue
 * following, and otherwise picks a nearby eligible servant, flies to it and, on contact, spends
 * itself on a resonance buff around the contact point. The chosen servant's UUID and the next
 * search tick persist between ticks. `save`/`load` round-trip the owner, level and arcane flag,
 * plus the lifetime and lifecycle values the caller passes in.
 */
package com.renvivel.goeticlegacy.common.entity.earthspirit;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.utils.CuriosFinder;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.item.curios.SageAccessoryRules;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyStatusService;
import com.renvivel.goeticlegacy.registries.ModEffects;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class PlayerCrystalSpirit {
    public static final int PHASE = -2;
    /**
     * Upper bound that `load` accepts for saved LifeTicks; `initialLifetime` reads its value from
     * config instead.
     */
    public static final int LIFETIME = 900;
    public static final int BUFF_TICKS = 1_800;
    public static final double RESONANCE_RADIUS = 4.0;
    public static final double SEARCH_RADIUS = 24.0;
    public static final String SAVE_KEY = "PlayerCrystalSpirit";

    final UUID owner;
    final int buffLevel;
    final boolean arcane;
    /**
     * Cached target between ticks, so a valid target is reused without a new area scan.
     */
    @Nullable private UUID target;
    /**
     * Game tick before which no new target search runs while no cached target is usable.
     */
    private long nextSearch;

    public PlayerCrystalSpirit(UUID owner, int buffLevel, boolean arcane) {
        this.owner = Objects.requireNonNull(owner);
        // The bounds 1 and 10 match the Level range that `load` accepts.
        this.buffLevel = Mth.m_14045_(buffLevel, 1, 10);
        this.arcane = arcane;
    }

    public static int initialLifetime() {
        return Config.read(Config.FOCI.crystalSpiritLifetimeTicks);
    }

    public static int buffTicks() {
        return BUFF_TICKS;
    }

    /**
     * Example: maxHealth 20 with a configured fraction of 0.25 gives 5.
     */
    public static float absorptionHealing(float maxHealth) {
        return (float) (maxHealth * Config.read(Config.FOCI.crystalSpiritAbsorptionHealFraction));
    }

    public static int cleanseCount() {
        return Config.read(Config.FOCI.crystalSpiritCleanseCount);
    }

    public static float protectedDamageMultiplier() {
        return Config.read(Config.FOCI.crystalSpiritProtectedDamageMultiplier).floatValue();
    }

    /**
     * Rejects the player itself, other earth spirits, sages, entities in a different level, and
     * entities failing `m_6084_` or passing `m_5833_`. After that, ownership is decided by
     * `IOwned` first and `OwnableEntity` second. Any other entity type never belongs to the
     * player.
     */
    public static boolean belongsTo(LivingEntity servant, Player player) {
        if (servant == player
                || servant instanceof EarthSpiritEntity
                || servant instanceof SageEntity
                || servant.m_9236_() != player.m_9236_()
                || !servant.m_6084_()
                || servant.m_5833_()) return false;
        if (servant instanceof IOwned owned) return player.m_20148_().equals(owned.getOwnerId());
        return servant instanceof OwnableEntity ownable
                && player.m_20148_().equals(ownable.m_21805_());
    }

    /**
     * A servant that already has either the crystallization or arcanization effect is skipped, so
     * it is not buffed twice.
     */
    public static boolean eligible(LivingEntity servant, Player owner) {
        return belongsTo(servant, owner)
                && !servant.m_21023_(ModEffects.CRYSTALLIZATION.get())
                && !servant.m_21023_(ModEffects.ARCANIZATION.get());
    }

    /**
     * Because `&&` binds tighter than `||`, this is true for a Geo set alone, or for laurel and
     * robe together. A null owner is always false.
     */
    public static boolean protectedBySet(@Nullable LivingEntity owner) {
        return owner != null && (CuriosFinder.hasGeoSet(owner)
                || SageAccessoryRules.hasLaurel(owner) && SageAccessoryRules.hasRobe(owner));
    }

    void tick(EarthSpiritEntity spirit, ServerLevel level) {
        Player player = level.m_46003_(owner);
        // An offline or unresolved owner leaves the spirit wandering rather than dismissing it, so
        // it can resume if the owner reappears.
        if (player == null) {
            spirit.playerWander();
            return;
        }
        if (!player.m_6084_() || player.m_5833_()) {
            spirit.dismiss();
            return;
        }
        // Touching the owner takes priority over all servant targeting, and the tick ends after
        // `consumeForPlayer` whatever it does.
        if (spirit.m_20191_().m_82400_(0.05).m_82381_(player.m_20191_())) {
            spirit.consumeForPlayer(player, "PlayerAbsorption",
                    player.m_20191_().m_82399_(), () -> {
                        player.m_5634_(absorptionHealing(player.m_21233_()));
                        // The harmful effects are copied into a mutable list so that picked
                        // entries can be removed and never chosen twice.
                        List<net.minecraft.world.effect.MobEffect> harmful = new ArrayList<>(
                                player.m_21220_().stream()
                                        .filter(effect -> effect.m_19544_().m_19483_()
                                                == MobEffectCategory.HARMFUL)
                                        .map(effect -> effect.m_19544_())
                                        .toList());
                        // Removes up to `cleanseCount` random harmful effects. For example, 5
                        // harmful effects with a count of 3 removes 3; a count of 0 or less
                        // removes none.
                        for (int i = 0; i < cleanseCount() && !harmful.isEmpty(); i++)
                            player.m_21195_(harmful.remove(
                                    level.f_46441_.m_188503_(harmful.size())));
                        // Absorption always reports success, even when there was nothing to heal
                        // or cleanse.
                        return true;
                    });
            return;
        }

        long now = level.m_46467_();
        // While following a statue the cached target is dropped, so targeting restarts from a
        // search afterwards.
        if (spirit.followStatue(level, now)) {
            target = null;
            return;
        }
        // The cached target is kept only while it still resolves to a living entity, is eligible,
        // and is within 576 (`SEARCH_RADIUS` squared) of the spirit.
        LivingEntity chosen = target != null
                && level.m_8791_(target) instanceof LivingEntity living
                && eligible(living, player)
                && living.m_20280_(spirit) <= SEARCH_RADIUS * SEARCH_RADIUS
                ? living : null;
        // Searches run only when the cached target failed. `floorMod` keeps the offset in 0..9, so
        // the next search comes 10 to 19 ticks later; a hash of -7 gives 3, so the next search is
        // at now + 13.
        if (chosen == null && now >= nextSearch) {
            // Stagger searches per spirit so a group does not scan on the same tick
            nextSearch = now + 10 + Math.floorMod(spirit.m_20148_().hashCode(), 10);
            // The box query is followed by a squared-distance filter, because the box corners lie
            // beyond the radius. The nearest match wins, or null if none.
            chosen = level.m_6443_(LivingEntity.class,
                            spirit.m_20191_().m_82400_(SEARCH_RADIUS),
                            entity -> eligible(entity, player)
                                    && entity.m_20280_(spirit) <= SEARCH_RADIUS * SEARCH_RADIUS)
                    .stream()
                    .min(Comparator.comparingDouble(spirit::m_20280_))
                    .orElse(null);
            target = chosen == null ? null : chosen.m_20148_();
        }
        if (chosen == null) {
            spirit.playerWander();
            return;
        }
        // The buff is only applied on contact; until then the spirit just follows the chosen
        // servant.
        if (!spirit.playerInContact(chosen)) {
            spirit.playerFollow(chosen);
            return;
        }

        // The contact point is the spirit's centre bounded, axis by axis, into the target's box.
        // This gives the point of that box closest to the spirit.
        AABB box = chosen.m_20191_();
        Vec3 origin = spirit.m_20191_().m_82399_();
        Vec3 contact = new Vec3(
                Mth.m_14008_(origin.f_82479_, box.f_82288_, box.f_82291_),
                Mth.m_14008_(origin.f_82480_, box.f_82289_, box.f_82292_),
                Mth.m_14008_(origin.f_82481_, box.f_82290_, box.f_82293_));
        // Buffs every eligible servant of the owner whose centre is within 16 (`RESONANCE_RADIUS`
        // squared) of the contact point. Arcane spirits grant tier 2, others tier 1. The callback
        // reports success only if at least one buff was granted.
        spirit.consumeForPlayer(chosen, "Resonance", contact, () -> {
            int applied = 0;
            for (LivingEntity entity : level.m_6443_(LivingEntity.class,
                    new AABB(contact, contact).m_82400_(RESONANCE_RADIUS),
                    candidate -> eligible(candidate, player)
                            && candidate.m_20191_().m_82399_()
                            .m_82557_(contact) <= RESONANCE_RADIUS * RESONANCE_RADIUS)) {
                if (!eligible(entity, player)) continue;
                if (GeomancyStatusService.grantFocusBuff(entity, arcane ? 2 : 1,
                        buffLevel, buffTicks())) {
                    applied++;
                    level.m_8767_(ParticleTypes.f_123809_,
                            entity.m_20185_(), entity.m_20186_() + entity.m_20206_() * 0.5,
                            entity.m_20189_(), 12, entity.m_20205_() * 0.5,
                            entity.m_20206_() * 0.4, entity.m_20205_() * 0.5, 0.05);
                }
            }
            return applied > 0;
        });
        // Cleared after a resonance attempt, so the next tick picks a target through a fresh
        // search.
        target = null;
    }

    /**
     * LifeTicks and Lifecycle come from the caller and are not fields of this object.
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

    @Nullable
    static PlayerCrystalSpirit load(CompoundTag tag) {
        // Any missing or mistyped key, a Level outside 1..10, or LifeTicks outside 0..`LIFETIME`
        // makes `load` return null. LifeTicks and Lifecycle are validated here but not kept in the
        // returned object.
        if (tag.m_128451_("Version") != 1
                || !tag.m_128403_("Owner")
                || !tag.m_128425_("Level", Tag.TAG_INT)
                || tag.m_128451_("Level") < 1
                || tag.m_128451_("Level") > 10
                || !tag.m_128425_("Arcane", Tag.TAG_BYTE)
                || !tag.m_128425_("LifeTicks", Tag.TAG_INT)
                || tag.m_128451_("LifeTicks") < 0
                || tag.m_128451_("LifeTicks") > LIFETIME
                || !tag.m_128425_("Lifecycle", Tag.TAG_INT)) {
            return null;
        }
        return new PlayerCrystalSpirit(tag.m_128342_("Owner"), tag.m_128451_("Level"),
                tag.m_128471_("Arcane"));
    }
}
