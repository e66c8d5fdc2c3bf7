/*
 * Shares beneficial mob effects in both directions between a player holding the enigmaticaddons
 * ode_to_living book and that player's Goety servants, at reduced level and duration. tick runs
 * every 5 ticks. It reads each side's beneficial effects, then calls syncEffects from player to
 * servant and from servant to player for each servant. syncEffects applies the blacklist,
 * level-one, namespace and cooldown filters before applying a weaker copy. The singleton holds
 * state shared across all players: a parsed blacklist rebuilt when the config list changes, and a
 * cooldown map keyed by source, target and effect that is pruned every 600 ticks. Any check that
 * shares something charges soul energy.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.book;

import com.Polarice3.Goety.api.entities.ally.IServant;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;
import com.renvivel.goeticlegacy.utils.goety.GoetySoulEnergyHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Ode to Living (EnigmaticAddons).
 *
 * Periodically shares weaker copies of beneficial effects between player and servants.
 */
public class OdeToLivingContent implements INightCubeContent {

    public static final OdeToLivingContent INSTANCE = new OdeToLivingContent();

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    private static final ResourceLocation ITEM_ID = ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "ode_to_living");

    /**
     * Separates the parts of a cooldown key; isOnSyncCooldown and markSynced must build keys the
     * same way for lookups to hit.
     */
    private static final String CACHE_SEP = "|";

    // ========== Effect blacklist parsing ==========

    private List<? extends String> lastBlacklistConfig = null;
    /**
     * Parsed form of lastBlacklistConfig. It stays null until a non-empty blacklist is first
     * checked, and is then rebuilt only when the config list differs from that saved copy.
     */
    private Set<ResourceLocation> blacklistedEffects = null;

    // ========== Sync cooldown cache ==========
    // Key: "sourceUUID|targetUUID|effectResourceLocation" -> last sync tick
    private final Map<String, Integer> syncCooldownCache = new HashMap<>();

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "ode_to_living"));
    }

    @Override
    public ResourceLocation getItemId() {
        return ITEM_ID;
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.BOOK;
    }

    // ========== Tick sharing ==========

    @Override
    public void tick(Player player, ItemStack stack) {
        // Only check every 5 ticks
        if (player.f_19797_ % 5 != 0) return;

        List<LivingEntity> servants = GoetyServantHelper.getServants(player);
        // With no servants there is no sharing and no soul cost, and the cooldown cleanup below is
        // also skipped on this tick.
        if (servants.isEmpty()) return;

        // Read once before the loop, so effects a servant gives the player during this pass are
        // not passed on to later servants until the next check.
        List<MobEffectInstance> playerBeneficial = getBeneficialEffects(player.m_21220_());

        boolean anySynced = false;
        for (LivingEntity entity : servants) {
            if (!(entity instanceof IServant)) continue;

            // Read before the player-to-servant share below, so an effect the player just gave
            // this servant is not echoed back in the same pass.
            List<MobEffectInstance> servantBeneficial = getBeneficialEffects(entity.m_21220_());

            boolean p2s = syncEffects(playerBeneficial, player, entity);
            boolean s2p = syncEffects(servantBeneficial, entity, player);
            if (p2s || s2p) {
                anySynced = true;
            }
        }

        // Cooldown cleanup every 600 ticks
        if (player.f_19797_ % 600 == 0) {
            // 600 is a multiple of 5, so this point is reachable, but only on checks where the
            // player has servants.
            cleanupCooldownCache(player.f_19797_);
        }

        if (anySynced) {
            // The cost is charged once per check that shared anything, however many effects or
            // servants were involved.
            consumeSoul(player, Config.ODE_TO_LIVING.soulCostPerTick.get());
        }
    }

    /** Filter beneficial effects from a collection. */
    private List<MobEffectInstance> getBeneficialEffects(Collection<MobEffectInstance> effects) {
        // Keeps only effects in the BENEFICIAL category; neutral and harmful effects are never
        // shared.
        List<MobEffectInstance> result = new ArrayList<>();
        for (MobEffectInstance effect : effects) {
            if (effect.m_19544_().m_19483_() == MobEffectCategory.BENEFICIAL) {
                result.add(effect);
            }
        }
        return result;
    }

    /**
     * Share effects from source to target.
     * @return true if any effect was applied
     */
    private boolean syncEffects(List<MobEffectInstance> sources, LivingEntity source, LivingEntity target) {
        boolean synced = false;
        for (MobEffectInstance sourceEffect : sources) {
            MobEffect effect = sourceEffect.m_19544_();

            // Check blacklist
            if (isBlacklisted(effect)) continue;

            // Level 1 effects: skip if shareLevelOne is false
            if (!Config.ODE_TO_LIVING.shareLevelOne.get() && sourceEffect.m_19564_() <= 0) continue;

            // Effect source filter
            if (!isEffectSourceAllowed(effect)) continue;

            // Sync cooldown check
            if (isOnSyncCooldown(source, target, effect)) continue;

            // Compute sharing parameters
            int originalAmp = sourceEffect.m_19564_();
            // Halves the level, rounding up: amplifier 0 stays 0, 1 and 2 become 1, and 3 and 4
            // become 2. The result is then capped by maxSharedAmplifier.
            int sharedAmplifier = (originalAmp + 1) / 2;
            sharedAmplifier = Math.min(sharedAmplifier, Config.ODE_TO_LIVING.maxSharedAmplifier.get());

            int originalDuration = sourceEffect.m_19557_();
            int newDuration;
            // A duration of -1 is kept as is, because halving it would give 0 and then
            // minDuration. Other durations are halved with a floor of minDuration: 600 becomes
            // 300, and 120 with minDuration 100 becomes 100.
            if (originalDuration == -1) {
                newDuration = -1;
            } else {
                newDuration = Math.max(Config.ODE_TO_LIVING.minDuration.get(), originalDuration / 2);
            }

            // Only apply if target doesn't have this effect at >= our shared level
            MobEffectInstance existing = target.m_21124_(effect);
            // Skipped targets are not marked on cooldown, so the same pair is checked again on the
            // next 5-tick pass.
            if (existing != null && existing.m_19564_() >= sharedAmplifier) {
                continue;
            }

            // The last two constructor flags set ambient to true and visible to false on the
            // shared copy.
            target.m_7292_(new MobEffectInstance(effect, newDuration, sharedAmplifier, true, false));
            synced = true;
            // The cooldown is recorded only for effects actually applied, stamped with the
            // source's f_19797_.
            markSynced(source, target, effect);
        }
        return synced;
    }

    // ========== Blacklist ==========

    private boolean isBlacklisted(MobEffect effect) {
        List<? extends String> currentList = Config.ODE_TO_LIVING.effectBlacklist.get();
        // An empty list returns before the cache is touched, so blacklistedEffects may stay null.
        if (currentList.isEmpty()) return false;

        // Comparing against the saved copy detects config edits by content, so a list with the
        // same entries does not cause a rebuild.
        if (blacklistedEffects == null || !currentList.equals(lastBlacklistConfig)) {
            blacklistedEffects = new HashSet<>();
            for (String s : currentList) {
                // Entries for which m_135820_ returns null are dropped one by one instead of
                // discarding the whole list.
                ResourceLocation rl = ResourceLocation.m_135820_(s);
                if (rl != null) {
                    blacklistedEffects.add(rl);
                }
            }
            lastBlacklistConfig = new ArrayList<>(currentList);
        }

        ResourceLocation key = ForgeRegistries.MOB_EFFECTS.getKey(effect);
        // Effects without a registry key can never be blacklisted.
        return key != null && blacklistedEffects.contains(key);
    }

    // ========== Effect Source Filter ==========

    private boolean isEffectSourceAllowed(MobEffect effect) {
        // Modes work as follows: unrestricted allows all, minecraft and goety allow only their own
        // namespace, and vanilla allows both. Any other string allows everything, as does an
        // effect without a key.
        String mode = Config.ODE_TO_LIVING.effectSourceFilter.get();
        if ("unrestricted".equals(mode)) return true;

        ResourceLocation key = ForgeRegistries.MOB_EFFECTS.getKey(effect);
        if (key == null) return true; // unregistered effect -> allow

        String namespace = key.m_135827_();
        return switch (mode) {
            case "minecraft" -> "minecraft".equals(namespace);
            case "goety" -> "goety".equals(namespace);
            case "vanilla" -> "minecraft".equals(namespace) || "goety".equals(namespace);
            default -> true; // unknown mode -> allow
        };
    }

    // ========== Sync Cooldown ==========

    private boolean isOnSyncCooldown(LivingEntity source, LivingEntity target, MobEffect effect) {
        ResourceLocation rl = ForgeRegistries.MOB_EFFECTS.getKey(effect);
        // Effects without a key never get a cache entry, so they are never on cooldown.
        if (rl == null) return false;
        // Keys are directional, so player-to-servant and servant-to-player shares of the same
        // effect cool down separately.
        String key = source.m_20148_() + CACHE_SEP + target.m_20148_() + CACHE_SEP + rl;
        Integer lastSync = syncCooldownCache.get(key);
        if (lastSync == null) return false;
        // Uses the source's counter, matching what markSynced stored. With a cooldown of 100, a
        // share at 1000 blocks that direction through 1099 and allows it again at 1100.
        int elapsed = source.f_19797_ - lastSync;
        // A negative value means the source's tick counter has restarted, so the entry is stale.
        return elapsed >= 0 && elapsed < Config.ODE_TO_LIVING.syncCooldownTicks.get();
    }

    private void markSynced(LivingEntity source, LivingEntity target, MobEffect effect) {
        ResourceLocation rl = ForgeRegistries.MOB_EFFECTS.getKey(effect);
        if (rl == null) return;
        String key = source.m_20148_() + CACHE_SEP + target.m_20148_() + CACHE_SEP + rl;
        syncCooldownCache.put(key, source.f_19797_);
    }

    private void cleanupCooldownCache(int currentTick) {
        // Entries older than three cooldown lengths are removed: with a cooldown of 100, anything
        // stored more than 300 before currentTick is dropped.
        int expiry = Config.ODE_TO_LIVING.syncCooldownTicks.get() * 3;
        syncCooldownCache.entrySet().removeIf(e -> currentTick - e.getValue() > expiry);
    }

    private void consumeSoul(Player player, int amount) {
        // If the player lacks the full amount, nothing is taken and the shares already made stay
        // in place.
        if (GoetySoulEnergyHelper.hasSoulEnergy(player, amount)) {
            GoetySoulEnergyHelper.consumeSoulEnergy(player, amount);
        }
    }

    // ========== Tooltip ==========

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // The last line adds 1 to maxSharedAmplifier to show it as an effect level, so a cap of 1
        // is shown as 2.
        tooltip.add(NightCubeTooltip.SlotType.BOOK,
                Component.m_237115_("nightcube.book.ode_to_living.title"),
                Component.m_237115_("nightcube.book.ode_to_living.line1"),
                Component.m_237115_("nightcube.book.ode_to_living.line2"),
                Component.m_237115_("nightcube.book.ode_to_living.line3"),
                Component.m_237110_("nightcube.book.ode_to_living.line5",
                        Component.m_237113_("" + Config.ODE_TO_LIVING.soulCostPerTick.get()).m_130940_(ChatFormatting.GOLD)),
                Component.m_237110_("nightcube.book.ode_to_living.line6",
                        Component.m_237113_("" + (Config.ODE_TO_LIVING.maxSharedAmplifier.get() + 1)).m_130940_(ChatFormatting.GOLD)));
    }
}
