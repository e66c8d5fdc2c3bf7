/*
 * Tests the Axis Mundi staff against an eruption turret and against the player's attributes.
 * turretOf spawns a Volcano marked as a turret through persistent data, with its owner set and
 * State IDLE. A hit through onLeftClickEntity from the crouching owner must set State to
 * DESCENDING and RemovalReason to DISMISSED, while a standing owner or a crouching stranger leaves
 * it IDLE. Two more tests check the attribute modifiers the staff grants in each hand, and that a
 * GEOMANCY_POTENCY bonus earned in the offhand stays the same after the staff moves to the main
 * hand.
 */
package com.renvivel.goeticlegacy.common.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.common.entities.neutral.Volcano;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.axis.AxisEruptionService;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.registries.ModEntities;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class AxisMundiItemTest {

    /**
     * Marks the Volcano as a turret only through persistent data, next to setTrueOwner. It sets
     * the AxisEruptionService.TAG flag, the owner's UUID under Owner and State IDLE.
     */
    private static Volcano turretOf(ServerLevel level, ServerPlayer owner) {
        Volcano turret = (Volcano) ModEntities.AXIS_ERUPTION_TURRET.get().m_20615_(level);
        turret.setTrueOwner(owner);
        turret.getPersistentData().m_128379_(AxisEruptionService.TAG, true);
        turret.getPersistentData().m_128362_("Owner", owner.m_20148_());
        turret.getPersistentData().m_128359_("State", "IDLE");
        level.m_7967_(turret);
        return turret;
    }

    @Test
    void crouchingOwnerDismissesOwnTurretWithAStaffHit() {
        ServerLevel level = TestGame.level();
        ServerPlayer owner = TestGame.player(level, "Geomancer");
        Volcano turret = turretOf(level, owner);
        ItemStack staff = new ItemStack(ModItems.AXIS_MUNDI.get());
        owner.m_20124_(Pose.CROUCHING);

        // The dismissal must report true and write both the new State and a RemovalReason.
        assertTrue(staff.m_41720_().onLeftClickEntity(staff, owner, turret));
        assertEquals("DESCENDING", turret.getPersistentData().m_128461_("State"));
        assertEquals("DISMISSED", turret.getPersistentData().m_128461_("RemovalReason"));
    }

    @Test
    void standingOwnerOrAnotherPlayerLeavesTheTurretStanding() {
        ServerLevel level = TestGame.level();
        ServerPlayer owner = TestGame.player(level, "Geomancer");
        ServerPlayer stranger = TestGame.player(level, "Stranger");
        Volcano turret = turretOf(level, owner);
        ItemStack staff = new ItemStack(ModItems.AXIS_MUNDI.get());

        // Here the owner is not crouching, and the stranger crouches but does not own the turret.
        // Both calls must return false and leave State at IDLE.
        assertFalse(staff.m_41720_().onLeftClickEntity(staff, owner, turret));
        stranger.m_20124_(Pose.CROUCHING);
        assertFalse(staff.m_41720_().onLeftClickEntity(staff, stranger, turret));
        assertEquals("IDLE", turret.getPersistentData().m_128461_("State"));
    }

    @Test
    void mainHandTakesTheConfiguredMeleeDamageAndTheOffhandOnlyTheMagic() {
        var melee = Config.TOOLS.axisMundiStaff.meleeDamage;
        // The configured value is saved so the finally block restores it whatever the assertions
        // do.
        double before = melee.get();
        ItemStack staff = new ItemStack(ModItems.AXIS_MUNDI.get());
        try {
            melee.set(12.0);
            var main = staff.m_41720_().getAttributeModifiers(EquipmentSlot.MAINHAND, staff);
            // The player's own base attack damage of 1 is taken off the configured total.
            assertEquals(11.0, main.get(Attributes.f_22281_).stream().mapToDouble(AttributeModifier::m_22218_).sum());
            var off = staff.m_41720_().getAttributeModifiers(EquipmentSlot.OFFHAND, staff);
            // The offhand grants no attack damage at all, yet it grants the same
            // MAGIC_DAMAGE_MULTIPLIER sum as the main hand.
            assertTrue(off.get(Attributes.f_22281_).isEmpty());
            assertEquals(main.get(ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get()).stream().mapToDouble(AttributeModifier::m_22218_).sum(),
                    off.get(ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get()).stream().mapToDouble(AttributeModifier::m_22218_).sum());
        } finally {
            melee.set(before);
        }
    }

    @Test
    void aStaffMovedFromTheOffhandToTheMainHandKeepsItsGeomancyBonus() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "Geomancer");
        ItemStack staff = new ItemStack(ModItems.AXIS_MUNDI.get());
        player.m_21008_(InteractionHand.OFF_HAND, staff);
        // One tick applies the held-item change to the player's attributes before the bonus is
        // read, and the bonus must be above 0.
        TestGame.tick(level, 1);
        double bonus = player.m_21133_(com.Polarice3.Goety.init.ModAttributes.GEOMANCY_POTENCY.get());
        assertTrue(bonus > 0.0);

        // The hands swapped, as the swap key does; the next tick moves the modifiers.
        player.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
        player.m_21008_(InteractionHand.MAIN_HAND, staff);
        TestGame.tick(level, 1);
        // The value must be equal, not just positive, so the staff moving between hands neither
        // loses the bonus nor adds it twice.
        assertEquals(bonus, player.m_21133_(com.Polarice3.Goety.init.ModAttributes.GEOMANCY_POTENCY.get()));
    }
}
