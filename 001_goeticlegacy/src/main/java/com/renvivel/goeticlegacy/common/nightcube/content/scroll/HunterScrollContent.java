/*
 * Implements the Hunter's Scroll entry. Stacks match by item registry key. When given a
 * LivingHurtEvent whose hurt entity GoetyServantHelper reports as a servant, it scales the event's
 * amount by one plus a configured multiplier. The tooltip reads that same config value, so the
 * percentage shown and the bonus applied stay in step.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.scroll;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * NightCube card — Hunter's Scroll.
 *
 * <p>While this card is active, the player deals bonus damage to any
 * entity that {@link GoetyServantHelper#isAnyServant} reports as a servant.
 * The multiplier is configurable.</p>
 */
public class HunterScrollContent implements INightCubeContent {

    public static final HunterScrollContent INSTANCE = new HunterScrollContent();

    private static final ResourceLocation ITEM_ID =
            ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "hunter_scroll");

    public static void register() { NightCubeContentHandler.register(INSTANCE); }

    // ------------------------------------------------------------------
    // INightCubeContent
    // ------------------------------------------------------------------

    @Override
    public boolean matches(ItemStack stack) {
        // getKey may return null, which the following test turns into a non-match rather than an
        // exception.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ITEM_ID);
    }

    @Override public ResourceLocation getItemId() { return ITEM_ID; }
    @Override public NightCubeTooltip.SlotType getSlotType() { return NightCubeTooltip.SlotType.SCROLL; }
    /**
     * Declares that this entry needs no cursed wearer.
     */
    @Override public boolean requireCursed() { return false; }

    @Override
    public void onTargetHurt(Player player, ItemStack card, LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        // Returns early on a null entity so the servant check never receives null.
        if (target == null) return;
        // Events on non-servants are left untouched.
        if (!GoetyServantHelper.isAnyServant(target)) return;

        // The config value is a boxed Double. Casting through double unboxes it before narrowing
        // it to float.
        float mult = (float)(double) Config.HUNTER_SCROLL.damageMultiplier.get();
        // Example: a multiplier of 0.5 on 10 damage gives 10 × 1.5 = 15. A multiplier of 0 leaves
        // the damage unchanged, and a negative multiplier lowers it.
        event.setAmount(event.getAmount() * (1.0f + mult));
    }

    @Override
    public void appendTooltip(Player player, ItemStack card, NightCubeTooltip tooltip) {
        // The int cast truncates toward zero, so a multiplier of 0.255 becomes 25.5 and shows as
        // +25%.
        int pct = (int)(Config.HUNTER_SCROLL.damageMultiplier.get() * 100);
        tooltip.add(NightCubeTooltip.SlotType.SCROLL,
            Component.m_237115_("nightcube.scrow.hunter.title"),
            Component.m_237110_("nightcube.scrow.hunter.line1",
                Component.m_237113_("+" + pct + "%").m_130940_(ChatFormatting.GOLD)));
    }
}
