/*
 * Shares beneficial effects both ways between a player and each of their servants in the same
 * level, at weaker amplifier and shorter duration. shareRound takes snapshots and then calls share
 * twice per servant, once in each direction. share records a cooldown entry per owner, source,
 * target and effect each time a weaker copy is accepted. Cooldowns live in memory, grouped per
 * server. DivinationBookEffects drives cleanup: prune runs on server ticks and stopped runs on
 * shutdown.
 */
package com.renvivel.goeticlegacy.common.item.book;

import com.Polarice3.Goety.api.entities.ally.IServant;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;
import com.renvivel.goeticlegacy.utils.goety.GoetySoulEnergyHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

final class DivinationEffectSharing {
    /**
     * Ticks before the same effect can pass again between the same source and target for the same
     * owner.
     */
    private static final int COOLDOWN_TICKS = 100;
    /**
     * Charged at most once per round that shared anything, not per effect or per servant.
     */
    private static final int SOUL_COST = 5;
    /**
     * Keyed by server object identity; share creates inner maps lazily, prune and stopped remove
     * them.
     */
    private static final Map<MinecraftServer, Map<ShareKey, Long>> COOLDOWNS =
            new IdentityHashMap<>();

    private DivinationEffectSharing() {
    }

    static void shareRound(ServerPlayer owner) {
        // Runs only when f_19797_ is a multiple of 5.
        if (owner.f_19797_ % 5 != 0) {
            return;
        }
        MinecraftServer server = owner.f_8924_;
        long gameTime = server.m_129783_().m_46467_();
        // Blacklist and source filter are read from config once per round, not once per effect.
        var blacklist = blacklist();
        String sourceFilter = Config.ODE_TO_LIVING.effectSourceFilter.get();
        // Taken once before the loop and reused for every servant, so effects a servant gives the
        // player this round are not passed on to later servants.
        var playerBeneficial = beneficialSnapshot(owner.m_21220_());
        boolean shared = false;
        for (LivingEntity livingServant : GoetyServantHelper.getServants(owner)) {
            // Skips entries that are not IServant, fail m_6084_, are m_213877_, are in another
            // level, or are not owned by this player.
            if (!(livingServant instanceof IServant servant)
                    || !livingServant.m_6084_()
                    || livingServant.m_213877_()
                    || livingServant.m_9236_() != owner.m_9236_()
                    || !GoetyServantHelper.isOwnedBy(servant, owner)) {
                continue;
            }

            // Snapshot before the owner's effects are shared, so they are not sent back
            var servantBeneficial = beneficialSnapshot(livingServant.m_21220_());
            // Both calls always run, because the non-short-circuit |= only keeps shared true once
            // any add succeeds.
            shared |= share(playerBeneficial, owner, livingServant, owner, gameTime,
                    blacklist, sourceFilter);
            shared |= share(servantBeneficial, livingServant, owner,
                    owner, gameTime, blacklist, sourceFilter);
        }
        // Soul energy is charged only in a round where at least one effect was added.
        if (shared && GoetySoulEnergyHelper.hasSoulEnergy(owner, SOUL_COST)) {
            GoetySoulEnergyHelper.consumeSoulEnergy(owner, SOUL_COST);
        }
    }

    private static boolean share(List<MobEffectInstance> effects, LivingEntity source,
                                 LivingEntity target, ServerPlayer owner, long gameTime,
                                 Set<ResourceLocation> blacklist, String sourceFilter) {
        boolean applied = false;
        for (MobEffectInstance effect : effects) {
            MobEffect type = effect.m_19544_();
            var id = ForgeRegistries.MOB_EFFECTS.getKey(type);
            if (blacklist.contains(id) || !sourceAllowed(id, sourceFilter)) {
                continue;
            }
            // The amplifier is (a+1)/2 in integer division, capped at 3. So 0 gives 0, 1 and 2
            // give 1, 3 gives 2, and 5 or more give 3.
            int targetAmplifier = Math.min((effect.m_19564_() + 1) / 2, 3);
            var current = target.m_21124_(type);
            // A target already at or above the shared level is skipped, so its own stronger effect
            // is never lowered.
            if (current != null && current.m_19564_() >= targetAmplifier) {
                continue;
            }
            // Source and target are both part of the key, so the player-to-servant and
            // servant-to-player directions cool down separately.
            var key = new ShareKey(owner.m_20148_(), source.m_20148_(), target.m_20148_(), id);
            var cooldowns = COOLDOWNS.get(owner.f_8924_);
            // A missing entry defaults to Long.MIN_VALUE and so never blocks.
            if (cooldowns != null && cooldowns.getOrDefault(key, Long.MIN_VALUE) > gameTime) {
                continue;
            }
            // When m_19544_'s instance reports m_267577_, the copy gets -1. Otherwise it gets half
            // the duration, with a floor of 20: 600 becomes 300 and 30 becomes 20.
            int duration = effect.m_267577_() ? -1 : Math.max(20, effect.m_19557_() / 2);
            boolean added = target.m_7292_(new MobEffectInstance(
                    type, duration, targetAmplifier, true, false));
            // The cooldown is recorded only when m_7292_ accepts the effect, so a rejected add is
            // retried next round.
            if (added) {
                COOLDOWNS.computeIfAbsent(owner.f_8924_, ignored -> new HashMap<>())
                        .put(key, gameTime + COOLDOWN_TICKS);
                applied = true;
            }
        }
        return applied;
    }

    private static List<MobEffectInstance> beneficialSnapshot(
            Collection<MobEffectInstance> active) {
        var result = new ArrayList<MobEffectInstance>();
        for (MobEffectInstance effect : active) {
            if (effect.m_19544_().m_19483_() == MobEffectCategory.BENEFICIAL) {
                // Copied, so later changes to the live effect list do not alter the snapshot.
                result.add(new MobEffectInstance(effect));
            }
        }
        return result;
    }

    private static Set<ResourceLocation> blacklist() {
        var result = new HashSet<ResourceLocation>();
        for (String raw : Config.ODE_TO_LIVING.effectBlacklist.get()) {
            // Entries for which m_135820_ returns null are dropped.
            var id = ResourceLocation.m_135820_(raw);
            if (id != null) {
                result.add(id);
            }
        }
        return result;
    }

    private static boolean sourceAllowed(ResourceLocation id, String sourceFilter) {
        // Effects with no registry id pass the filter.
        if (id == null) {
            return true;
        }
        // "vanilla" admits both the minecraft and goety namespaces; any other filter string allows
        // everything.
        return switch (sourceFilter) {
            case "minecraft" -> "minecraft".equals(id.m_135827_());
            case "goety" -> "goety".equals(id.m_135827_());
            case "vanilla" -> "minecraft".equals(id.m_135827_())
                    || "goety".equals(id.m_135827_());
            default -> true;
        };
    }

    static void prune(MinecraftServer server) {
        var cooldowns = COOLDOWNS.get(server);
        if (cooldowns == null) {
            return;
        }
        long gameTime = server.m_129783_().m_46467_();
        // Drops entries at or before now; share also treats these as expired, since it only blocks
        // when the expiry is greater than gameTime.
        cooldowns.values().removeIf(until -> until <= gameTime);
        // An emptied map is removed, so an idle server keeps no entry.
        if (cooldowns.isEmpty()) {
            COOLDOWNS.remove(server);
        }
    }

    static void stopped(MinecraftServer server) {
        COOLDOWNS.remove(server);
    }

    /**
     * Record equality compares all four fields, which makes it usable as a map key.
     */
    private record ShareKey(UUID owner, UUID sourceEntity, UUID targetEntity, ResourceLocation effectId) {
    }

}
