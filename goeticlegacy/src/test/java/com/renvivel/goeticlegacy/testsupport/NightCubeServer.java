package com.renvivel.goeticlegacy.testsupport;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;

/**
 * The host's part of a server start for the Night Cube: the mod's data is loaded (the recipes with
 * the sacrifice definitions that the mod's RecipeManager.apply mixin adds, the advancements) and
 * ServerAboutToStartEvent is posted; a player joining; and a stack put into a curio slot.
 */
public final class NightCubeServer {
    private NightCubeServer() {
    }

    /** A fresh level whose server has loaded the mod's data (recipes, advancements) and posted ServerAboutToStartEvent. */
    public static ServerLevel start() {
        ServerLevel level = TestGame.level();
        TestGame.loadModData(level.m_7654_());
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(level.m_7654_()));
        return level;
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
