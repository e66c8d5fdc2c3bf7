/*
 * Adds a bonus to hellfire damage based on the target's maximum health, for hits by the player and
 * by the player's servants, and writes the book-slot lines of the cube tooltip. register() hands
 * the single INSTANCE to NightCubeContentHandler, and matches() recognises the book by comparing
 * the stack's registry key with the book item's id. Both damage hooks share one static bonus
 * method, which reads its share and multiplier from config on every call.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.book;

import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.registries.ModItems;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.registries.ForgeRegistries;

/** 远逝之书盒子内容：狱火伤害按目标最大生命值附加额外伤害。 */
public class BygoneBookContent implements INightCubeContent {

    /**
     * One shared instance, and register() passes this same object to the handler.
     */
    public static final BygoneBookContent INSTANCE = new BygoneBookContent();

    private static final ResourceLocation ITEM_ID = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "bygone_book");

    public static void register() { NightCubeContentHandler.register(INSTANCE); }

    @Override
    public boolean matches(ItemStack stack) {
        // An item with no registry key gives null and never matches. Matching uses the registered
        // item id from getItemId, not the content id.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(getItemId());
    }

    @Override
    public ResourceLocation getContentId() {
        // The content id is a fixed location, built separately from the item id returned by
        // getItemId.
        return ITEM_ID;
    }

    @Override
    public ResourceLocation getItemId() {
        return ModItems.BYGONE_BOOK.getId();
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.BOOK;
    }

    /** 玩家造成的狱火伤害附加加成。 */
    @Override public void onTargetDamage(Player player, ItemStack stack, LivingDamageEvent event) {
        // Damage dealt by the player and damage dealt by servants use the same bonus calculation.
        applyHellfireBonus(event);
    }

    /** 仆从造成的狱火伤害附加加成。 */
    @Override public void onServantTargetDamage(Player player, ItemStack stack, LivingDamageEvent event) {
        // The servant's hit goes through the same bonus path as the player's own hit, so one
        // config pair tunes both.
        applyHellfireBonus(event);
    }

    private static void applyHellfireBonus(LivingDamageEvent event) {
        // Damage that is not hellfire is left unchanged.
        if (!ModDamageSource.hellfireAttacks(event.getSource())) return;
        LivingEntity target = event.getEntity();
        // Both config values are read on each hit, not cached in this class.
        float pct = Config.BYGONE_BOOK_CONTENT.hellfireMaxHealthPct.get().floatValue();
        float mult = Config.BYGONE_BOOK_CONTENT.hellfireDamageMultiplier.get().floatValue();
        // Max health 40, pct 0.05 and mult 2 give a bonus of 4.
        float bonus = target.m_21233_() * pct * mult;
        // The bonus is added to the amount as it stands when this handler runs, so earlier changes
        // to the amount are kept.
        event.setAmount(event.getAmount() + bonus);
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // The first two lines read the BYGONE_BOOK config group, while the two night cube lines
        // read BYGONE_BOOK_CONTENT.
        double threshold = Config.BYGONE_BOOK.neutralHealthThreshold.get();
        double magicDmg = Config.BYGONE_BOOK.magicDamageBonus.get();
        // The config stores a fraction: 0.05 is shown as "5.0%".
        double pct = Config.BYGONE_BOOK_CONTENT.hellfireMaxHealthPct.get() * 100.0;
        double dmgMult = Config.BYGONE_BOOK_CONTENT.hellfireDamageMultiplier.get();
        // Formatting shows the threshold with no decimals (3.0 gives "×3"), the magic bonus as a
        // rounded whole percent (0.25 gives "+25%"), and the multiplier to one decimal (2 gives
        // "×2.0").
        tooltip.add(
                NightCubeTooltip.SlotType.BOOK,
                Component.m_237115_("nightcube.book.bygone_book.title"),
                Component.m_237110_("nightcube.book.bygone_book.line1",
                        Component.m_237113_("×" + String.format("%.0f", threshold)).m_130940_(ChatFormatting.GOLD)),
                Component.m_237110_("nightcube.book.bygone_book.line2",
                        Component.m_237113_("+" + Math.round(magicDmg * 100) + "%").m_130940_(ChatFormatting.GOLD)),
                Component.m_237110_("nightcube.book.bygone_book.line_nc1",
                        Component.m_237113_(String.format("%.1f%%", pct)).m_130940_(ChatFormatting.GOLD)),
                Component.m_237110_("nightcube.book.bygone_book.line_nc2",
                        Component.m_237113_("×" + String.format("%.1f", dmgMult)).m_130940_(ChatFormatting.GOLD))
        );
    }
}
