/*
 * Reduces damage the player takes by a configured fraction while they cast a spell with a focus,
 * unless that focus holds an EverChargeSpell. The tooltip shows the reduction, whether tormentor
 * is enabled, and how many equipment slots in the book stack are filled. getContentId returns the
 * fixed ITEM_ID, but getItemId and matches use the id of the ModItems registry entry.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.book;

import com.Polarice3.Goety.api.items.magic.IFocus;
import com.Polarice3.Goety.common.magic.EverChargeSpell;
import com.Polarice3.Goety.utils.MobUtil;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.book.equipment.VizierEquipmentHandler;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.registries.ModItems;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Vizier Book NightCube content
 *
 * Shield: Reduces incoming damage while spell casting with a focus, except for ever-charge spells
 * Tooltip also shows the tormentor setting and the filled equipment slots of the book
 */
public class VizierBookContent implements INightCubeContent {

    /**
     * The shared instance that register hands to the content handler.
     */
    public static final VizierBookContent INSTANCE = new VizierBookContent();
    /**
     * Returned only from getContentId; item matching goes through getItemId instead.
     */
    private static final ResourceLocation ITEM_ID = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "vizier_book");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // This compares against getItemId, the registered entry's id, rather than ITEM_ID.
        return id != null && id.equals(getItemId());
    }

    @Override
    public ResourceLocation getContentId() {
        return ITEM_ID;
    }

    @Override
    public ResourceLocation getItemId() {
        return ModItems.VIZIER_BOOK.getId();
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.BOOK;
    }

    @Override
    public void onPlayerHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // The checks run in order: not casting, then no focus, then an ever-charge spell. Only
        // input that passes all three has its amount scaled.
        if (!MobUtil.isSpellCasting(player)) return;

        ItemStack focusStack = WandUtil.findFocus(player);
        if (focusStack.m_41619_()) return;

        // A focus stack whose item is not an IFocus skips this exclusion and still gets the
        // reduction.
        if (focusStack.m_41720_() instanceof IFocus focus
                && focus.getSpell() instanceof EverChargeSpell) return;

        // For example, a reduction of 0.3 turns 10 incoming damage into 7.
        float reduction = Config.VIZIER_BOOK_CONTENT.shieldDamageReduction.get().floatValue();
        event.setAmount(event.getAmount() * (1.0f - reduction));
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // The value is scaled to percent here and later formatted with no decimals, so 0.3 shows
        // as "30%".
        double shieldPct = Config.VIZIER_BOOK_CONTENT.shieldDamageReduction.get() * 100;
        boolean tormentor = Config.VIZIER_BOOK_CONTENT.tormentorEnabled.get();

        // If no handler is returned, filled stays 0 and the tooltip shows zero filled slots.
        VizierEquipmentHandler equipHandler = VizierEquipmentHandler.get(stack);
        int filled = 0;
        if (equipHandler != null) {
            // Counts the handler's slots that are not empty, in range 0 to getSlots().
            for (int i = 0; i < equipHandler.getSlots(); i++) {
                if (!equipHandler.getStackInSlot(i).m_41619_()) {
                    filled++;
                }
            }
        }

        // The slot total is the literal 5, not equipHandler.getSlots(), so the two numbers shown
        // can disagree if the handler's size differs.
        tooltip.add(NightCubeTooltip.SlotType.BOOK,
                Component.m_237115_("nightcube.book.vizier_book.title"),
                Component.m_237110_("nightcube.book.vizier_book.line_nc1",
                        Component.m_237113_(String.format("%.0f%%", shieldPct)).m_130940_(ChatFormatting.GOLD)),
                tormentor
                        ? Component.m_237115_("nightcube.book.vizier_book.line_nc2_on")
                        : Component.m_237115_("nightcube.book.vizier_book.line_nc2_off"),
                Component.m_237115_("nightcube.book.vizier_book.line_nc3_equip"),
                Component.m_237110_("nightcube.book.vizier_book.equipment",
                        Component.m_237113_(String.valueOf(filled)).m_130940_(ChatFormatting.GOLD),
                        Component.m_237113_(String.valueOf(5)).m_130940_(ChatFormatting.GOLD))
        );
    }
}
