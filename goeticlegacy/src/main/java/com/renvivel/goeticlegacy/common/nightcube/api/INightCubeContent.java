/*
 * Defines the contract for every night cube content entry. An entry must say which stacks it
 * accepts, name its slot type and write its tooltip; these are the three methods with no default.
 * Everything else defaults to inert behaviour, so an entry overrides only the event hooks it
 * needs, and each hook receives the player and the core stack alongside the Forge event. Identity
 * flows from getItemId: the content id falls back to it, and the display stack is resolved from it
 * through the Forge item registry.
 */
package com.renvivel.goeticlegacy.common.nightcube.api;

import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LootingLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.registries.ForgeRegistries;

public interface INightCubeContent {

    /**
     * Falls back to the item id, so an entry that overrides neither method returns null here too.
     */
    default ResourceLocation getContentId() {
        return getItemId();
    }

    NightCubeTooltip.SlotType getSlotType();

    boolean matches(ItemStack stack);

    @Nullable
    default ResourceLocation getItemId() {
        return null;
    }

    /**
     * Resolves getItemId to an item and returns a fresh one-item stack. A null id, an id the
     * registry does not hold, or an id resolving to Items.f_41852_ each yield ItemStack.f_41583_
     * instead.
     */
    default ItemStack getDisplayStack() {
        ResourceLocation id = getItemId();
        if (id == null) {
            return ItemStack.f_41583_;
        }
        Item item = ForgeRegistries.ITEMS.getValue(id);
        if (item == null || item == Items.f_41852_) {
            return ItemStack.f_41583_;
        }
        return new ItemStack(item);
    }

    default boolean canInsert(ItemStack stack) {
        return true;
    }

    @Deprecated(forRemoval = false)
    default boolean requireCursed() {
        return false;
    }

    @Deprecated(forRemoval = false)
    default boolean requireEldritch() {
        return false;
    }

    default void tickStart(Player player, ItemStack core) {
    }

    default void tick(Player player, ItemStack core) {
    }

    default void applyAttributes(Player player, ItemStack core, NightCubeAttributeBundle attrs) {
    }

    default void onPlayerHurt(Player player, ItemStack core, LivingHurtEvent event) {
    }

    default void onPlayerDamage(Player player, ItemStack core, LivingDamageEvent event) {
    }

    default void onPlayerAttack(Player player, ItemStack core, LivingAttackEvent event) {
    }

    default void onTargetHurt(Player player, ItemStack core, LivingHurtEvent event) {
    }

    default void onTargetDamage(Player player, ItemStack core, LivingDamageEvent event) {
    }

    default void onChangeTarget(Player player, ItemStack core, LivingChangeTargetEvent event) {
    }

    default void onPlayerDeath(Player player, ItemStack core, LivingDeathEvent event) {
    }

    default void onKill(Player player, ItemStack core, LivingDeathEvent event) {
    }

    default void onLooting(Player player, ItemStack core, LootingLevelEvent event) {
    }

    default void onServantHurt(Player player, ItemStack core, LivingHurtEvent event) {
    }

    default void onServantTargetDamage(Player player, ItemStack core, LivingDamageEvent event) {
    }

    default void onServantTargetHurt(Player player, ItemStack core, LivingHurtEvent event) {
    }

    default void onServantDeath(Player player, ItemStack core, LivingDeathEvent event) {
    }

    default void onBreakSpeed(Player player, ItemStack core, PlayerEvent.BreakSpeed event) {
    }

    default void onRemoved(Player player, ItemStack core) {
    }

    default void onLivingFall(Player player, ItemStack core, LivingFallEvent event) {
    }

    /**
     * No extra slots unless an entry overrides this for the given core stack.
     */
    default int getBonusSlots(ItemStack core) {
        return 0;
    }

    /**
     * The default List.of() is immutable, so callers must not add to the returned list.
     */
    default List<ContentFeature> getFeatures() {
        return List.of();
    }

    /**
     * Implementations add their lines through NightCubeTooltip.add under their slot type, as the
     * book entries do.
     */
    void appendTooltip(Player player, ItemStack core, NightCubeTooltip tooltip);
}
