/*
 * Keeps an ordered list of registered INightCubeContent handlers and routes player events to the
 * contents stored inside the Night Cube a player wears in a Curios slot. Each dispatch method
 * finds the worn cube with findPlayerNightCube. It then turns the cube's slots into SlotEntry
 * pairs with getActiveContents, which asks getContent for the first registered handler matching
 * each slot stack. Finally it calls the matching callback on every pair in slot order. The
 * registry is static and shared, so register must run before any dispatch can find content;
 * nothing is cached, so later registrations take effect on the next call.
 */
package com.renvivel.goeticlegacy.utils.nightcube;

import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.renvivel.goeticlegacy.api.nightcube.INightCubeContent;
import com.renvivel.goeticlegacy.content.item.curios.NightCubeItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LootingLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/**
 * Registry + dispatcher for {@link INightCubeContent} implementations.
 */
public class NightCubeContentHandler {

    /**
     * Pairs a matched handler with the stack read from the cube slot, and that stack is what each
     * callback receives as its stack argument.
     */
    public record SlotEntry(INightCubeContent content, ItemStack stack) {}

    /**
     * Registration order is match priority: getContent returns the earliest entry whose matches
     * accepts a stack, so a later handler matching the same items is never reached, and duplicates
     * are not rejected.
     */
    private static final List<INightCubeContent> REGISTRY = new ArrayList<>();

    public static void register(INightCubeContent content) {
        REGISTRY.add(content);
    }

    /**
     * Get the first matching content for an ItemStack, or null.
     */
    public static INightCubeContent getContent(ItemStack stack) {
        // A stack for which m_41619_ is true yields null without asking any handler, so registered
        // contents are never consulted for such stacks.
        if (stack.m_41619_()) return null;
        for (INightCubeContent content : REGISTRY) {
            if (content.matches(stack)) return content;
        }
        return null;
    }

    /**
     * Scan the player's Curios slots for a NightCubeItem.
     */
    public static ItemStack findPlayerNightCube(Player player) {
        // When the player has no Curios inventory the Optional is empty and ItemStack.f_41583_ is
        // returned, which every caller in this class tests with m_41619_ before doing any work.
        Optional<ICuriosItemHandler> curiosHandler = CuriosApi.getCuriosInventory(player).resolve();
        if (curiosHandler.isEmpty()) return ItemStack.f_41583_;
        // Walks every slot group and every index and returns the first NightCubeItem found, so if
        // two cubes are worn only the one reached first in the map's iteration order is used.
        for (ICurioStacksHandler stacksHandler : curiosHandler.get().getCurios().values()) {
            for (int i = 0; i < stacksHandler.getSlots(); i++) {
                ItemStack stack = stacksHandler.getStacks().getStackInSlot(i);
                if (!stack.m_41619_() && stack.m_41720_() instanceof NightCubeItem) {
                    return stack;
                }
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * Collect active contents from the Night Cube's item handler.
     */
    public static List<SlotEntry> getActiveContents(ItemStack nightCube) {
        List<SlotEntry> result = new ArrayList<>();
        NightCubeItemHandler handler = NightCubeItem.getHandler(nightCube);
        for (int i = 0; i < handler.getSlots(); i++) {
            ItemStack slotStack = handler.getStackInSlot(i);
            // Slots that no handler matches, including those flagged by m_41619_, are left out, so
            // the list can be shorter than the slot count or empty.
            INightCubeContent content = getContent(slotStack);
            if (content != null) {
                result.add(new SlotEntry(content, slotStack));
            }
        }
        return result;
    }

    // --- Event Dispatchers ---

    public static void dispatchPlayerHurt(Player player, LivingHurtEvent event) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube)) {
            e.content().onPlayerHurt(player, e.stack(), event);
        }
    }

    public static void dispatchPlayerDamage(Player player, LivingDamageEvent event) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube)) {
            e.content().onPlayerDamage(player, e.stack(), event);
        }
    }

    public static void dispatchPlayerAttack(Player player, LivingAttackEvent event) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube)) {
            e.content().onPlayerAttack(player, e.stack(), event);
        }
    }

    public static void dispatchTargetHurt(Player player, LivingHurtEvent event) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube)) {
            e.content().onTargetHurt(player, e.stack(), event);
        }
    }

    public static void dispatchServantHurt(Player player, LivingHurtEvent event) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube)) {
            e.content().onServantHurt(player, e.stack(), event);
        }
    }

    public static void dispatchServantTargetHurt(Player player, LivingHurtEvent event) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube)) {
            e.content().onServantTargetHurt(player, e.stack(), event);
        }
    }

    public static void dispatchTargetDamage(Player player, LivingDamageEvent event) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube)) {
            e.content().onTargetDamage(player, e.stack(), event);
        }
    }

    public static void dispatchServantTargetDamage(Player player, Summoned servant, LivingDamageEvent event) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube)) {
            e.content().onServantTargetDamage(player, e.stack(), event);
        }
    }

    public static void dispatchChangeTarget(Player player, LivingChangeTargetEvent event) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube)) {
            e.content().onChangeTarget(player, e.stack(), event);
        }
    }

    public static void dispatchPlayerDeath(Player player, LivingDeathEvent event) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube)) {
            e.content().onPlayerDeath(player, e.stack(), event);
        }
    }

    /**
     * Takes the same LivingDeathEvent type as dispatchPlayerDeath; which of the two a caller picks
     * decides whether contents get onKill or onPlayerDeath.
     */
    public static void dispatchKill(Player player, LivingDeathEvent event) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube)) {
            e.content().onKill(player, e.stack(), event);
        }
    }

    /**
     * Unlike the event dispatchers, this passes only the player and slot stack, since tick
     * receives no event object.
     */
    public static void dispatchPlayerTick(Player player) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube)) {
            e.content().tick(player, e.stack());
        }
    }

    public static void dispatchBreakSpeed(Player player, PlayerEvent.BreakSpeed event) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube)) {
            e.content().onBreakSpeed(player, e.stack(), event);
        }
    }

    /**
     * Takes the cube stack directly instead of searching the player's slots, so contents of a cube
     * that has already left its Curios slot can still each receive onRemoved.
     */
    public static void dispatchRemoved(Player player, ItemStack nightCube) {
        if (nightCube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(nightCube)) {
            e.content().onRemoved(player, e.stack());
        }
    }

    public static void dispatchLooting(Player player, LootingLevelEvent event) {
        ItemStack cube = findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        for (SlotEntry e : getActiveContents(cube)) {
            e.content().onLooting(player, e.stack(), event);
        }
    }

    /**
     * Notifies a single content stack rather than a whole cube: only the first matching handler
     * gets onRemoved, and a stack no handler matches is ignored.
     */
    public static void dispatchRemovedStack(Player player, ItemStack contentStack) {
        INightCubeContent content = getContent(contentStack);
        if (content != null) {
            content.onRemoved(player, contentStack);
        }
    }
}
