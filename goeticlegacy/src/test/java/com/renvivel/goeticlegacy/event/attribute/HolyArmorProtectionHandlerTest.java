/*
 * These tests check the holy armor handlers by hurting a player who wears the full set and by
 * posting Forge hurt and damage events directly. Each toggle packet sent through ModNetwork flips
 * a damage-over-time mode on that player. With the mode on, a hit lands only in part, and the rest
 * is added to "holyDotPool" in the player's persistent data, from which ticks move it into
 * "holyDotAccumulator". Magic hurts lose a share based on armor, while fire and blasts lose a
 * tenth per armor point, which the full set turns into no damage at all.
 */
package com.renvivel.goeticlegacy.event.attribute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.item.armor.HolyArmorItem;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.holyarmor.PacketHolyDotToggle;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

class HolyArmorProtectionHandlerTest {

    /** A player in the full holy set (damage delays 15 + 30 + 22 + 18 = 85%). */
    private static ServerPlayer paladin(ServerLevel level, String name) {
        ServerPlayer player = TestGame.player(level, name);
        player.m_8061_(EquipmentSlot.HEAD, new ItemStack(ModItems.HOLY_HELMET.get()));
        player.m_8061_(EquipmentSlot.CHEST, new ItemStack(ModItems.HOLY_CHESTPLATE.get()));
        player.m_8061_(EquipmentSlot.LEGS, new ItemStack(ModItems.HOLY_LEGGINGS.get()));
        player.m_8061_(EquipmentSlot.FEET, new ItemStack(ModItems.HOLY_BOOTS.get()));
        // Makes this player the loopback sender, so toggle packets sent to the server in the test
        // act on the most recently built paladin.
        SimpleChannel.setLoopbackSender(() -> player);
        return player;
    }

    /**
     * Posts a damage event with a fixed source straight to the bus, without going through the
     * player's hurt call. It returns true only if a listener cancelled the event.
     */
    private static boolean hit(ServerPlayer player, float amount) {
        return MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(player, player.m_9236_().m_269111_().m_269425_(), amount));
    }

    @Test
    void withTheDotKeyOnAHitLandsInPartAndTheRestIsDeferredToAPoolThatDrains() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = paladin(level, "Paladin");
        // A single toggle turns the deferral mode on.
        ModNetwork.INSTANCE.sendToServer(new PacketHolyDotToggle());
        CompoundTag data = player.getPersistentData();

        // With 85% deferred, a 10-point hit lands only 1.5, so health goes from 20 to 18.5, and
        // the other 8.5 goes into the pool.
        player.m_6469_(level.m_269111_().m_268989_(), 10.0F);
        assertEquals(18.5F, player.m_21223_(), 1e-5);
        assertEquals(8.5, data.m_128459_("holyDotPool"), 1e-9);

        // After one tick, part of the pool has moved into the accumulator, but the two still add
        // up to 8.5, so nothing is lost or created.
        TestGame.tick(level, 1);
        double pool = data.m_128459_("holyDotPool");
        double pending = data.m_128459_("holyDotAccumulator");
        assertTrue(pool < 8.5 && pending > 0.0);
        assertEquals(8.5, pool + pending, 1e-9);
    }

    @Test
    void aFullerPoolTakesInLessOfTheNextHit() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = paladin(level, "Fuller");
        ModNetwork.INSTANCE.sendToServer(new PacketHolyDotToggle());

        // Both events are posted directly, so each one reaches the handler. The first finds an
        // empty pool and adds its full 8.5.
        hit(player, 10.0F);
        hit(player, 10.0F);
        // The second 8.5 is divided by 1 + 8.5 / (50 + 2 x 85).
        assertEquals(8.5 + 8.5 / (1.0 + 8.5 / 220.0), player.getPersistentData().m_128459_("holyDotPool"), 1e-9);
    }

    @Test
    void withTheDotKeyOffOrOnALethalHitTheDamageLandsWhole() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = paladin(level, "Plain");

        // The mode starts off, so the event is not cancelled and the whole 10 lands.
        assertFalse(hit(player, 10.0F));
        ModNetwork.INSTANCE.sendToServer(new PacketHolyDotToggle());
        // A second toggle turns the mode back off, and the hit again lands whole.
        ModNetwork.INSTANCE.sendToServer(new PacketHolyDotToggle());
        assertFalse(hit(player, 10.0F));

        // A third toggle turns the mode on for the lethal-hit case.
        ModNetwork.INSTANCE.sendToServer(new PacketHolyDotToggle());
        // At 1 health, even the 1.5 that would land at once is fatal, so the handler must not
        // defer anything.
        player.m_21153_(1.0F);
        // The instant share alone (1.5) would kill.
        assertFalse(hit(player, 10.0F));
        // The pool stays at zero, which shows that no share of the lethal hit was deferred.
        assertEquals(0.0, player.getPersistentData().m_128459_("holyDotPool"));
    }

    @Test
    void eachPieceTakesItsArmorShareOffMagicHits() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = paladin(level, "Warded");
        // Adds up the armor value of each of the four worn pieces, read from the items themselves.
        float armor = 0;
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            armor += ((HolyArmorItem) player.m_6844_(slot).m_41720_()).m_40404_();
        }

        LivingHurtEvent magic = new LivingHurtEvent(player, level.m_269111_().m_269425_(), 10.0F);
        MinecraftForge.EVENT_BUS.post(magic);
        // The magic hit is cut by armor/25 of itself and never goes below zero. For example, armor
        // 20 gives 10 - 10 × 20/25 = 2.
        assertEquals(Math.max(0.0F, 10.0F - 10.0F * armor / 25.0F), magic.getAmount(), 1e-5);
        LivingHurtEvent fall = new LivingHurtEvent(player, level.m_269111_().m_268989_(), 10.0F);
        MinecraftForge.EVENT_BUS.post(fall);
        // A fall is not magic, so its 10 points pass through unchanged.
        assertEquals(10.0F, fall.getAmount());
    }

    @Test
    void fireAndBlastsLoseATenthPerArmorPointSoTheFullSetTakesNone() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = paladin(level, "Fireproof");

        // A tick standing in lava (4 damage).
        level.m_7731_(player.m_20183_(), net.minecraft.world.level.block.Blocks.f_49991_.m_49966_(), 3);
        TestGame.tick(level, 1);
        // Within the hurt cooldown a harder hit lands what it has over the first.
        player.hurt(level.m_269111_().m_269036_(null, null), 8.0F);
        // The player is still at full health, which shows that both the lava tick and the larger
        // blast were reduced to nothing.
        assertEquals(player.m_21233_(), player.m_21223_());
    }
}
