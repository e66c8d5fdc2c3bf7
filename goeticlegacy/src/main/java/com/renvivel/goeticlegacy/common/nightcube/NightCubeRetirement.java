/*
 * Converts a player's and their night cubes' legacy state to the current format on the server
 * thread. player clears the player-side legacy data and undoes every content's effects, but only
 * when retireLegacy reports a change. cube rewrites one stack's inventory tag and prunes
 * selections that are no longer registered, while prepare and carried run player first and then
 * cube on one stack or on every carried stack.
 */
package com.renvivel.goeticlegacy.common.nightcube;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.curios.NightCubeItem;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeEntryRegistry;
import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeProgress;
import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeRetiredEntries;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeStorage;
import com.renvivel.goeticlegacy.common.nightcube.session.NightCubeSessionService;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public final class NightCubeRetirement {
    private NightCubeRetirement() {
    }

    /**
     * Throws when called off the server thread. The whole cleanup runs only when retireLegacy on
     * the persistent data returns true, so repeated calls after that do nothing.
     */
    public static void player(ServerPlayer player) {
        if (!player.f_8924_.m_18695_()) {
            throw new IllegalStateException("NightCube retirement requires server thread");
        }
        if (NightCubeProgress.retireLegacy(player.getPersistentData())) {
            NightCubeSessionService.close(player, "release_retirement");
            NightCubeContentHandler.clearPlayerEffects(player);
            // Every registered content gets onRemoved with its representative stack, whether or
            // not this player used it.
            for (INightCubeContent content : NightCubeContentHandler.getAllContents()) {
                content.onRemoved(player, NightCubeContentHandler.getRepresentativeStack(content));
            }
            NightCubeItem.clearRetiredState(player);
        }
    }

    /**
     * Retires the player's legacy state, then the given cube.
     */
    public static void prepare(ServerPlayer player, ItemStack cube) {
        player(player);
        cube(player.m_284548_(), cube);
    }

    /**
     * Covers every main inventory slot and every equipped curio slot. Stacks that are not night
     * cubes are ignored inside cube.
     */
    public static void carried(ServerPlayer player) {
        player(player);
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            cube(player.m_284548_(), player.m_150109_().m_8020_(slot));
        }
        CuriosApi.getCuriosInventory(player).ifPresent(given -> {
            ICuriosItemHandler inventory = given;
            IItemHandlerModifiable stacks = inventory.getEquippedCurios();
            for (int slot = 0; slot < stacks.getSlots(); slot++) {
                cube(player.m_284548_(), stacks.getStackInSlot(slot));
            }
        });
    }

    /**
     * Returns true if the inventory tag was rewritten or any selection was cleared. It returns
     * false for non-cube stacks, and it throws off the server thread.
     */
    public static boolean cube(ServerLevel level, ItemStack cube) {
        if (!level.m_7654_().m_18695_()) {
            throw new IllegalStateException("NightCube retirement requires server thread");
        }
        if (!(cube.m_41720_() instanceof NightCubeItem)) {
            return false;
        }
        CompoundTag root = cube.m_41784_();
        CompoundTag inventory = root.m_128469_("Inventory");
        boolean changed = false;
        if (!NightCubeStorage.isCurrent(inventory)) {
            // Legacy inventories are rebuilt with a capacity of maxPages times 3, so 4 pages give
            // 12, then written back under the same key.
            inventory = NightCubeStorage.retireLegacy(
                    inventory,
                    ((Number) Config.read(Config.NIGHT_CUBE.maxPages)).intValue() * 3,
                    Config.read(Config.NIGHT_CUBE.initialUnlockedSlots));
            root.m_128365_("Inventory", inventory);
            changed = true;
        }
        NightCubeEntryRegistry.Snapshot definitions = NightCubeEntryRegistry.get(level.m_7654_());
        // Selections are pruned only once the registry has a positive revision. Until then no id
        // counts as unknown, so no selection is dropped.
        if (definitions.revision() > 0) {
            changed |= NightCubeRetiredEntries.clearSelections(
                    inventory,
                    id -> definitions.entries().containsKey(ResourceLocation.m_135820_(id)));
        }
        return changed;
    }
}
