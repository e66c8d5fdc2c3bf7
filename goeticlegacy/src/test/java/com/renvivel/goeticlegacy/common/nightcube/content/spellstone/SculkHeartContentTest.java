/*
 * Checks that a Sculk Heart entry loaded into a worn cube cancels a Warden's targeting of the
 * wearer. The helper posts a Forge LivingChangeTargetEvent of the mob-target kind and returns it,
 * so the test can read whether any listener cancelled it. The cube is built by hand in a fixed
 * order. Its slot handler is read from the stack, slot 0 is unlocked and loaded with the entry,
 * and the handler is saved back onto the stack. Only then is the cube worn.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.spellstone;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.item.curios.NightCubeItem;
import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeEntryService;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeItemHandler;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.NightCubeServer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import org.junit.jupiter.api.Test;

/** A spellstone in the worn cube: the Sculk Heart keeps Wardens off its wearer. */
class SculkHeartContentTest {
    private static LivingChangeTargetEvent wardenTargets(Warden warden, ServerPlayer player) {
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(warden, player,
                LivingChangeTargetEvent.LivingTargetType.MOB_TARGET);
        // Posting runs the registered listeners synchronously, so the returned event already
        // carries their verdict.
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    @Test
    void aWardenCannotTargetTheWearerOfACubeHoldingTheSculkHeart() {
        ServerLevel level = NightCubeServer.start();
        ServerPlayer player = NightCubeServer.join(level, "Listener");
        Warden warden = EntityType.f_217015_.m_20615_(level);
        // Without a cube the same event must pass uncancelled, so the later cancellation can only
        // come from the cube.
        assertFalse(wardenTargets(warden, player).isCanceled(), "without the cube");

        ResourceLocation sculk = new ResourceLocation("goeticlegacy", "sculk_heart");
        NightCubeEntryService.unlock(player, sculk);
        ItemStack cube = new ItemStack(ModItems.NIGHT_CUBE.get());
        NightCubeItemHandler handler = NightCubeItem.getHandler(cube);
        // A slot must be unlocked before an entry can be set into it.
        handler.unlockSlot(0);
        handler.setEntryLoadout(0, sculk.toString(), false);
        // The handler's changes are written onto the stack before that stack is worn.
        NightCubeItem.saveHandler(cube, handler);
        NightCubeServer.wear(player, "goeticlegacy", cube);

        LivingChangeTargetEvent event = wardenTargets(warden, player);
        assertTrue(event.isCanceled());
        // Cancelling is not enough on its own: the event's new target must also be cleared to
        // null.
        assertNull(event.getNewTarget());
    }
}
