/*
 * Contract for item types that NightCubeContentHelper finds by checking whether a stack's item
 * implements this interface. Each hook gets the player and the shell stack, plus the Forge event
 * where there is one. Every method except getSlotType, matches and appendTooltip has a default, so
 * an implementation overrides only the events it needs. canInsert accepts every stack unless
 * overridden.
 */
package com.renvivel.goeticlegacy.api.nightcube;

import com.renvivel.goeticlegacy.utils.nightcube.NightCubeTooltip;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LootingLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

public interface INightCubeContent {
    /**
     * 槽类型
     */
    NightCubeTooltip.SlotType getSlotType();

    /**
     * 判断是否允许插入
     */
    default boolean canInsert(ItemStack content) { return true; }

    /**
     * Has no default, so each implementation decides which stacks it recognises.
     */
    boolean matches(ItemStack stack);

    default void tick(Player player, ItemStack shell) {}

    /**
     * Implementations should add to the shared bundle; it sums amounts for the same attribute and
     * operation, so several contents can contribute without overwriting one another.
     */
    default void applyAttributes(Player player, ItemStack shell, NightCubeAttributeBundle bundle) {}

    /**
     * Player-side combat hooks receive the live Forge event, so an implementation can act on the
     * event object directly; the defaults do nothing.
     */
    default void onPlayerHurt(Player player, ItemStack shell, LivingHurtEvent event) {}
    default void onPlayerDamage(Player player, ItemStack shell, LivingDamageEvent event) {}
    default void onPlayerAttack(Player player, ItemStack shell, LivingAttackEvent event) {}

    default void onTargetHurt(Player player, ItemStack shell, LivingHurtEvent event) {}
    default void onTargetDamage(Player player, ItemStack shell, LivingDamageEvent event) {}
    default void onChangeTarget(Player player, ItemStack shell, LivingChangeTargetEvent event) {}

    default void onPlayerDeath(Player player, ItemStack shell, LivingDeathEvent event) {}
    default void onKill(Player player, ItemStack shell, LivingDeathEvent event) {}
    default void onLooting(Player player, ItemStack shell, LootingLevelEvent event) {}

    /**
     * Variants for servant combat still receive the owning player and shell, not the servant.
     */
    default void onServantHurt(Player player, ItemStack shell, LivingHurtEvent event) {}
    default void onServantTargetDamage(Player player, ItemStack shell, LivingDamageEvent event) {}
    default void onServantTargetHurt(Player player, ItemStack shell, LivingHurtEvent event) {}

    default void onBreakSpeed(Player player, ItemStack shell, PlayerEvent.BreakSpeed event) {}

    default void onRemoved(Player player, ItemStack shell) {}

    /**
     * Receives the content stack rather than the shell, and writes its lines into the supplied
     * NightCubeTooltip.
     */
    void appendTooltip(Player player, ItemStack content, NightCubeTooltip tooltip);
}
