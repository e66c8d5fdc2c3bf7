/*
 * Keeps the wearer able to fly, blocks lethal hits and deaths, and boosts mining speed while
 * f_35935_ is set. On the server side, tick() sets f_35936_ whenever it is off, and onRemoved()
 * clears both flight flags when neither m_7500_ nor m_5833_ is true. The hurt hook cancels any hit
 * whose amount reaches current health. The death hook cancels the death event as a second guard,
 * and refills health when it is at or below zero. The registered instance keeps per-player entries
 * in flightState.
 */
package com.renvivel.goeticlegacy.content.nightcube.spellstone;

import com.renvivel.goeticlegacy.api.nightcube.INightCubeContent;
import com.renvivel.goeticlegacy.api.nightcube.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeContentHandler;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeTooltip;

import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 创造之心 (Enigmatic Item) NightCube content.
 *
 * Effects:
 * - Invincible (cannot die)
 * - Creative flight enabled
 * - Mining speed 5x while flying
 *
 * Registry: enigmaticlegacy:enigmatic_item
 */
public class EnigmaticItemContent implements INightCubeContent {

    public static final EnigmaticItemContent INSTANCE = new EnigmaticItemContent();

    /**
     * Shared across all players through INSTANCE; an entry drops along with its Player object.
     */
    private final WeakHashMap<Player, Boolean> flightState = new WeakHashMap<>();
    private static final float DIG_SPEED_BOOST = 5.0F;

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "enigmatic_item"));
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SPELLSTONE;
    }

    @Override
    public void tick(Player player, ItemStack stack) {
        if (player.m_9236_().m_5776_()) return;
        // Players with m_7500_ set are left as they are.
        if (player.m_7500_()) return;

        try {
            flightState.put(player, true);
            // Writes the flag and calls m_6885_ only when f_35936_ is off, so a player already
            // allowed to fly costs nothing per tick.
            if (!player.m_150110_().f_35936_) {
                player.m_150110_().f_35936_ = true;
                player.m_6885_();
            }
        } catch (Exception e) {
            // On an exception, the player's entry is set to false and the tick does not fail.
            flightState.put(player, false);
        }
    }

    @Override
    public void onPlayerHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // Cancel any hit that would kill the player
        if (event.getAmount() >= player.m_21223_()) {
            // At 6 health, a 6.0 hit is cancelled and zeroed, while a 5.9 hit passes through.
            event.setCanceled(true);
            event.setAmount(0);
        }
    }

    @Override
    public void onPlayerDeath(Player player, ItemStack stack, LivingDeathEvent event) {
        // Cancel death
        event.setCanceled(true);
        // Death is cancelled in every case. Health is refilled to max only when it is at or below
        // 0, so a death with health above 0 keeps that value.
        if (player.m_21223_() <= 0.0F) {
            player.m_21153_(player.m_21233_());
        }
    }

    @Override
    public void onBreakSpeed(Player player, ItemStack stack, PlayerEvent.BreakSpeed event) {
        if (player.m_150110_().f_35935_) {
            // An original speed of 1.5 becomes 7.5 while f_35935_ is set.
            event.setNewSpeed(event.getOriginalSpeed() * DIG_SPEED_BOOST);
        }
    }

    @Override
    public void onRemoved(Player player, ItemStack stack) {
        if (player.m_9236_().m_5776_()) return;
        // Both flags are cleared only when m_7500_ and m_5833_ are both false.
        if (!player.m_7500_() && !player.m_5833_()) {
            player.m_150110_().f_35936_ = false;
            player.m_150110_().f_35935_ = false;
            player.m_6885_();
        }
        flightState.remove(player);
    }

    // No attributes for EnigmaticItem
    @Override
    public void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle bundle) {}

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        tooltip.add(NightCubeTooltip.SlotType.SPELLSTONE,
                Component.m_237113_("创造之心").m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD),
                Component.m_237113_("• 所有致死伤害无效化").m_130940_(ChatFormatting.GRAY),
                Component.m_237113_("• 启用创造飞行").m_130940_(ChatFormatting.GRAY),
                Component.m_237113_("• 飞行时补偿挖掘速度").m_130940_(ChatFormatting.GRAY));
    }

}
