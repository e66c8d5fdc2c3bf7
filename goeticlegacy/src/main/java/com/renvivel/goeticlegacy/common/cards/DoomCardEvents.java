package com.renvivel.goeticlegacy.common.cards;

import com.Polarice3.Goety.api.entities.IOwned;
import com.renvivel.goeticlegacy.common.damage.HolyArmorDotDamageSource;
import com.renvivel.goeticlegacy.event.common.AdvancementUtil;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.utils.TrueDamageUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.Container;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.items.ItemHandlerHelper;

import org.jetbrains.annotations.Nullable;

/**
 * Stat-bonus enforcement for doom cards. Pure event hooks; no state, no networking.
 *
 * <h2>The summon-hit vs getting-hit rule</h2>
 * <ul>
 *   <li><b>Damage the summon DEALS is AMPLIFIED.</b>
 *       The hurt {@code amount} is scaled by
 *       {@code 1 + DoomCardData.allDamageBonusForTier(tier)} when the damage can be attributed
 *       to a living entity whose doom-card tier is &gt; 1.</li>
 *   <li><b>Damage the summon TAKES is REDUCED.</b> The same {@link LivingHurtEvent} hook
 *       multiplies {@code amount} by {@code 1 - DoomCardData.damageReductionForTier(tier)}
 *       when the victim's own tier is &gt; 1.</li>
 * </ul>
 *
 * <h2>Bypassed damage sources (NEVER amplified, NEVER reduced)</h2>
 * <ul>
 *   <li>{@code goety:dismissed}.</li>
 *   <li>Two further vanilla damage types and one vanilla damage type tag.</li>
 *   <li>Damage applied while {@link TrueDamageUtils} is applying true damage to the target.</li>
 *   <li>Settlement damage, as recognised by {@link HolyArmorDotDamageSource}.</li>
 * </ul>
 *
 * <h2>Resolving the tier source</h2>
 * The amplify direction walks the source's owner chain upwards, capped at 8 hops and
 * visited-set bounded so a circular owner graph can't hang us. The first {@link LivingEntity}
 * with {@code DoomCardData.entityTier > 1} is the carrier.
 *
 * <h2>Player-source blocklist</h2>
 * If the causing entity is a {@link Player}, or an owner chain reaches a {@link Player} before a
 * doom-card-bearing mob, we return null and DO NOT amplify.
 *
 * <h2>Spawn-time attribute guarantee</h2>
 * We hook {@link EntityJoinLevelEvent} to re-run {@code applyTierAttributes} so a doom-card mob
 * is stat-correct the moment it joins the world.
 */
public final class DoomCardEvents {

    /**
     * Resolved once at class load. Both the amplify and reduce paths skip this damage type through
     * isBypassedSpecialSource.
     */
    private static final ResourceKey<DamageType> GOETY_DISMISSED = ResourceKey.m_135785_(
            Registries.f_268580_,
            ResourceLocation.fromNamespaceAndPath("goety", "dismissed")
    );

    private DoomCardEvents() {
    }

    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        // A cancelled event, a missing target or the level flag all leave the amount untouched.
        if (event.isCanceled() || target == null || target.m_9236_().f_46443_) return;

        float amount = event.getAmount();
        // Zero, negative, NaN and infinite amounts pass through unscaled, so neither multiplier
        // can produce NaN from them.
        if (amount <= 0.0F || !Float.isFinite(amount)) return;

        DamageSource source = event.getSource();

        // --- Amplify: summon hits harder when the attacker carries a doom-card tier ---
        if (isAmplifiableSource(target, source)) {
            LivingEntity attacker = resolveDoomAttacker(source);
            // Self-inflicted damage is never amplified, even when the attacker carries a tier.
            if (attacker != null && attacker != target) {
                int tier = DoomCardData.entityTier(attacker);
                double bonus = DoomCardData.allDamageBonusForTier(tier);
                if (bonus > 0.0) {
                    // Example: 10 damage with a 0.25 bonus becomes 10 × 1.25 = 12.5.
                    float amplified = (float) (amount * (1.0 + bonus));
                    if (Float.isFinite(amplified) && amplified > 0.0F) {
                        amount = amplified;
                        event.setAmount(amount);
                    }
                }
            }
        }

        // --- Reduce: summon takes less incoming damage itself, by its own tier ---
        int targetTier = DoomCardData.entityTier(target);
        // Reduction scales the amount after amplification. When both sides carry a tier, 10 × 1.25
        // × (1 − 0.2) = 10.
        if (targetTier > 1 && isReducibleIncomingSource(target, source)) {
            double reduction = DoomCardData.damageReductionForTier(targetTier);
            if (reduction > 0.0) {
                float reduced = (float) (amount * (1.0 - reduction));
                // Zero is accepted here, unlike the amplify path. A negative result is not
                // applied, and the amount stays as it was.
                if (Float.isFinite(reduced) && reduced >= 0.0F) {
                    event.setAmount(reduced);
                }
            }
        }
    }

    /**
     * Returns true if {@code source} is one of the special, "always applies at face value"
     * damage sources we never touch &mdash; shared between amplify and reduce paths so their
     * filters cannot diverge.
     */
    static boolean isBypassedSpecialSource(@Nullable LivingEntity target, @Nullable DamageSource source) {
        // A null source counts as bypassed. This also keeps isAmplifiableSource from dereferencing
        // null, because its second clause only runs when this returns false.
        return source == null
                || source.m_276093_(GOETY_DISMISSED)
                || source.m_276093_(DamageTypes.f_286979_)
                || source.m_276093_(DamageTypes.f_268724_)
                || source.m_269533_(DamageTypeTags.f_268738_)
                || (target != null && TrueDamageUtils.isApplyingTrueDamage(target))
                || (target != null && HolyArmorDotDamageSource.isSettlement(target, source));
    }

    /**
     * Damage the summon TAKES is REDUCED unless the source is bypassed.
     */
    static boolean isReducibleIncomingSource(@Nullable LivingEntity target, @Nullable DamageSource source) {
        return !isBypassedSpecialSource(target, source);
    }

    /**
     * Damage the summon DEALS is AMPLIFIED. More restrictive than {@link #isReducibleIncomingSource}:
     * one further damage type is never amplified.
     */
    static boolean isAmplifiableSource(@Nullable LivingEntity target, @Nullable DamageSource source) {
        // The extra damage type check only runs when the source is known non-null.
        return !isBypassedSpecialSource(target, source) && !source.m_276093_(DamageTypes.f_268440_);
    }

    /**
     * Walks {@code source} to find an attributable doom-card mob. Returns the carrier's
     * {@link LivingEntity} so callers can read its tier directly.
     * Requirements: no blocklisted Player in the chain (see the class javadoc).
     */
    @Nullable
    public static LivingEntity resolveDoomAttacker(DamageSource source) {
        if (source == null) return null;

        // Player source blocklist - a player as the causing entity never gets amplified.
        // A living causing entity decides on its own tier.
        Entity primary = source.m_7639_();
        // The player check runs first, so a player never reaches the tier test.
        if (primary instanceof Player) return null;
        if (primary instanceof LivingEntity living) {
            // A living causing entity ends the search here. Its owner chain and the direct entity
            // are never consulted, even when its own tier is 1 or less.
            return DoomCardData.entityTier(living) > 1 ? living : null;
        }

        // Causing entity was absent or non-living; walk its ownership chain, then the
        // direct entity's chain.
        LivingEntity fromPrimary = walkCarrier(primary);
        if (fromPrimary != null) return fromPrimary;
        // A null from the first walk, whether the chain was blocked or simply ended, still falls
        // through to the direct entity's chain.
        return walkCarrier(source.m_7640_());
    }

    /**
     * Walks {@code start} up the {@code Projectile}/{@code IOwned}/{@code OwnableEntity}
     * owner chain until we reach a {@link LivingEntity} with a doom-card tier, a {@link Player}
     * (blocked &mdash; see the class javadoc), the chain end, or a hop limit. Returns the
     * carrier {@link LivingEntity} or {@code null} if nothing attributable was found.
     */
    @Nullable
    private static LivingEntity walkCarrier(@Nullable Entity start) {
        if (start == null) return null;
        Set<UUID> visited = new HashSet<>();
        Entity current = start;
        int hops = 0;

        // The start entity counts as hop 0, so at most 8 entities are examined.
        while (current != null && hops < 8) {
            if (current instanceof Player) return null;
            if (current instanceof LivingEntity living && DoomCardData.entityTier(living) > 1) {
                return living;
            }
            // A UUID seen twice means the owner graph loops. The walk stops with no carrier
            // instead of cycling until the hop cap.
            if (!visited.add(current.m_20148_())) return null;

            current = immediateOwner(current);
            hops++;
        }
        return null;
    }

    /**
     * Single hop of ownership resolution for arbitrary entities.
     */
    @Nullable
    private static Entity immediateOwner(Entity entity) {
        // The check order matters. An entity that is both a Projectile and IOwned resolves through
        // the Projectile owner. Any RuntimeException from an owner lookup ends the chain as if
        // there were no owner.
        try {
            if (entity instanceof Projectile projectile) return projectile.m_19749_();
            if (entity instanceof IOwned goetyOwned) return goetyOwned.getTrueOwner();
            if (!(entity instanceof OwnableEntity ownable)) return null;
            return ownable.m_269323_();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Re-apply tier attribute modifiers whenever a living entity with a doom-card tier
     * joins a server level.
     */
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        Entity entity = event.getEntity();
        if (entity instanceof LivingEntity living) {
            int tier = DoomCardData.entityTier(living);
            // Entities at tier 1 or with no tier get no attribute changes on joining.
            if (tier > 1) {
                DoomCardService.applyTierAttributes(living, tier, false);
            }
        }
    }

    @SubscribeEvent
    public static void onItemCrafted(PlayerEvent.ItemCraftedEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_9236_().f_46443_) return;
        ItemStack crafted = event.getCrafting();
        if (!crafted.m_150930_(ModItems.DOOM_CARD.get()) || !DoomCardData.hasServant(crafted)) return;
        Container craftingGrid = event.getInventory();
        if (craftingGrid instanceof CraftingContainer cc
                && player.m_9236_().m_7465_()
                .m_44015_(RecipeType.f_44107_, cc, player.m_9236_())
                .filter(DoomCardMergeRecipe.class::isInstance)
                .isPresent()) {
            // Refund only happens when the grid resolves to the merge recipe. Other recipes that
            // output a sealed card return nothing.
            refundSacrificedEquipmentOnCraft(crafted, cc, gear -> ItemHandlerHelper.giveItemToPlayer(player, gear.m_41777_()), null);
        }
        // The advancement does not depend on which recipe produced the card; only the crafted tier
        // is checked.
        if (DoomCardData.tier(crafted) >= DoomCardData.maxTier()) {
            AdvancementUtil.award(player, "doom_card_transcendent", "transcendent");
        }
    }

    /**
     * Entry point that builds the Match from the grid itself. It returns the number of non-empty
     * stacks handed to the consumer, or 0 when any guard fails.
     */
    static int refundSacrificedEquipmentOnCraft(ItemStack crafted, @Nullable Container craftingGrid,
                                                Consumer<ItemStack> consumer, @Nullable Predicate<ItemStack> blacklistedOverride) {
        if (crafted == null || crafted.m_41619_() || craftingGrid == null) return 0;
        if (!isThreeByThreeCraftingGrid(craftingGrid)) return 0;
        return refundSacrificedEquipmentOnCraft(crafted, craftingGrid, DoomCardMergeRecipe.inspect(craftingGrid), consumer, blacklistedOverride);
    }

    static int refundSacrificedEquipmentOnCraft(ItemStack crafted, @Nullable Container craftingGrid,
                                                @Nullable DoomCardMergeRecipe.Match match, Consumer<ItemStack> consumer,
                                                @Nullable Predicate<ItemStack> blacklistedOverride) {
        if (crafted == null || crafted.m_41619_() || craftingGrid == null || match == null) return 0;
        if (!isThreeByThreeCraftingGrid(craftingGrid)) return 0;
        // Only a freshly upgraded card of the same entity type, exactly one tier above the match,
        // triggers a refund. Example: merging two tier-2 cards must yield tier 3.
        if (!DoomCardData.hasServant(crafted) || !DoomCardData.isFreshUpgrade(crafted)) return 0;
        if (!match.entityType().equals(DoomCardData.entityTypeId(crafted))
                || DoomCardData.tier(crafted) != match.currentTier() + 1) return 0;

        // Equipment always comes from the sacrificed card, never the main one. A null override
        // selects the single-argument extract overload.
        List<ItemStack> returned = blacklistedOverride == null
                ? DoomCardData.extractAndClearReturnableEquipment(match.sacrificedCard())
                : DoomCardData.extractAndClearReturnableEquipment(match.sacrificedCard(), blacklistedOverride);
        int delivered = 0;
        for (ItemStack gear : returned) {
            // Empty stacks are skipped and not counted in the return value.
            if (!gear.m_41619_()) {
                consumer.accept(gear);
                delivered++;
            }
        }
        return delivered;
    }

    private static boolean isThreeByThreeCraftingGrid(Container craftingGrid) {
        if (craftingGrid instanceof CraftingContainer cc) {
            // A CraftingContainer is judged by width and height; any other container only by
            // having at least 9 slots.
            return cc.m_39347_() >= 3 && cc.m_39346_() >= 3;
        }
        return craftingGrid.m_6643_() >= 9;
    }
}
