/*
 * Shares beneficial effects both ways between a player and each owned, living servant in the same
 * level, at reduced strength and duration. shareRound runs the pass every fifth tick of the player
 * and applies a blacklist and a namespace filter from config. It records a per-server cooldown for
 * each owner, source, target and effect, so the same effect is not re-shared until that cooldown
 * expires. If anything was shared, a configured soul energy cost is taken when the player has
 * enough. prune drops expired cooldowns, and stopped clears a server's map.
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

    private static final int COOLDOWN_TICKS = 100;
    private static final int SOUL_COST = 5;
    /**
     * Keyed by server identity so cooldowns from one server instance never mix with another's.
     * Entries stay until prune or stopped removes them.
     */
    private static final Map<MinecraftServer, Map<ShareKey, Long>> COOLDOWNS = new IdentityHashMap<>();

    private DivinationEffectSharing() {}

    static void shareRound(ServerPlayer owner) {
        if (owner.f_19797_ % 5 != 0) {
            return;
        }
        MinecraftServer server = owner.f_8924_;
        long now = server.m_129783_().m_46467_();
        Set<ResourceLocation> blacklist = blacklist();
        String sourceFilter = Config.read(Config.BOOKS.seerEffectSourceFilter);
        // The player's snapshot is taken before the loop, so effects a servant passes to the
        // player this round are not passed on to other servants in the same pass.
        List<MobEffectInstance> playerEffects = beneficialSnapshot(owner.m_21220_());
        boolean shared = false;
        for (LivingEntity entity : GoetyServantHelper.getServants(owner)) {
            // Servants that are dead, removed, in another level or not owned by this player are
            // skipped.
            if (!(entity instanceof IServant servant) || !entity.m_6084_() || entity.m_213877_()
                    || entity.m_9236_() != owner.m_9236_() || !GoetyServantHelper.isOwnedBy(servant, owner)) {
                continue;
            }
            // Taken before the player's effects are shared to this servant, so those are not sent
            // straight back.
            List<MobEffectInstance> servantEffects = beneficialSnapshot(entity.m_21220_());
            shared |= share(playerEffects, owner, entity, owner, now, blacklist, sourceFilter);
            shared |= share(servantEffects, entity, owner, owner, now, blacklist, sourceFilter);
        }
        // The cost is charged once per round, not per effect, and sharing still happens when the
        // player cannot pay.
        if (shared && GoetySoulEnergyHelper.hasSoulEnergy(owner, Config.read(Config.BOOKS.seerShareSoulCost))) {
            GoetySoulEnergyHelper.consumeSoulEnergy(owner, Config.read(Config.BOOKS.seerShareSoulCost));
        }
    }

    private static boolean share(List<MobEffectInstance> effects, LivingEntity source, LivingEntity target,
                                 ServerPlayer owner, long now, Set<ResourceLocation> blacklist, String filter) {
        boolean shared = false;
        for (MobEffectInstance instance : effects) {
            MobEffect effect = instance.m_19544_();
            ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(effect);
            if (blacklist.contains(id) || !sourceAllowed(id, filter)) {
                continue;
            }
            // The shared level is about half the source's: amplifier 0 stays 0, 1 and 2 give 1, 3
            // and 4 give 2, and 5 or more gives 3.
            int amplifier = Math.min((instance.m_19564_() + 1) / 2, 3);
            MobEffectInstance existing = target.m_21124_(effect);
            // A target that already has the effect at this level or higher is left alone.
            if (existing != null && existing.m_19564_() >= amplifier) {
                continue;
            }
            ShareKey key = new ShareKey(owner.m_20148_(), source.m_20148_(), target.m_20148_(), id);
            Map<ShareKey, Long> cooldowns = COOLDOWNS.get(owner.f_8924_);
            // A missing entry counts as expired.
            if (cooldowns != null && cooldowns.getOrDefault(key, Long.MIN_VALUE) > now) {
                continue;
            }
            // Infinite effects stay infinite. Others get half the remaining duration with a floor
            // of 20 ticks, e.g. 600 becomes 300 and 30 becomes 20.
            int duration = instance.m_267577_() ? -1 : Math.max(20, instance.m_19557_() / 2);
            // The cooldown starts only if the target accepted the effect.
            if (target.m_7292_(new MobEffectInstance(effect, duration, amplifier, true, false))) {
                COOLDOWNS.computeIfAbsent(owner.f_8924_, ignored -> new HashMap<>())
                        .put(key, now + Config.read(Config.BOOKS.seerShareCooldownTicks));
                shared = true;
            }
        }
        return shared;
    }

    private static List<MobEffectInstance> beneficialSnapshot(Collection<MobEffectInstance> effects) {
        List<MobEffectInstance> result = new ArrayList<>();
        for (MobEffectInstance effect : effects) {
            if (effect.m_19544_().m_19483_() == MobEffectCategory.BENEFICIAL) {
                result.add(new MobEffectInstance(effect));
            }
        }
        return result;
    }

    private static Set<ResourceLocation> blacklist() {
        Set<ResourceLocation> result = new HashSet<>();
        for (String name : Config.read(Config.BOOKS.seerEffectBlacklist)) {
            ResourceLocation id = ResourceLocation.m_135820_(name);
            if (id != null) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * Effects with no registry id pass. 'vanilla' allows both the minecraft and goety namespaces,
     * and any other filter value allows all.
     */
    private static boolean sourceAllowed(ResourceLocation id, String filter) {
        if (id == null) {
            return true;
        }
        return switch (filter) {
            case "minecraft" -> "minecraft".equals(id.m_135827_());
            case "goety" -> "goety".equals(id.m_135827_());
            case "vanilla" -> "minecraft".equals(id.m_135827_()) || "goety".equals(id.m_135827_());
            default -> true;
        };
    }

    static void prune(MinecraftServer server) {
        Map<ShareKey, Long> cooldowns = COOLDOWNS.get(server);
        if (cooldowns == null) {
            return;
        }
        long now = server.m_129783_().m_46467_();
        // Removes cooldowns at or before the current game time, then drops the server's map once
        // it is empty.
        cooldowns.values().removeIf(until -> until <= now);
        if (cooldowns.isEmpty()) {
            COOLDOWNS.remove(server);
        }
    }

    static void stopped(MinecraftServer server) { COOLDOWNS.remove(server); }

    private record ShareKey(UUID owner, UUID source, UUID target,
                            ResourceLocation effect) {}
}
