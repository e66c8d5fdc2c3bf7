/*
 * Inserts extra lines into the tooltip of the two lantern item types, placed just after the
 * item-name line. The stack's tag is read at the player's world time to decide whether it holds a
 * bonded servant, a stored soul kind, or nothing. Two Screen checks pick one of three views: a
 * detail view, a protection view, or a default hint view. soul() builds the per-kind detail text
 * from config values chosen by whether a correction is in effect, and legalActive() gates the
 * extra key-binding line. Every translation key goes through text(), which adds the shared key
 * prefix and purple styling.
 */
package com.renvivel.goeticlegacy.client.tooltip;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.common.item.CursedMetalLanternItem;
import com.renvivel.goeticlegacy.common.item.DarkAlloyLanternItem;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.BondedServantRecord;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PactState;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryCarrierPolicy;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryContentPolicy;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryItem;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulApostleIdentity;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulCarrierPolicy;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulData;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulGenericSnapshot;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulKind;
import com.renvivel.goeticlegacy.common.item.tooltip.LanternBalanceTooltipText;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/** Adds phylactery and lantern soul tooltip lines after the item name. */
@Mod.EventBusSubscriber(value = Dist.CLIENT)
public final class LanternTooltipHandler {
    private static final String PREFIX = "lantern.tooltip.final.";
    private LanternTooltipHandler() {}

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        // Only these two lantern classes get lines; the dark flag later adds the capture and
        // offhand rows.
        boolean dark = stack.m_41720_() instanceof DarkAlloyLanternItem;
        if (!dark && !(stack.m_41720_() instanceof CursedMetalLanternItem)) return;
        List<Component> tip = event.getToolTip();
        // An empty tooltip has no name line to anchor after, so nothing is added.
        if (tip.isEmpty()) return;
        int at = afterName(tip, stack.m_41786_());
        Player player = event.getEntity();
        // With no player, time 0 is passed to both the content policy and the soul read.
        long now = player == null ? 0L : player.m_9236_().m_46467_();
        PhylacteryContentPolicy.Content content = PhylacteryContentPolicy.content(stack.m_41783_(), now);
        boolean bound = content == PhylacteryContentPolicy.Content.SERVANT;
        LanternSoulKind kind = LanternSoulData.read(stack.m_41783_(), now).orElse(null);
        List<Component> lines = new ArrayList<>();
        // The three views exclude each other, and the first Screen check wins when both would
        // pass; in the detail view a bound servant takes precedence over any stored soul kind.
        if (Screen.m_96639_()) {
            if (bound) {
                rows(lines, "contract.title", "contract.guard", "contract.recall");
                block(lines, "active");
                rows(lines, "contract.summon", "contract.inherit");
                block(lines, "correction");
                rows(lines, "contract.corrected");
            } else if (kind != null) {
                soul(lines, stack, kind, player);
            } else if (content == PhylacteryContentPolicy.Content.EMPTY) {
                rows(lines, "empty.title", "empty.bind");
                if (dark) rows(lines, "empty.capture");
            } else rows(lines, "unavailable");
        } else if (Screen.m_96638_()) {
            rows(lines, "protection.title", "protection.heal", "protection.sun");
            // Offhand rows appear only for the dark lantern, and only when it is empty or holds a
            // bound servant.
            if (dark && (content == PhylacteryContentPolicy.Content.EMPTY || bound)) {
                block(lines, "offhand.title");
                rows(lines, "offhand.damage", "offhand.soul");
            }
        } else {
            lines.add(text("hint.shift", gold("Shift")));
            // Both hint keys get the same "Alt" argument; only the key changes with emptiness.
            lines.add(text(content == PhylacteryContentPolicy.Content.EMPTY ? "hint.use" : "hint.alt", gold("Alt")));
            // When not bound, legalActive() returns false for a null kind, so kind.id() below is
            // reached only with a kind present.
            if (legalActive(player, stack, kind, bound)) {
                Component name = bound ? Component.m_237113_(PhylacteryItem.servantDisplayName(BondedServantRecord.load(stack.m_41783_()))).m_130940_(ChatFormatting.GOLD)
                        : text("name." + kind.id().m_135815_()).m_130940_(ChatFormatting.GOLD);
                lines.add(text(bound ? "key.contract" : "key.soul", ClientDistUtil.getPhylacteryProjectionKeyName().m_6881_().m_130940_(ChatFormatting.GOLD), name));
            }
        }
        // Inserting at the computed index keeps every line that was below the name after the new
        // block.
        tip.addAll(at, lines);
    }

    /**
     * Builds the passive, active and correction sections for a soul kind into out, in that order;
     * APOSTLE writes its own full layout and returns early.
     */
    private static void soul(List<Component> out, ItemStack stack, LanternSoulKind kind, Player player) {
        String id = kind.id().m_135815_();
        // REDSTONE_GOLEM gets no lines at all, even though implemented() lists it.
        if (kind == LanternSoulKind.REDSTONE_GOLEM) return;
        rows(out, "passive");
        // Computed once, so every config lookup below uses the same corrected-or-normal pair.
        boolean corrected = soulCorrected(player, stack, kind);
        switch (kind) {
            case BROOD_MOTHER -> {
                out.add(text("brood.damage", percent(kind.damage(corrected))));
                out.add(text("brood.health", percent(kind.health(corrected))));
            }
            case BONE_LORD, SKULL_LORD, WITHER_NECROMANCER, WIGHT, ENDERSENT -> {
                out.add(text("school.damage", text("school." + id), percent(kind.damage(corrected))));
                // The spell line reuses the same damage value as the damage line.
                out.add(text("school.spell", text("school." + id), percent(kind.damage(corrected))));
                out.add(text("school.resistance", text("school." + id), percent(Config.read(corrected ? Config.LANTERN_SOULS.schoolCorrectedResistance : Config.LANTERN_SOULS.schoolResistance))));
            }
            case GENERIC -> {
                // The snapshot comes from the "LanternSoul" compound; with no snapshot the GENERIC
                // case adds nothing.
                LanternSoulGenericSnapshot snapshot = LanternSoulGenericSnapshot.read(stack.m_41783_()
                        .m_128469_("LanternSoul")).orElse(null);
                if (snapshot != null) {
                    EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(snapshot.source());
                    if (type != null) out.add(text("generic.source", type.m_20676_().m_6881_().m_130940_(ChatFormatting.GOLD)));
                    UUID vessel = LanternSoulData.vesselId(stack.m_41783_());
                    // Gains count only with a player, an active generic state for this vessel, and
                    // this stack unique among the player's accessible vessels.
                    boolean active = player != null && TooltipCorrectionState.genericActive(vessel)
                            && LanternSoulCarrierPolicy.unique(PhylacteryCarrierPolicy.accessibleVessels(player), stack, vessel);
                    // The corrected ratios apply only while the soul is active.
                    boolean genericCorrected = active && TooltipCorrectionState.genericCorrected(vessel);
                    double health = LanternSoulGenericSnapshot.healthRatio(genericCorrected);
                    double combat = LanternSoulGenericSnapshot.combatRatio(genericCorrected);
                    // Health uses the health ratio and the other three use the combat ratio; for
                    // example ratio(0.25) gives "25%".
                    for (String attribute : List.of("health", "armor", "toughness", "damage"))
                        out.add(text("generic.ratio." + attribute, ratio(attribute.equals("health") ? health : combat)));
                    block(out, "generic.current");
                    // Inactive souls show "+0"; for example a snapshot health of 20 with a health
                    // ratio of 0.25 gives 5.0, shown as "+5".
                    out.add(text("generic.gain.health", gain(active ? snapshot.health() * health : 0.0)));
                    out.add(text("generic.gain.armor", gain(active ? snapshot.armor() * combat : 0.0)));
                    out.add(text("generic.gain.toughness", gain(active ? snapshot.toughness() * combat : 0.0)));
                    out.add(text("generic.gain.damage", gain(active ? snapshot.damage() * combat : 0.0)));
                }
            }
            case APOSTLE -> {
                Optional<LanternSoulApostleIdentity> identity = LanternSoulApostleIdentity.read(stack.m_41783_());
                identity.ifPresent(value -> {
                    out.add(text("apostle.identity", value.displayName().m_6881_().m_130940_(ChatFormatting.GOLD)));
                    out.add(text("apostle.title", value.titleName().m_6881_().m_130940_(ChatFormatting.GOLD)));
                });
                rows(out, "apostle.nether", "apostle.arrows", "apostle.fire", "apostle.recovery", "apostle.spread", "apostle.piglin");
                if (identity.isPresent()) {
                    block(out, "active");
                    rows(out, "apostle.burst", "apostle.active." + identity.get().title());
                }
                block(out, "correction");
                rows(out, "apostle.defense", "apostle.footfire", "apostle.doom");
                // The return skips the shared active and correction sections because this case
                // already wrote its own.
                return;
            }
            // The shown bonus is one minus the taken multiplier; a taken value of 0.7 gives
            // percent(0.3), shown as "+30%".
            case WITHER -> out.add(text("wither.ranged", percent(1.0 - Config.read(corrected ? Config.LANTERN_SOULS.witherCorrectedRangedTaken : Config.LANTERN_SOULS.witherRangedTaken))));
            // Both arguments are the breath multiplier minus one; a multiplier of 1.5 shows "+50%"
            // twice.
            case ENDER_DRAGON -> out.add(text("dragon.breath", percent(Config.read(corrected ? Config.LANTERN_SOULS.dragonCorrectedBreathMultiplier : Config.LANTERN_SOULS.dragonBreathMultiplier)-1), percent(Config.read(corrected ? Config.LANTERN_SOULS.dragonCorrectedBreathMultiplier : Config.LANTERN_SOULS.dragonBreathMultiplier)-1)));
            case VIZIER -> out.add(text("vizier.shield", percent(1.0 - Config.read(corrected ? Config.LANTERN_SOULS.vizierCorrectedCastTaken : Config.LANTERN_SOULS.vizierCastTaken))));
            case ENDER_KEEPER -> rows(out, "keeper.damage", "keeper.erosion", "keeper.heal");
            case HERESIARCH -> rows(out, "heresiarch.health", "heresiarch.rage");
            case CRONE -> rows(out, "crone.thorns", "crone.reflect", "crone.curse", "crone.magic");
            case MINISTER -> rows(out, "minister.block","minister.aura");
            case REDSTONE_MONSTROSITY -> out.add(LanternBalanceTooltipText.line("lantern.tooltip.soul_monstrosity_passive").m_130940_(ChatFormatting.DARK_PURPLE));
            default -> {}
        }
        // REDSTONE_MONSTROSITY shows its configured bomb count through decimal(), so 3.0 prints as
        // "3"; other implemented kinds use a key built from their id.
        if (implemented(kind)) {
            block(out, "active");
            if (kind == LanternSoulKind.REDSTONE_MONSTROSITY)
                out.add(text("active.redstone_monstrosity", gold(decimal(Config.read(corrected ? Config.LANTERN_SOULS.monstrosityCorrectedBombCount : Config.LANTERN_SOULS.monstrosityBombCount)))));
            else rows(out, "active." + id);
        }
        // Only these three kinds have a trailing correction section.
        switch (kind) {
            case VIZIER, ENDER_KEEPER -> { block(out, "correction"); rows(out, id + ".corrected"); }
            case CRONE -> { block(out, "correction"); rows(out, "crone.keep", "crone.speed"); }
            default -> {}
        }
    }

    /**
     * A correction shows only with a player present, a kind that defines a correction, and the
     * correction state set for this stack's vessel id.
     */
    private static boolean soulCorrected(Player player, ItemStack stack, LanternSoulKind kind) {
        return player != null && kind.correction() != null && TooltipCorrectionState.lanternCorrected(LanternSoulData.vesselId(stack.m_41783_()));
    }

    /**
     * Decides whether the key-binding line is shown: the player and stack checks must pass, and
     * the vessel id must exist and be unique among the player's accessible vessels.
     */
    private static boolean legalActive(Player player, ItemStack stack, LanternSoulKind kind, boolean bound) {
        if (player == null || !player.m_6084_() || player.m_5833_() || stack.m_41613_() != 1) return false;
        UUID id = LanternSoulData.vesselId(stack.m_41783_());
        if (id == null || !LanternSoulCarrierPolicy.unique(PhylacteryCarrierPolicy.accessibleVessels(player), stack, id)) return false;
        // A one-element array lets the Curios lambda set the flag; == matches only this exact
        // stack object, not an equal copy.
        boolean[] equipped={player.m_21205_()==stack||player.m_21206_()==stack};
        CuriosApi.getCuriosInventory(player).ifPresent(inventory -> {
            ICurioStacksHandler h = inventory.getCurios().get("lantern");
            // Each slot of the curio handler named "lantern" is checked by identity as well.
            if (h != null) for (int slot=0;slot<h.getStacks().getSlots();slot++) if (h.getStacks().getStackInSlot(slot)==stack) equipped[0]=true;
        });
        if (bound) {
            boolean hotbar = false;
            // The hotbar counts only for a bound servant, and scans at most the first nine entries
            // of the inventory list.
            for (int i = 0; i < Math.min(9, player.m_150109_().f_35974_.size()); i++) if (player.m_150109_().f_35974_.get(i) == stack) hotbar = true;
            PactState state=PactState.load(stack.m_41783_()); BondedServantRecord record=BondedServantRecord.load(stack.m_41783_());
            // A bound servant also needs a BOUND or CONFIRMING_RELEASE pact, a record with a
            // registered entity type, and an "Owner" UUID in the record's source tag matching the
            // player's.
            return (equipped[0] || hotbar) && (state == PactState.BOUND || state == PactState.CONFIRMING_RELEASE) && record != null
                    && ForgeRegistries.ENTITY_TYPES.containsKey(record.entityType()) && record.sourceNBT().m_128403_("Owner") && player.m_20148_().equals(record.sourceNBT().m_128342_("Owner"));
        }
        // A soul needs the stack equipped (hotbar alone is not enough), a soul carrier, an
        // implemented kind, and, for APOSTLE, a readable identity.
        return equipped[0] && LanternSoulCarrierPolicy.isSoulCarrier(stack) && kind != null &&
                implemented(kind) && (kind != LanternSoulKind.APOSTLE || LanternSoulApostleIdentity.read(stack.m_41783_()).isPresent());
    }

    private static boolean implemented(LanternSoulKind kind) {
        return switch(kind) {case BROOD_MOTHER,APOSTLE,WITHER,ENDER_DRAGON,VIZIER,ENDER_KEEPER,HERESIARCH,CRONE,MINISTER,REDSTONE_MONSTROSITY,REDSTONE_GOLEM->true;default->false;};
    }

    private static int afterName(List<Component> tooltip, Component name) {
        // Only the first three lines are compared by plain string; with the name at index 0 this
        // returns 1, and with no match it also falls back to 1.
        for (int i = 0; i < Math.min(3, tooltip.size()); i++) if (tooltip.get(i).getString().equals(name.getString())) return i + 1;
        return 1;
    }
    private static void rows(List<Component> out, String... keys) { for (String key : keys) out.add(text(key)); }
    private static void block(List<Component> out, String title) { out.add(text(title)); }
    /**
     * All keys get the "lantern.tooltip.final." prefix and purple styling; gold() wraps literal
     * text in gold.
     */
    private static MutableComponent text(String key,Object...args){return LanternBalanceTooltipText.line("lantern.tooltip.final."+key,args).m_130940_(ChatFormatting.DARK_PURPLE);}    private static Component gold(String value) { return Component.m_237113_(value).m_130940_(ChatFormatting.GOLD); }
    private static Component ratio(double value) { return gold(decimal(value * 100.0) + "%"); }
    /**
     * Rounds half-up to two decimals, then drops trailing zeros, so 1.236 shows "+1.24" and 5.0
     * shows "+5".
     */
    private static Component gain(double value) { return gold("+" + BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()); }
    private static Component number(double value) { return gold(String.format(Locale.ROOT, "%.3g", value)); }
    /**
     * Scales a fraction to percent with a leading plus; 0.125 shows "+12.5%".
     */
    private static Component percent(double value) { return gold(String.format(Locale.ROOT, "+%s%%", decimal(value * 100.0))); }
    /**
     * Formats with one decimal in the root locale and strips a trailing ".0", so 2.0 gives "2" and
     * 2.25 gives "2.3".
     */
    private static String decimal(double value) { return String.format(Locale.ROOT, "%.1f", value).replaceAll("\\.0$", ""); }
}
