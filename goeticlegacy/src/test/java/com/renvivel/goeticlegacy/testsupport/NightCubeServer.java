package com.renvivel.goeticlegacy.testsupport;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;

/**
 * A server started on the mod's data for the Night Cube (the recipes with the sacrifice definitions that
 * the mod's RecipeManager.apply mixin adds, the advancements); a player joining; and a stack put into a
 * curio slot.
 */
public final class NightCubeServer {
    private NightCubeServer() {
    }

    /** A fresh level whose server started on the mod's data (recipes, advancements). */
    public static ServerLevel start() {
        return TestGame.level(TestGame.modData());
    }

    /** A player joining the server (TestGame's player, who joins through the server's player list). */
    public static ServerPlayer join(ServerLevel level, String name) {
        return TestGame.player(level, name);
    }

    /** A Night Cube with the entry in the given slot (that slot opened), worn in the player's goeticlegacy slot. */
    public static ItemStack wearCubeWith(Player player, int slot, String entry) {
        ItemStack cube = new ItemStack(com.renvivel.goeticlegacy.registries.ModItems.NIGHT_CUBE.get());
        var handler = com.renvivel.goeticlegacy.common.item.curios.NightCubeItem.getHandler(cube);
        handler.unlockSlot(slot);
        handler.setEntryLoadout(slot, entry, false);
        com.renvivel.goeticlegacy.common.item.curios.NightCubeItem.saveHandler(cube, handler);
        wear(player, "goeticlegacy", cube);
        return cube;
    }

    /**
     * TestGame.equipCurio (Curios notices the new stack on the player's next living tick). Returns the
     * slot's context.
     */
    public static SlotContext wear(Player player, String slotType, ItemStack stack) {
        TestGame.equipCurio(player, slotType, stack);
        int index = CuriosApi.getCuriosInventory(player).resolve().orElseThrow()
                .getStacksHandler(slotType).orElseThrow().getSlots() - 1;
        return new SlotContext(slotType, player, index, false, true);
    }
}
