/*
 * Defines the contract for each item type that can go into the night cube. An implementation
 * matches a stack, names its slot type, supplies a display stack and adds attribute entries to a
 * shared NightCubeAttributeBundle. It can also react to player, target and servant events, and it
 * writes tooltip lines. Only getSlotType, matches and appendTooltip must be implemented. Every
 * other method defaults to doing nothing, allowing insertion, requiring neither condition, and
 * adding no bonus slots or features. Implementations such as BlackBookContent and
 * AnimalGuidebookContent hold a single INSTANCE registered through NightCubeContentHandler.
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

/**
 * 盒子内容接口：每个实现对应一种可放入盒子的物品，并为其提供被动效果（属性修改、事件响应）与提示信息。
 *
 * <p>除 {@link #getSlotType()}、{@link #matches(ItemStack)} 和 {@link #appendTooltip} 外，
 * 其余方法均有默认实现，按需重写即可。</p>
 */
public interface INightCubeContent {

    /** 返回此内容占用的盒子栏位类型。 */
    NightCubeTooltip.SlotType getSlotType();

    /**
     * 判断给定物品是否由此内容处理。
     *
     * @param stack 要检查的物品堆
     * @return 匹配时返回 true
     */
    boolean matches(ItemStack stack);

    /**
     * 返回此内容对应物品的注册 ID。
     *
     * @return 物品的 ResourceLocation，默认返回 {@code null}
     */
    @Nullable
    default ResourceLocation getItemId() {
        // A null ID makes the default getDisplayStack return the empty stack, so content that
        // keeps this default shows nothing unless it also overrides getDisplayStack.
        return null;
    }

    /**
     * 返回用于显示的物品。
     *
     * <p>默认通过 {@link #getItemId()} 从 Forge 注册表查找；ID 为空、物品不存在或为空气时返回空物品堆。</p>
     */
    default ItemStack getDisplayStack() {
        // The lookup fails soft: an ID the registry cannot resolve ends in the empty stack through
        // the null and air checks below, rather than throwing.
        ResourceLocation id = getItemId();
        if (id == null) return ItemStack.f_41583_;
        Item item = ForgeRegistries.ITEMS.getValue(id);
        if (item == null || item == Items.f_41852_) {
            return ItemStack.f_41583_;
        }
        // This is a fresh stack with no tag, so content identified by NBT must override this
        // method to show the right variant.
        return new ItemStack(item);
    }

    /** 判断物品能否放入盒子；默认允许。 */
    default boolean canInsert(ItemStack boxStack) {
        // Receives the box stack; returning false blocks insertion, and the default sets no
        // restriction.
        return true;
    }

    /** 此内容是否要求 cursed 条件；默认不要求。 */
    default boolean requireCursed() {
        return false;
    }

    /** 此内容是否要求 eldritch 条件；默认不要求。 */
    default boolean requireEldritch() {
        return false;
    }

    /** 每刻开始时调用。 */
    default void tickStart(Player player, ItemStack stack) {
    }

    /** 每刻调用。 */
    default void tick(Player player, ItemStack stack) {
    }

    /** 向属性集合写入此内容提供的属性修改。 */
    default void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle attributeBundle) {
    }

    /** 玩家受到伤害（{@link LivingHurtEvent}）时调用。 */
    default void onPlayerHurt(Player player, ItemStack stack, LivingHurtEvent event) {
    }

    /** 玩家受到伤害（{@link LivingDamageEvent}）时调用。 */
    default void onPlayerDamage(Player player, ItemStack stack, LivingDamageEvent event) {
    }

    /** 玩家受到攻击（{@link LivingAttackEvent}）时调用。 */
    default void onPlayerAttack(Player player, ItemStack stack, LivingAttackEvent event) {
    }

    /** 玩家攻击的目标受到伤害（{@link LivingHurtEvent}）时调用。 */
    default void onTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {
    }

    /** 玩家攻击的目标受到伤害（{@link LivingDamageEvent}）时调用。 */
    default void onTargetDamage(Player player, ItemStack stack, LivingDamageEvent event) {
    }

    /** 生物变更目标时调用。 */
    default void onChangeTarget(Player player, ItemStack stack, LivingChangeTargetEvent event) {
    }

    /** 玩家死亡时调用。 */
    default void onPlayerDeath(Player player, ItemStack stack, LivingDeathEvent event) {
    }

    /** 玩家击杀生物时调用。 */
    default void onKill(Player player, ItemStack stack, LivingDeathEvent event) {
    }

    /** 计算抢夺等级时调用。 */
    default void onLooting(Player player, ItemStack stack, LootingLevelEvent event) {
    }

    /** 玩家的仆从受到伤害时调用。 */
    default void onServantHurt(Player player, ItemStack stack, LivingHurtEvent event) {
    }

    /** 仆从攻击的目标受到伤害（{@link LivingDamageEvent}）时调用。 */
    default void onServantTargetDamage(Player player, ItemStack stack, LivingDamageEvent event) {
    }

    /** 仆从攻击的目标受到伤害（{@link LivingHurtEvent}）时调用。 */
    default void onServantTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {
    }

    /** 玩家的仆从死亡时调用。 */
    default void onServantDeath(Player player, ItemStack stack, LivingDeathEvent event) {
    }

    /** 计算玩家挖掘速度时调用。 */
    default void onBreakSpeed(Player player, ItemStack stack, PlayerEvent.BreakSpeed event) {
    }

    /** 此内容被移除时调用。 */
    default void onRemoved(Player player, ItemStack stack) {
    }

    /** 玩家摔落时调用。 */
    default void onLivingFall(Player player, ItemStack stack, LivingFallEvent event) {
    }

    /** 返回此内容提供的额外栏位数；默认 0。 */
    default int getBonusSlots(ItemStack boxStack) {
        // The box stack is passed in so an implementation can vary the bonus by the box's own
        // state; zero adds no slots.
        return 0;
    }

    /** 返回此内容的功能列表；默认为空。 */
    default List<ContentFeature> getFeatures() {
        // List.of() is immutable, so a caller that wants to add entries must copy the list first.
        return List.of();
    }

    /** 向盒子提示中添加此内容的说明。 */
    void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip);
}
