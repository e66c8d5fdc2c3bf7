/*
 * Tests the Bygone Book's passive effects while it sits in the inventory. scholar puts the book
 * into inventory slot 5, not a hand, so only carrying it is tested. One test ticks the world and
 * reads the magic damage multiplier attribute before and after the book leaves the slot. The other
 * posts LivingChangeTargetEvent on the Forge bus through aim and reads how handlers changed it,
 * before and after the mob is provoked.
 */
package com.renvivel.goeticlegacy.common.item.book;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import org.junit.jupiter.api.Test;

class BygoneBookItemTest {

    private static ServerPlayer scholar(ServerLevel level, String name) {
        ServerPlayer player = TestGame.player(level, name);
        player.m_150109_().m_6836_(5, new ItemStack(ModItems.BYGONE_BOOK.get()));
        return player;
    }

    private static void tick(ServerPlayer player) {
        TestGame.tick(player.m_284548_(), 1);
    }

    /**
     * The event is returned after posting, so a test can read the target or cancellation that
     * handlers left on it.
     */
    private static LivingChangeTargetEvent aim(LivingEntity mob, ServerPlayer player, LivingChangeTargetEvent.LivingTargetType type) {
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(mob, player, type);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    @Test
    void carryingTheFolioRaisesMagicDamageUntilItLeavesTheInventory() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = scholar(level, "Scholar");
        double base = player.m_21133_(ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get());

        // The bonus is checked only after two ticks; the expected value is the base plus 0.15.
        tick(player);
        tick(player);
        assertEquals(base + 0.15, player.m_21133_(ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get()), 1e-9);

        // Emptying slot 5 and ticking once must bring the attribute back to its base value.
        player.m_150109_().m_6836_(5, ItemStack.f_41583_);
        tick(player);
        assertEquals(base, player.m_21133_(ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get()), 1e-9);
    }

    @Test
    void netherMobsLeaveTheCarrierAloneUntilProvoked() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = scholar(level, "Envoy");
        LivingEntity skeleton = EntityType.f_20497_.m_20615_(level);
        level.m_7967_(skeleton);

        // While unprovoked, a mob's own target choice has its new target cleared to null, and a
        // behaviour-driven targeting is cancelled outright.
        assertNull(aim(skeleton, player, LivingChangeTargetEvent.LivingTargetType.MOB_TARGET).getNewTarget());
        assertTrue(aim(skeleton, player, LivingChangeTargetEvent.LivingTargetType.BEHAVIOR_TARGET).isCanceled());

        // After this call, which the test treats as the provocation, the same target request keeps
        // the player.
        skeleton.m_6703_(player);
        assertSame(player, aim(skeleton, player, LivingChangeTargetEvent.LivingTargetType.MOB_TARGET).getNewTarget());
    }
}
