/*
 * Locates a night cube stack a player opened, either by inventory slot or among equipped curios,
 * and later checks whether that same cube is still there. Both variants count a slot as valid only
 * when it holds a NightCubeItem that NightCubeItem.isSameNightCube matches to the stored stack.
 */
package com.renvivel.goeticlegacy.common.nightcube.api;

import com.renvivel.goeticlegacy.common.item.curios.NightCubeItem;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/**
 * 盒子物品来源定位符，标识盒子在玩家物品系统中的来源与位置。
 * 通过 {@link #isStillValid(Player)} 验证来源是否仍然有效。支持两种来源：
 * <ul>
 *   <li>{@link PlayerInv} — 盒子位于玩家背包中</li>
 *   <li>{@link CurioSlot} — 盒子位于玩家饰品栏中</li>
 * </ul>
 */
public sealed interface CubeSource {

    /**
     * 验证此来源引用的盒子是否仍然有效。
     *
     * @param player 目标玩家
     * @return 盒子仍在原来源位置时返回 true；否则返回 false
     */
    boolean isStillValid(Player player);

    /**
     * 背包来源的盒子定位符。
     *
     * @param inv  玩家背包
     * @param slot 背包槽位索引
     * @param stack 打开时的盒子物品栈，用于确认该槽位仍是同一个盒子
     */
    record PlayerInv(Inventory inv, int slot, ItemStack stack) implements CubeSource {
        @Override
        public boolean isStillValid(Player player) {
            // The bounds check keeps the index between 0 and m_6643_() minus one, so a null
            // inventory or an out-of-range index counts as invalid instead of failing.
            if (inv == null || slot < 0 || slot >= inv.m_6643_()) return false;
            ItemStack currentStack = inv.m_8020_(slot);
            return currentStack.m_41720_() instanceof NightCubeItem
                    && NightCubeItem.isSameNightCube(currentStack, stack);
        }
    }

    /**
     * 饰品栏来源的盒子定位符。
     *
     * @param stack 盒子物品栈，用于在已装备饰品中查找同一个盒子
     */
    record CurioSlot(ItemStack stack) implements CubeSource {
        @Override
        public boolean isStillValid(Player player) {
            if (stack == null || !(stack.m_41720_() instanceof NightCubeItem)) return false;
            // Every equipped curio slot is scanned, so the cube stays valid after moving between
            // curio slots. A player with no curios inventory gets an empty Optional and therefore
            // false.
            return CuriosApi.getCuriosInventory(player)
                    .map(handler -> {
                        ICuriosItemHandler inv = handler;
                        for (int i = 0; i < inv.getEquippedCurios().getSlots(); i++) {
                            ItemStack curioStack = inv.getEquippedCurios().getStackInSlot(i);
                            if (curioStack.m_41720_() instanceof NightCubeItem && NightCubeItem.isSameNightCube(curioStack, stack)) {
                                return true;
                            }
                        }
                        return false;
                    })
                    .orElse(false);
        }
    }
}
