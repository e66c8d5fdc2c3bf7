/*
 * Puts Busted on each entity the player hurts and multiplies the damage when the target's max
 * health is at least a configured multiple of the player's. onTargetHurt is the only hook that
 * does any work; tick, applyAttributes and onPlayerAttack are empty overrides. appendTooltip reads
 * the same two config values as the damage check.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.book;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.api.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * "The Twist" cursed book
 *
 * - Every target hurt by the player gets the Busted effect for 400 ticks
 * - If target's max HP >= configured multiple of player's max HP, damage is multiplied by the configured factor
 */
public class TheTwistContent implements INightCubeContent {

    /**
     * The shared instance that register hands to the content handler.
     */
    public static final TheTwistContent INSTANCE = new TheTwistContent();

    private static final ResourceLocation ITEM_ID =
            ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "the_twist");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // A new ResourceLocation is built here with the same namespace and path as ITEM_ID, so
        // both must be kept the same.
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "the_twist"));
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

    @Override
    public void tick(Player player, ItemStack stack) {}

    @Override
    public void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle bundle) {}

    @Override
    public void onPlayerAttack(Player player, ItemStack stack, LivingAttackEvent event) {}

    @Override
    public void onTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // This is a reference comparison: any hurt whose source does not resolve to this same
        // player object leaves both the effect and the amount unchanged.
        if (event.getSource().m_7639_() != player) return;

        LivingEntity target = event.getEntity();

        // Always apply Busted
        target.m_7292_(new MobEffectInstance(GoetyEffects.BUSTED.get(), 400, 0));

        // Huge HP threshold: configured multiple of player max HP
        float targetMaxHealth = target.m_21233_();
        // For example, with threshold 5 and player max health 20, a target needs at least 100 max
        // health; the comparison includes equality. A multiplier of 1.5 then turns 10 damage into
        // 15.
        float playerMaxHealth = player.m_21233_();
        if (targetMaxHealth >= playerMaxHealth * Config.THE_TWIST.hugeHealthThreshold.get().floatValue()) {
            event.setAmount(event.getAmount() * Config.THE_TWIST.hugeHealthDamageMultiplier.get().floatValue());
        }
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // intValue truncates the threshold for display, so a configured 2.5 shows as 2 while the
        // check in onTargetHurt uses 2.5.
        int threshold = Config.THE_TWIST.hugeHealthThreshold.get().intValue();
        // The multiplier is shown as a percent of the whole amount, so 1.5 shows as "+150%", not
        // "+50%".
        int dmgPct = (int) (Config.THE_TWIST.hugeHealthDamageMultiplier.get() * 100);
        tooltip.add(NightCubeTooltip.SlotType.BOOK,
                Component.m_237115_("nightcube.book.the_twist.title"),
                Component.m_237110_("nightcube.book.the_twist.line1",
                        Component.m_237113_("" + threshold).m_130940_(ChatFormatting.GOLD)),
                Component.m_237110_("nightcube.book.the_twist.line2",
                        Component.m_237113_("+" + dmgPct + "%").m_130940_(ChatFormatting.GOLD)),
                Component.m_237115_("nightcube.book.the_twist.line3"),
                Component.m_237115_("nightcube.book.the_twist.line4")
        );
    }
}
