/*
 * Grants a flat soul regeneration bonus to a player who carries at least one enabled Goety black
 * book in the inventory or book bag. A black book is a Patchouli guide book whose "patchouli:book"
 * tag names goety:black_book. The bonus is off when the config switch is off or when every such
 * book has been toggled off by GuideBookPassiveToggleHandler. On each server end-of-tick it
 * reconciles one modifier under a fixed UUID: it removes it when inactive, re-adds it when the
 * configured amount changed, and otherwise leaves it alone.
 */
package com.renvivel.goeticlegacy.event.passive;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.utils.query.InventoryQueryUtils;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class BlackBookPassiveHandler {
    private static final ResourceLocation BLACK_BOOK_ID = ResourceLocation.fromNamespaceAndPath("patchouli", "guide_book");
    private static final String PATCHOULI_BOOK_TAG      = "patchouli:book";
    private static final String GOETY_BLACK_BOOK        = "goety:black_book";

    /**
     * With a fixed UUID, each tick finds and replaces its own modifier rather than stacking a new
     * one every tick.
     */
    private static final UUID BLACK_BOOK_SOUL_REGEN_UUID = UUID.fromString("8eb9fa9d-1116-42f4-8bdf-580cb7bb7fd9");

    private static boolean isGoetyBlackBook(ItemStack stack) {
        if (stack.m_41619_()) return false;
        // Both the item id and the tag must match, because every Patchouli book shares the same
        // guide_book item. A stack without a tag is never a black book.
        if (!BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).equals(BLACK_BOOK_ID)) return false;
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return false;
        String book = tag.m_128461_(PATCHOULI_BOOK_TAG);
        return GOETY_BLACK_BOOK.equals(book);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        if (player.m_9236_().f_46443_) return;
        AttributeInstance soulRegen = player.m_21051_(ModAttributes.SOUL_REGEN.get());
        if (soulRegen == null) return;

        boolean enabled = Config.BLACK_BOOK_PASSIVE.enablePassive.get();
        // The config flag is checked first, so the inventory scan is skipped when the passive is
        // disabled.
        boolean active = enabled && !InventoryQueryUtils.collectItemsFromInventoryAndBookBag(
            player, s -> isGoetyBlackBook(s) && !GuideBookPassiveToggleHandler.isPassiveDisabled(s)
        ).isEmpty();

        AttributeModifier existing = soulRegen.m_22111_(BLACK_BOOK_SOUL_REGEN_UUID);
        if (!active) {
            if (existing != null) soulRegen.m_22120_(BLACK_BOOK_SOUL_REGEN_UUID);
            return;
        }

        double soulRegenBonus = Config.BLACK_BOOK_PASSIVE.passiveSoulRegen.get();
        // Comparing the stored amount with the config lets an edited value take effect on the next
        // tick. For example, a stored 1.0 against a configured 2.0 removes the modifier and adds
        // 2.0. The removal must come first because the attribute will not accept a second modifier
        // with the same UUID.
        if (existing == null || existing.m_22218_() != soulRegenBonus) {
            if (existing != null) soulRegen.m_22120_(BLACK_BOOK_SOUL_REGEN_UUID);
            soulRegen.m_22118_(new AttributeModifier(BLACK_BOOK_SOUL_REGEN_UUID, "black_book_passive_soul_regen",
                soulRegenBonus, AttributeModifier.Operation.ADDITION));
        }
    }
}
