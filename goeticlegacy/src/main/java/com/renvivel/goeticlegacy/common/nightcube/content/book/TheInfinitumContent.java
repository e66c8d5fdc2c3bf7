/*
 * Grants stat modifiers that grow with how many of seven abyss conditions the player meets, and
 * keeps the player fed while an Eldritch Pan is held. countAbyssItems adds one point for each
 * condition met. applyAttributes multiplies each configured bonus by that count and adds the
 * result to the bundle, and appendTooltip recomputes the same products for display. tick does not
 * use the count and only checks for the pan. register hands the shared INSTANCE to
 * NightCubeContentHandler, and the class keeps no per-player state, so one instance serves every
 * player.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.book;

import auviotre.enigmatic.addon.handlers.SuperAddonHandler;

import com.aizistral.enigmaticlegacy.items.EldritchPan;
import com.aizistral.enigmaticlegacy.registries.EnigmaticItems;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.api.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.utils.query.InventoryQueryUtils;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * "The Infinitum" passive bonus
 *
 * Per abyss item (values from config):
 * - Armor, armor toughness and max health bonus
 * - Magic damage bonus
 * - Final damage multiplier bonus
 * - Final damage multiplier bonus for servants
 * - Invulnerability reduction for servants
 * - Knockback resistance
 *
 * While an Eldritch Pan is held, the food level never drops below 7.
 *
 * Abyss items:
 * 1. Violence Scroll (Enigmatic Addons curio)
 * 2. Desolation Ring (curio)
 * 3. Eldritch Amulet (curio)
 * 4. Chaos Elytra (curio)
 * 5. Eldritch Pan (held item)
 * 6. Forbidden Fruit consumed
 * 7. Abyss boost active
 */
public class TheInfinitumContent implements INightCubeContent {

    /**
     * The single shared instance; its fields are constants, so it holds nothing that differs
     * between players.
     */
    public static final TheInfinitumContent INSTANCE = new TheInfinitumContent();

    /**
     * Compared against the registry key of a stack's item in matches and returned from getItemId.
     */
    private static final ResourceLocation ITEM_ID =
            ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "the_infinitum");

    // Abyss item resource locations
    private static final ResourceLocation VIOLENCE_SCROLL =
            ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "violence_scroll");
    private static final ResourceLocation DESOLATION_RING =
            ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "desolation_ring");
    private static final ResourceLocation ELDRITCH_AMULET =
            ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "eldritch_amulet");
    private static final ResourceLocation CHAOS_ELYTRA =
            ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "chaos_elytra");

    /**
     * Passes INSTANCE to NightCubeContentHandler; nothing in this class registers it otherwise.
     */
    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        // An item with no registry key gives a null id, which fails the match instead of throwing
        // on equals.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ITEM_ID);
    }

    @Override
    public ResourceLocation getItemId() {
        return ITEM_ID;
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.BOOK;
    }

    @Override
    public boolean requireEldritch() {
        return true;
    }

    @Override
    public void tick(Player player, ItemStack stack) {
        // The food level is only raised, never lowered: at 3 it becomes 7, and at 12 it stays 12.
        // This runs on every tick call, whatever the abyss count.
        if (isHoldingEldritchPan(player) && player.m_36324_().m_38702_() < 7) {
            player.m_36324_().m_38705_(7);
        }
    }

    /**
     * The main hand is checked first and the off hand only if the main hand fails, so a pan in
     * either hand counts once.
     */
    private boolean isHoldingEldritchPan(Player player) {
        // If the EldritchPan class cannot be loaded at runtime, the catch reports false, so tick
        // and the abyss count go on without that check.
        try {
            ItemStack mainHand = player.m_21205_();
            if (mainHand.m_41720_() instanceof EldritchPan) return true;
            ItemStack offHand = player.m_21206_();
            return offHand.m_41720_() instanceof EldritchPan;
        } catch (NoClassDefFoundError ignored) {
            return false;
        }
    }

    /**
     * Each of the seven checks adds at most one, so the result is always between 0 and 7. Two
     * copies of the same item still count once, because each check only asks whether the item is
     * present.
     */
    private int countAbyssItems(Player player) {
        int count = 0;

        // 1. Violence Scroll
        if (InventoryQueryUtils.hasItemInCurios(player, VIOLENCE_SCROLL)) count++;
        // 2. Desolation Ring
        if (InventoryQueryUtils.hasItemInCurios(player, DESOLATION_RING)) count++;
        // 3. Eldritch Amulet
        if (InventoryQueryUtils.hasItemInCurios(player, ELDRITCH_AMULET)) count++;
        // 4. Chaos Elytra
        if (InventoryQueryUtils.hasItemInCurios(player, CHAOS_ELYTRA)) count++;
        // 5. Eldritch Pan
        if (isHoldingEldritchPan(player)) count++;
        // 6. Forbidden Fruit consumed
        if (hasConsumedForbiddenFruit(player)) count++;
        // 7. Abyss boost active
        if (isAbyssBoosted(player)) count++;

        return count;
    }

    /**
     * A NoClassDefFoundError from the fruit lookup is treated as "not consumed", so the count
     * drops that condition instead of failing.
     */
    private boolean hasConsumedForbiddenFruit(Player player) {
        try {
            return EnigmaticItems.FORBIDDEN_FRUIT.haveConsumedFruit(player);
        } catch (NoClassDefFoundError ignored) {
            return false;
        }
    }

    /**
     * As with the fruit, a class that cannot be loaded counts as "not boosted".
     */
    private boolean isAbyssBoosted(Player player) {
        try {
            return SuperAddonHandler.isAbyssBoost(player);
        } catch (NoClassDefFoundError ignored) {
            return false;
        }
    }

    @Override
    public void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle bundle) {
        // With no abyss conditions met, the method returns before touching the bundle, so no
        // zero-valued modifiers are added.
        int abyssCount = countAbyssItems(player);
        if (abyssCount <= 0) return;

        // The count is widened to double once, so every product below is a double. For example,
        // with armorBonus 0.05 and three abyss items, the first modifier is 0.15 MULTIPLY_BASE,
        // which adds 15% of the base value.
        double mul = abyssCount;

        // Armor, toughness, max health: multiplied per abyss item
        bundle.add(Attributes.f_22284_, Config.THE_INFINITUM.armorBonus.get() * mul,
                AttributeModifier.Operation.MULTIPLY_BASE);
        bundle.add(Attributes.f_22285_, Config.THE_INFINITUM.toughnessBonus.get() * mul,
                AttributeModifier.Operation.MULTIPLY_BASE);
        bundle.add(Attributes.f_22276_, Config.THE_INFINITUM.maxHealthBonus.get() * mul,
                AttributeModifier.Operation.MULTIPLY_BASE);

        // Magic damage per abyss item
        bundle.add(ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get(),
                Config.THE_INFINITUM.magicDamageBonus.get() * mul,
                AttributeModifier.Operation.ADDITION);

        // Final damage, servant final damage, invulnerability reduction, knockback resistance per abyss item
        bundle.addFinalDamageBonus(Config.THE_INFINITUM.finalDamageBonus.get() * mul);
        bundle.add(ModAttributes.SERVANT_FINAL_DAMAGE_MULTIPLIER.get(),
                Config.THE_INFINITUM.servantFinalDamageBonus.get() * mul,
                AttributeModifier.Operation.ADDITION);
        bundle.add(ModAttributes.SERVANT_INVUL_REDUCTION.get(),
                Config.THE_INFINITUM.servantInvulReduction.get() * mul,
                AttributeModifier.Operation.ADDITION);
        // This is a flat addition: a configured 0.1 with all seven conditions met adds 0.7.
        bundle.add(Attributes.f_22278_,
                Config.THE_INFINITUM.knockbackResistance.get() * mul,
                AttributeModifier.Operation.ADDITION);
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // Calculate preview values if player is available
        int abyssCount = player != null ? countAbyssItems(player) : 0;
        // The config values are read unscaled here and multiplied by abyssCount below. With a null
        // player, abyssCount is 0, so every preview shows zero in gray.
        double armorBonus = Config.THE_INFINITUM.armorBonus.get();
        double toughnessBonus = Config.THE_INFINITUM.toughnessBonus.get();
        double maxHpBonus = Config.THE_INFINITUM.maxHealthBonus.get();
        double magicBonus = Config.THE_INFINITUM.magicDamageBonus.get();
        double finalDmg = Config.THE_INFINITUM.finalDamageBonus.get();
        double servantFinal = Config.THE_INFINITUM.servantFinalDamageBonus.get();
        int servantInvul = Config.THE_INFINITUM.servantInvulReduction.get();
        double knockbackRes = Config.THE_INFINITUM.knockbackResistance.get();

        // pct truncates, so float rounding can lower a value by one. For example, a bonus of 0.29
        // with one item gives 28.999999999999996 and shows 28%, while applyAttributes still uses
        // 0.29.
        int armorPct = pct(armorBonus * abyssCount);
        int toughPct = pct(toughnessBonus * abyssCount);
        int hpPct = pct(maxHpBonus * abyssCount);
        int magicPct = pct(magicBonus * abyssCount);
        int finalPct = pct(finalDmg * abyssCount);
        int servantPct = pct(servantFinal * abyssCount);
        // The invulnerability reduction is an int product shown as a bare number, not a
        // percentage.
        int invul = servantInvul * abyssCount;
        // String.format uses the default locale, so the decimal separator can be a comma. For
        // example, 0.1 times 3 shows as 0.3.
        String kbStr = String.format("%.1f", knockbackRes * abyssCount);

        // Gold marks at least one met condition; gray means the values shown are all zero.
        ChatFormatting baseColor = abyssCount > 0 ? ChatFormatting.GOLD : ChatFormatting.GRAY;

        // The pan line writes the literal "7", which matches the floor hard-coded in tick, so the
        // two must change together.
        tooltip.add(NightCubeTooltip.SlotType.BOOK,
                Component.m_237115_("nightcube.book.the_infinitum.title"),
                Component.m_237119_(),
                Component.m_237115_("nightcube.book.the_infinitum.section_passive"),
                Component.m_237115_("nightcube.book.the_infinitum.desc"),
                Component.m_237115_("nightcube.book.the_infinitum.line_detach"),
                Component.m_237110_("nightcube.book.the_infinitum.line_pan_desc",
                        Component.m_237113_("7").m_130940_(ChatFormatting.GOLD)),
                Component.m_237119_(),
                Component.m_237115_("nightcube.book.the_infinitum.section_stats"),
                Component.m_237110_("nightcube.book.the_infinitum.line_armor",
                        Component.m_237113_("+" + armorPct + "%").m_130940_(baseColor)),
                Component.m_237110_("nightcube.book.the_infinitum.line_toughness",
                        Component.m_237113_("+" + toughPct + "%").m_130940_(baseColor)),
                Component.m_237110_("nightcube.book.the_infinitum.line_health",
                        Component.m_237113_("+" + hpPct + "%").m_130940_(baseColor)),
                Component.m_237110_("nightcube.book.the_infinitum.line_magic",
                        Component.m_237113_("+" + magicPct + "%").m_130940_(baseColor)),
                Component.m_237110_("nightcube.book.the_infinitum.line_final_damage",
                        Component.m_237113_("+" + finalPct + "%").m_130940_(baseColor)),
                Component.m_237110_("nightcube.book.the_infinitum.line_servant_damage",
                        Component.m_237113_("+" + servantPct + "%").m_130940_(baseColor)),
                Component.m_237110_("nightcube.book.the_infinitum.line_servant_invul",
                        Component.m_237113_("+" + invul).m_130940_(baseColor)),
                Component.m_237110_("nightcube.book.the_infinitum.line_knockback",
                        Component.m_237113_("+" + kbStr).m_130940_(baseColor)),
                Component.m_237119_(),
                Component.m_237110_("nightcube.book.the_infinitum.line_abyss_count",
                        Component.m_237113_(String.valueOf(abyssCount)).m_130940_(abyssCount > 0 ? ChatFormatting.GOLD : ChatFormatting.GRAY))
        );
    }

    /**
     * The double-to-int cast truncates toward zero and drops any fractional percent, for example
     * 0.157 gives 15.
     */
    private static int pct(double ratio) {
        return (int) (ratio * 100);
    }
}
