/*
 * Ties Night Cube book effects to the enigmaticaddons false_justice item, which needs a cursed
 * holder. isEffectActive gates the player-side parts. When the original item is registered, the
 * player must also hold that book (checked through InventoryQueryUtils.hasBook); when it is not
 * registered, any non-null player counts as active. applyAttributes adds a true-damage ratio,
 * onTargetHurt scales the player's outgoing damage, onServantHurt scales damage taken by servants,
 * and appendTooltip builds lines from the same Config values.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.book;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.api.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.utils.query.InventoryQueryUtils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * False Justice (EnigmaticAddons).
 *
 * Requires a cursed holder:
 * - Player: damage dealt scaled by a configurable multiplier (while active)
 * - Servant: damage taken scaled by a configurable multiplier;
 *   true damage / piercing true damage ratios added (while active)
 */
public class FalseJusticeContent implements INightCubeContent {

    /**
     * Single shared instance; register() hands this same object to NightCubeContentHandler, and it
     * keeps no per-player fields.
     */
    public static final FalseJusticeContent INSTANCE = new FalseJusticeContent();

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    private static final ResourceLocation ITEM_ID = ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "false_justice");

    @Override
    public boolean matches(ItemStack stack) {
        // Compares the stack item's registry key with the same enigmaticaddons:false_justice id
        // held in ITEM_ID; an item without a registry key yields null and never matches.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "false_justice"));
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
    public boolean requireCursed() {
        return true;
    }

    // ========== Helpers ==========

    /** Whether the original item "False Justice" from EnigmaticAddons is registered. */
    private static boolean isOriginalItemPresent() {
        // The item counts as present only when the lookup returns neither null nor Items.f_41852_;
        // either result gives false.
        return ForgeRegistries.ITEMS.getValue(ITEM_ID) != null
                && ForgeRegistries.ITEMS.getValue(ITEM_ID) != Items.f_41852_;
    }

    /**
     * Check if the player-specific effect should be active.
     * - Original item present: check if original book is in slot (permission gate)
     * - Not present: always active
     */
    private boolean isEffectActive(@Nullable Player player) {
        // A null player is treated as inactive, so appendTooltip called with a null player leaves
        // out the player line.
        if (player == null) return false;
        if (isOriginalItemPresent()) {
            // With the original item registered, this check only asks whether the player also
            // holds that book in a book slot.
            return InventoryQueryUtils.hasBook(player, ITEM_ID);
        }
        return true;
    }

    // ========== Attribute application ==========

    @Override
    public void applyAttributes(Player player, ItemStack stack,
                                NightCubeAttributeBundle bundle) {
        // When inactive, neither the attribute nor the servant piercing bonus is added; both sit
        // behind this one gate.
        if (!isEffectActive(player)) return;
        // The attribute and the servant piercing bonus get the same trueDamageRatio config value,
        // added flat. For example, a ratio of 0.25 adds 0.25 to each.
        bundle.add(ModAttributes.TRUE_DAMAGE_RATIO.get(),
                Config.FALSE_JUSTICE.trueDamageRatio.get(),
                AttributeModifier.Operation.ADDITION);
        bundle.addServantPiercingBonus(Config.FALSE_JUSTICE.trueDamageRatio.get());
    }

    // ========== Combat events ==========

    @Override
    public void onTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        if (!isEffectActive(player)) return;
        // Multiplies the hurt amount in place; for example, 8 damage with a multiplier of 1.5
        // becomes 12.
        event.setAmount(event.getAmount() * Config.FALSE_JUSTICE.playerDamageMultiplier.get().floatValue());
    }

    @Override
    public void onServantHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // There is no isEffectActive gate here, so servant damage is scaled whenever this hook is
        // called; 10 damage at a multiplier of 1.2 becomes 12.
        event.setAmount(event.getAmount() * Config.FALSE_JUSTICE.servantDamageMultiplier.get().floatValue());
    }

    @Override
    public void onServantTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {}

    // ========== Tooltip ==========

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        boolean active = isEffectActive(player);
        // Turns the multiplier into a bonus percentage, and the int cast truncates toward zero:
        // 1.5 gives 50, and 1.255 gives 25.
        int servantDmgPct = (int)((Config.FALSE_JUSTICE.servantDamageMultiplier.get() - 1.0) * 100);

        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237115_("nightcube.book.false_justice.title"));
        if (active) {
            lines.add(Component.m_237115_("nightcube.book.false_justice.line_player"));
        }
        // The servant line depends on whether the original item is registered. With it, a fixed
        // text is shown; without it, the piercing ratio is shown as a percentage, so 0.25 appears
        // as +25%.
        if (isOriginalItemPresent()) {
            lines.add(Component.m_237115_("nightcube.book.false_justice.line_servant_true_dmg"));
        } else {
            int trueDmgPct = (int) (Config.FALSE_JUSTICE.trueDamageRatio.get() * 100);
            lines.add(Component.m_237110_("nightcube.book.false_justice.line_servant_piercing",
                    Component.m_237113_("+" + trueDmgPct + "%").m_130940_(ChatFormatting.GOLD)));
        }
        lines.add(Component.m_237110_("nightcube.book.false_justice.line_vuln",
                Component.m_237113_("+" + servantDmgPct + "%").m_130940_(ChatFormatting.GOLD)));

        // The number of lines varies with active, so the list is turned into an array for the
        // varargs BOOK section.
        tooltip.add(NightCubeTooltip.SlotType.BOOK, lines.toArray(new Component[0]));
    }
}
