/*
 * Forge event hooks that carry out golden card effects on players. Each server tick keeps a
 * casting-rate modifier in line with whether the upright Reality card is active, and once every 20
 * ticks records collection-advancement criteria for cards held in the main inventory and off hand.
 * Knockback is cancelled for reality-anchored players, and soul-energy losses are reduced for
 * holders of the upright Eternity card. That reduction keeps a per-player fractional carry across
 * losses, which is dropped on logout together with the modifier.
 */
package com.renvivel.goeticlegacy.common.cards;

import com.Polarice3.Goety.common.events.spell.ChangeSoulEnergyEvent;
import com.renvivel.goeticlegacy.registries.ModAttributes;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.CriterionProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * 黄金卡生效钩子：每 tick 同步施法速率加成、按规则削减灵魂能量损失、控制击退、入包追成就进度。
 */
public final class GoldenCardEvents {

    /**
     * 每个玩家灵魂能量返还的小数余量，跨多次损失累积。
     */
    private static final Map<UUID, Double> SOUL_RETURN_CARRY = new ConcurrentHashMap<>();

    private GoldenCardEvents() {
    }

    /**
     * HIGH priority cancels knockback early; an event that is already cancelled is left alone.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingKnockBack(LivingKnockBackEvent event) {
        if (event.isCanceled()) return;
        if (event.getEntity() instanceof Player player && GoldenCardRules.isRealityAnchored(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase on the server side runs, so the modifier is synced once per tick per
        // player.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        int mask = GoldenCardQuery.activeMask(player);
        // Only the upright Reality bit counts; a reversed Reality card gives a zero bonus, which
        // removes the modifier.
        boolean realityUpright = (mask & GoldenCardKind.REALITY.bit(false)) != 0;
        double castingBonus = realityUpright ? GoldenCardRules.realityCastingRateBonus() : 0.0;
        syncTransientModifier(player, ModAttributes.CASTING_RATE.get(), GoldenCardRules.REALITY_CASTING_RATE_UUID,
                "golden_card_reality_upright_casting_rate", castingBonus, AttributeModifier.Operation.ADDITION);

        // The scan runs every 20 ticks rather than every tick, since it walks the whole inventory.
        if (player.f_19797_ % 20 == 0) {
            awardCollectionProgress(player);
        }
    }

    /**
     * LOWEST priority lets the reduction see the loss after other handlers have changed or
     * cancelled it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onSoulEnergyLoss(ChangeSoulEnergyEvent.Loss event) {
        if (event.isCanceled()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Ignore client-side levels.
        if (player.m_9236_().f_46443_) return;

        int loss = event.getSoulChange();
        if (loss <= 0) return;

        if (!GoldenCardQuery.has(player, GoldenCardKind.ETERNITY, false)) return;
        double rate = GoldenCardRules.eternitySoulReturnFraction();
        if (rate <= 0.0) return;
        int netLoss = applySoulReturnStepForPlayer(player.m_20148_(), loss, rate);
        // The event is rewritten only when the returned net loss differs from the original.
        if (netLoss != loss) {
            event.setSoulChange(netLoss);
        }
    }

    /**
     * 黄金卡全收集成就的 ID。
     */
    private static final ResourceLocation GOLDEN_CARDS_COMPLETE_ID =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "golden_cards_complete");

    /**
     * 扫描主背包与副手中的黄金卡，为收集成就授予对应的正位 / 逆位条件。
     */
    private static void awardCollectionProgress(ServerPlayer player) {
        // Exits early without a server, without the advancement, or once it is complete, so
        // finished players are not rescanned.
        if (player.f_8924_ == null) return;
        Advancement advancement = player.f_8924_.m_129889_().m_136041_(GOLDEN_CARDS_COMPLETE_ID);
        if (advancement == null) return;
        AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
        if (progress.m_8193_()) {
            return;
        }
        for (ItemStack stack : player.m_150109_().f_35974_) {
            recordCardCriterion(player, advancement, progress, stack);
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            recordCardCriterion(player, advancement, progress, stack);
        }
    }

    private static void recordCardCriterion(
            ServerPlayer player,
            Advancement advancement,
            AdvancementProgress progress,
            ItemStack stack
    ) {
        if (stack.m_41619_() || !(stack.m_41720_() instanceof GoldenCardItem card)) {
            return;
        }
        // Criterion names are the card kind id plus "_upright" or "_reversed"; names the
        // advancement does not define give null and are skipped, as are criteria already met.
        String criterion = card.kind().id() + (GoldenCardItem.isReversed(stack) ? "_reversed" : "_upright");
        CriterionProgress cp = progress.m_8214_(criterion);
        if (cp == null || cp.m_12911_()) {
            return;
        }
        player.m_8960_().m_135988_(advancement, criterion);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        clearSessionState(event.getEntity());
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Only the modifier is removed on a dimension change; the carry is kept, and the next
        // tick's sync adds the modifier back if the card is still active.
        clearModifiers(event.getEntity());
    }

    static void clearSessionState(Player player) {
        if (player == null) return;
        SOUL_RETURN_CARRY.remove(player.m_20148_());
        clearModifiers(player);
    }

    static void clearModifiers(Player player) {
        if (player == null) return;
        removeModifier(player, ModAttributes.CASTING_RATE.get(), GoldenCardRules.REALITY_CASTING_RATE_UUID);
    }

    /**
     * Reads the stored carry without changing it, 0.0 when the player has none.
     */
    static double soulReturnCarryForTest(UUID playerId) {
        return SOUL_RETURN_CARRY.getOrDefault(playerId, 0.0);
    }

    /**
     * Feeds the stored carry into the rules computation, stores the new carry only when positive
     * and otherwise deletes the entry, so the map holds only players with a remainder.
     */
    static int applySoulReturnStepForPlayer(UUID playerId, int loss, double rate) {
        double carry = SOUL_RETURN_CARRY.getOrDefault(playerId, 0.0);
        GoldenCardRules.SoulReturnStep step = GoldenCardRules.computeSoulReturnStep(loss, rate, carry);
        if (step.carryOut() > 0.0) {
            SOUL_RETURN_CARRY.put(playerId, step.carryOut());
        } else {
            SOUL_RETURN_CARRY.remove(playerId);
        }
        return step.netLoss();
    }

    private static void removeModifier(Player player, Attribute attribute, UUID uuid) {
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance != null && instance.m_22111_(uuid) != null) {
            instance.m_22120_(uuid);
        }
    }

    private static void syncTransientModifier(Player player, Attribute attribute, UUID uuid, String name,
                                              double amount, AttributeModifier.Operation operation) {
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance == null) return;
        AttributeModifier existing = instance.m_22111_(uuid);
        // A zero or negative amount means the effect is off, so any existing modifier is removed.
        if (amount <= 0.0) {
            if (existing != null) instance.m_22120_(uuid);
            return;
        }
        // An existing modifier with the same operation and an amount within 1e-6 is kept, avoiding
        // a remove and re-add on every tick.
        if (existing != null
                && existing.m_22217_() == operation
                && Math.abs(existing.m_22218_() - amount) < 1.0e-6) {
            return;
        }
        if (existing != null) instance.m_22120_(uuid);
        instance.m_22118_(new AttributeModifier(uuid, name, amount, operation));
    }
}
