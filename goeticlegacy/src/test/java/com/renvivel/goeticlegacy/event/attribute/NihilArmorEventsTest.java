/*
 * These tests cover the nihil armor handlers. They check immunity to void damage and levitation,
 * random evasion, worn-out pieces that stop counting, a melee bonus, fire and blast reduction,
 * marks that change later damage, periodic healing, and a domain that opens when a wearer is hurt
 * below a health threshold. Config values are shared between tests, so before each test the
 * evasion and trigger chances are saved and evasion is set to zero, and after each test both
 * values are restored. The helpers place the wearer at x 0.5 and mobs at chosen x positions on the
 * same line, so the x value sets the distance between them.
 */
package com.renvivel.goeticlegacy.event.attribute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.armor.NihilArmorItem;
import com.renvivel.goeticlegacy.common.item.armor.domain.NihilDomainService;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.nihilarmor.PacketNihilDomain;
import com.renvivel.goeticlegacy.registries.ModEffects;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import com.renvivel.goeticlegacy.utils.NihilMarkHelper;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NihilArmorEventsTest {
    /**
     * The slots follow the same order as the item array in wear, so wearing n pieces fills head
     * first, then chest, legs and feet.
     */
    private static final EquipmentSlot[] SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    /**
     * Holds the configured chances read before a test, so that restore can put them back after
     * tests that change them.
     */
    private double evasion;
    private double triggerChance;

    @BeforeEach
    void noRandomDodges() {
        // Dodges are random; the tests that do not look at them switch them off.
        TestGame.start();
        evasion = Config.ITEMS.nihilArmor.evasionChancePerPiece.get();
        // The trigger chance is saved on every run because only some tests raise it to 1.0.
        triggerChance = Config.ITEMS.nihilDomain.armorTriggerChance.get();
        Config.ITEMS.nihilArmor.evasionChancePerPiece.set(0.0);
    }

    @AfterEach
    void restore() {
        Config.ITEMS.nihilArmor.evasionChancePerPiece.set(evasion);
        Config.ITEMS.nihilDomain.armorTriggerChance.set(triggerChance);
    }

    /**
     * Equips the first `pieces` entries in order. Values above 4 index past the end of both
     * arrays.
     */
    private static void wear(LivingEntity entity, int pieces) {
        var items = new net.minecraft.world.item.Item[]{ModItems.NIHIL_HELMET.get(), ModItems.NIHIL_CHESTPLATE.get(),
                ModItems.NIHIL_LEGGINGS.get(), ModItems.NIHIL_BOOTS.get()};
        for (int i = 0; i < pieces; i++) {
            entity.m_8061_(SLOTS[i], new ItemStack(items[i]));
        }
    }

    /**
     * Places the mob at the wearer's y and z, so a mob at x 2.5 is 2 blocks from a wearer at x
     * 0.5.
     */
    private static LivingEntity mob(ServerLevel level, double x) {
        LivingEntity mob = EntityType.f_20497_.m_20615_(level);
        mob.m_7678_(x, 64, 0.5, 0, 0);
        level.m_7967_(mob);
        return mob;
    }

    private static ServerPlayer wearer(ServerLevel level, String name, int pieces) {
        ServerPlayer player = TestGame.player(level, name);
        player.m_7678_(0.5, 64, 0.5, 0, 0);
        wear(player, pieces);
        return player;
    }

    /**
     * Builds a damage source of the void damage type, looked up in the level's damage type
     * registry.
     */
    private static DamageSource voidDamage(ServerLevel level) {
        return new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268724_));
    }

    /**
     * Posts a damage event straight to the bus and counts a cancelled event as 0 damage.
     */
    private static float damage(LivingEntity target, DamageSource source, float amount) {
        LivingDamageEvent event = new LivingDamageEvent(target, source, amount);
        return MinecraftForge.EVENT_BUS.post(event) ? 0.0F : event.getAmount();
    }

    @Test
    void theSetTurnsAsideTheVoidAndItsHelmetRefusesLevitation() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = wearer(level, "Voidwalker", 3);

        // Three pieces let 2.5 of the 10 points of void damage through.
        assertEquals(2.5F, TestGame.hurt(player, voidDamage(level), 10.0F), 1e-5);
        wear(player, 4);
        // With the fourth piece worn, the void damage lands as 0.
        assertEquals(0.0F, TestGame.hurt(player, voidDamage(level), 10.0F));

        MobEffectEvent.Applicable levitation = new MobEffectEvent.Applicable(player, new MobEffectInstance(MobEffects.f_19620_, 100));
        MinecraftForge.EVENT_BUS.post(levitation);
        // The helmet denies levitation but leaves the mod's own effect allowed.
        assertSame(Event.Result.DENY, levitation.getResult());
        MobEffectEvent.Applicable mark = new MobEffectEvent.Applicable(player, new MobEffectInstance(ModEffects.NIHIL.get(), 100));
        MinecraftForge.EVENT_BUS.post(mark);
        assertSame(Event.Result.ALLOW, mark.getResult());
    }

    @Test
    void intactPiecesDodgeWithTheirEvasionChanceAndWornOutOnesDoNot() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = wearer(level, "Dodger", 4);
        DamageSource blow = level.m_269111_().m_269333_(mob(level, 2.5));
        // Each of the four intact pieces adds 0.25 evasion, which makes a dodge certain, so the
        // 6-point blow lands as 0.
        Config.ITEMS.nihilArmor.evasionChancePerPiece.set(0.25);

        assertEquals(0.0F, TestGame.hurt(player, blow, 6.0F));

        for (EquipmentSlot slot : SLOTS) {
            ItemStack piece = player.m_6844_(slot);
            // Damaging each piece by its full durability wears it out. countPieces then no longer
            // counts it, and dodges stop.
            piece.m_41622_(piece.m_41776_(), player, p -> { });
        }
        assertEquals(0, NihilArmorItem.countPieces(player));
        assertEquals(6.0F, TestGame.hurt(player, blow, 6.0F));
    }

    @Test
    void aWornOutPieceStaysOnOnePointAndGivesNoModifiers() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = wearer(level, "Tattered", 1);
        ItemStack helmet = player.m_6844_(EquipmentSlot.HEAD);
        // One tick applies the helmet's armor modifier, which must match the configured helmet
        // armor.
        TestGame.tick(level, 1);
        assertEquals(Config.read(Config.ITEMS.nihilArmor.armorHelmet), player.m_21133_(Attributes.f_22284_), 1e-9);

        // Even after damage beyond its maximum, the helmet stops one point short of breaking and
        // the stack remains.
        helmet.m_41622_(helmet.m_41776_() + 5, player, p -> { });
        assertEquals(helmet.m_41776_() - 1, helmet.m_41773_());
        assertFalse(helmet.m_41619_());
        // The next tick removes the worn-out piece's modifiers, so the wearer's armor drops to 0.
        TestGame.tick(level, 1);
        assertEquals(0.0, player.m_21133_(Attributes.f_22284_), 1e-9, "its armor comes off the wearer");
        assertEquals(0, NihilArmorItem.countPieces(player));
    }

    @Test
    void aFullSetStrengthensItsWearersMeleeBlowsOnly() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = wearer(level, "Striker", 4);
        LivingEntity target = mob(level, 2.5);

        // A direct blow from a full-set wearer goes from 10 to 11.5.
        assertEquals(11.5F, TestGame.hurt(target, level.m_269111_().m_269075_(player), 10.0F), 1e-5);
        // This hit comes from another mob with the wearer as owner rather than from the wearer
        // directly, so it stays at 10.
        assertEquals(10.0F, TestGame.hurt(mob(level, 6.5), level.m_269111_().m_269104_(mob(level, 4.5), player), 10.0F), 1e-5);
    }

    @Test
    void aWearersBlastIsNoMeleeBlowAndTheSetTakesFireAndBlastsOff() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = wearer(level, "Pyre", 4);
        LivingEntity target = mob(level, 2.5);

        // The wearer's own blast (a level.explode by the player) is not strengthened.
        target.hurt(level.m_269111_().m_269036_(player, player), 10.0F);
        assertEquals(target.m_21233_() - 10.0F, target.m_21223_(), 1e-5);
        // Places lava at the wearer's feet, and one tick lets it burn the wearer.
        level.m_7731_(player.m_20183_(), net.minecraft.world.level.block.Blocks.f_49991_.m_49966_(), 3);
        TestGame.tick(level, 1);
        assertEquals(player.m_21233_(), player.m_21223_(), "a tenth per armor point comes off lava");
    }

    @Test
    void blowsFromAWearerMarkTheTargetAndMarksShiftLaterDamage() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = wearer(level, "Marker", 1);
        LivingEntity target = mob(level, 2.5);
        LivingEntity bystander = mob(level, 4.5);

        // Even with one piece, the wearer's blow lands unchanged at 5 and marks the target.
        assertEquals(5.0F, TestGame.hurt(target, level.m_269111_().m_269075_(player), 5.0F), 1e-5);
        assertTrue(NihilMarkHelper.isMarked(target));
        // A marked target takes 30% more; a marked attacker deals 30% less.
        assertEquals(13.0F, TestGame.hurt(target, level.m_269111_().m_269333_(bystander), 10.0F), 1e-5);
        // When the marked target attacks, its blow is cut by 30%, so 10 becomes 7.
        assertEquals(7.0F, damage(bystander, level.m_269111_().m_269333_(target), 10.0F), 1e-5);
    }

    @Test
    void aFullSetMendsItsWearerEveryFortyTicks() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = wearer(level, "Mended", 4);
        player.m_21153_(10.0F);

        // A tick count of 41 is off the forty-tick beat, so health stays at 10.
        player.f_19797_ = 41;
        TestGame.tick(level, 1);
        assertEquals(10.0F, player.m_21223_());
        // A tick count of 80 lands on the beat, so the full set heals 1 point, from 10 to 11.
        player.f_19797_ = 80;
        TestGame.tick(level, 1);
        assertEquals(11.0F, player.m_21223_());
    }

    @Test
    void aHurtWearerBelowTheThresholdOpensADomainThatMarksEnemiesAndCloses() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = wearer(level, "Domain", 4);
        LivingEntity enemy = mob(level, 3.5);
        // A trigger chance of 1.0 makes the domain open on the first qualifying hurt.
        Config.ITEMS.nihilDomain.armorTriggerChance.set(1.0);
        // Starting at 12 health, the 2-point hit below leaves 10, which puts the wearer under the
        // threshold.
        player.m_21153_(12.0F);

        player.m_6469_(level.m_269111_().m_269425_(), 2.0F);
        assertTrue(NihilDomainService.active(player));
        // Opening the domain starts the cooldown on the chestplate item.
        assertTrue(player.m_36335_().m_41519_(ModItems.NIHIL_CHESTPLATE.get()));
        // The last domain packet sent is a start, not a stop.
        assertFalse(TestGame.lastSent(ModNetwork.INSTANCE, PacketNihilDomain.class).stopped());

        TestGame.tick(level, 5);
        // Within 5 ticks, the domain has marked the enemy standing 3 blocks away.
        assertTrue(NihilMarkHelper.isMarked(enemy));
        // After 80 ticks in total, the domain is closed and a stop packet has been sent.
        TestGame.tick(level, 75);
        assertFalse(NihilDomainService.active(player));
        assertTrue(TestGame.lastSent(ModNetwork.INSTANCE, PacketNihilDomain.class).stopped());
    }

    @Test
    void theDomainCooldownSurvivesDeathIntoTheRespawnedPlayer() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = wearer(level, "Reborn", 4);
        Config.ITEMS.nihilDomain.armorTriggerChance.set(1.0);
        player.m_21153_(12.0F);
        player.m_6469_(level.m_269111_().m_269425_(), 2.0F);
        // Sixty ticks of the cooldown run out before the player dies.
        TestGame.tick(level, 60);

        ServerPlayer respawned = TestGame.killAndRespawn(player);
        assertFalse(NihilDomainService.active(respawned));
        assertTrue(respawned.m_36335_().m_41519_(ModItems.NIHIL_CHESTPLATE.get()));
        // The cooldown carries over to the respawned player, and 99 ticks later it is still
        // running.
        TestGame.tick(level, 99);
        assertTrue(respawned.m_36335_().m_41519_(ModItems.NIHIL_CHESTPLATE.get()));
        TestGame.tick(level, 1);
        assertFalse(respawned.m_36335_().m_41519_(ModItems.NIHIL_CHESTPLATE.get()), "160 - 60 ticks were left");
    }
}
