/*
 * Tests the mod's curios through the Curios API. Stat curios must shift an attribute only while
 * worn, and tempo seals and sage accessories have equip limits. The sage laurel suspends summon
 * lifespans, and a lumen jade's luck bonus gives way to a confluent jade. Curios go on by a
 * right-click sent as a use-item packet or by clicks in the curios menu, and that menu refuses a
 * second amulet. Parameterized cases take items and attributes as suppliers, so registry lookups
 * happen inside each test; the amulet cases carry the enigmatic tag.
 */
package com.renvivel.goeticlegacy.common.item.curios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.common.entities.ModEntityType;
import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.renvivel.goeticlegacy.common.item.curios.jade.JadeAttunement;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.function.Supplier;
import java.util.stream.Stream;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.common.inventory.CurioSlot;
import top.theillusivec4.curios.common.network.client.CPacketOpenCurios;

class StatCuriosTest {

    /**
     * Each stat curio is paired with the attribute it moves, and the jade amulet and sage laurel
     * share MAGIC_DAMAGE_MULTIPLIER; the casts give JUnit arguments of the Supplier types the test
     * declares.
     */
    static Stream<Arguments> statCurios() {
        return Stream.of(
                Arguments.of((Supplier<Item>) ModItems.RUBY_RING, ModAttributes.MAGIC_INVUL_REDUCTION),
                Arguments.of((Supplier<Item>) ModItems.JADE_AMULET, ModAttributes.MAGIC_DAMAGE_MULTIPLIER),
                Arguments.of((Supplier<Item>) ModItems.SWIFT_CAST_SEAL, ModAttributes.CASTING_RATE),
                Arguments.of((Supplier<Item>) ModItems.RECURRENCE_SEAL, ModAttributes.FOCUS_COOLDOWN_SPEED),
                Arguments.of((Supplier<Item>) ModItems.SAGE_LAUREL, ModAttributes.MAGIC_DAMAGE_MULTIPLIER),
                Arguments.of((Supplier<Item>) ModItems.SAGE_ROBE, ModAttributes.SERVANT_AOE_RESISTANCE));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("statCurios")
    void aStatCurioChangesItsAttributeWhileWorn(Supplier<Item> item, Supplier<Attribute> attribute) {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "Wearer");
        var instance = player.m_21051_(attribute.get());
        // The attribute value before equipping is the baseline for both checks.
        double base = instance.m_22135_();
        TestGame.equipCurio(player, "goeticlegacy", new ItemStack(item.get()));

        TestGame.tick(level, 1);
        // Only a change is asserted, not its direction or size, so one test fits all six curios.
        assertNotEquals(base, instance.m_22135_());

        // Emptying slot 0 must bring back the exact baseline after one tick, so taking the curio
        // off must undo everything wearing it added.
        CuriosApi.getCuriosInventory(player).resolve().orElseThrow().getStacksHandler("goeticlegacy").orElseThrow()
                .getStacks().setStackInSlot(0, ItemStack.f_41583_);
        TestGame.tick(level, 1);
        assertEquals(base, instance.m_22135_(), "taken off");
    }

    @Test
    void onlyOneTempoSealAndOneCopyOfEachSageAccessoryMayBeWorn() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Collector");
        // Index 1 is checked first while nothing is worn, then again after two curios go on.
        SlotContext next = new SlotContext("goeticlegacy", player, 1, false, true);
        ItemStack recurrence = new ItemStack(ModItems.RECURRENCE_SEAL.get());
        ItemStack laurel = new ItemStack(ModItems.SAGE_LAUREL.get());
        var recurrenceItem = (SpellTempoSealItem) recurrence.m_41720_();
        var laurelItem = (SageAccessoryItem) laurel.m_41720_();
        assertTrue(recurrenceItem.canEquip(next, recurrence));
        assertTrue(laurelItem.canEquip(next, laurel));

        // A swift cast seal and a laurel are worn to set up the two refusals below.
        TestGame.equipCurio(player, "goeticlegacy", new ItemStack(ModItems.SWIFT_CAST_SEAL.get()));
        TestGame.equipCurio(player, "goeticlegacy", new ItemStack(ModItems.SAGE_LAUREL.get()));

        assertFalse(recurrenceItem.canEquip(next, recurrence), "a seal of the other kind is refused too");
        // A second laurel is refused at index 5 too, so the limit does not depend on the slot
        // index.
        assertFalse(laurelItem.canEquip(new SlotContext("goeticlegacy", player, 5, false, true), laurel));
        // The robe is a different sage accessory and is still accepted, since the limit is one of
        // each kind.
        assertTrue(((SageAccessoryItem) ModItems.SAGE_ROBE.get()).canEquip(next, new ItemStack(ModItems.SAGE_ROBE.get())));
    }

    @Test
    void sageLaurelStopsTheLifespanOfItsWearersSummonsWhileWorn() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Sage");
        Summoned summon = new Summoned(ModEntityType.BLASTLING_SERVANT.get(), player.m_284548_());
        TestGame.equipCurio(player, "goeticlegacy", new ItemStack(ModItems.SAGE_LAUREL.get()));

        // With the laurel worn, a 600-tick lifetime is stored but does not run.
        SageAccessoryRules.applySummonLifetime(summon, player, 600);
        assertEquals(600, summon.getLifespan());
        assertFalse(summon.hasLifespan());

        CuriosApi.getCuriosInventory(player).resolve().orElseThrow().getStacksHandler("goeticlegacy").orElseThrow()
                .getStacks().setStackInSlot(0, ItemStack.f_41583_);
        // Once the laurel is off, refreshSummonLifetime must turn the stored lifespan back on.
        SageAccessoryRules.refreshSummonLifetime(summon, player);
        assertTrue(summon.hasLifespan());
    }

    @Test
    void lumenJadeTurnsLuckIntoServantDamageUntilAConfluentJadeOutranksIt() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "Jeweller");
        // A luck base of 10.0 is the input that lumenDamageFraction is checked against.
        player.m_21051_(Attributes.f_22286_).m_22100_(10.0);
        var servantDamage = player.m_21051_(ModAttributes.SERVANT_FINAL_DAMAGE_MULTIPLIER.get());
        TestGame.equipCurio(player, "goeticlegacy", new ItemStack(ModItems.LUMEN_JADE.get()));

        // Jades sync once a second of the wearer's ticks, the first one included.
        TestGame.tick(level, 1);
        // The modifier is found by the UUID that JadeAttunement derives for LUMEN.
        var modifier = servantDamage.m_22111_(JadeAttunement.uuidFor(JadeAttunement.Kind.LUMEN));
        assertEquals(JadeAttunement.lumenDamageFraction(10.0), modifier.m_22218_(), 1e-9);
        // A positive amount shows that luck 10 really adds damage, not only that the two calls
        // agree.
        assertTrue(modifier.m_22218_() > 0);

        TestGame.equipCurio(player, "goeticlegacy", new ItemStack(ModItems.CONFLUENT_JADE.get()));
        // Twenty ticks cover one full sync interval after the confluent jade goes on.
        TestGame.tick(level, 20);
        // Once confluent jade is active, the lumen modifier is removed outright, not merely
        // outranked.
        assertNull(servantDamage.m_22111_(JadeAttunement.uuidFor(JadeAttunement.Kind.LUMEN)));
        assertEquals(JadeAttunement.Kind.CONFLUENT, JadeAttunement.resolveActive(player));
    }

    /**
     * These items are expected to land in the charm slot when right-clicked.
     */
    static Stream<Arguments> charms() {
        return Stream.of(ModItems.UMBRA_JADE, ModItems.CONFLUENT_JADE, ModItems.LUMEN_JADE, ModItems.RECURRENCE_SEAL,
                ModItems.SWIFT_CAST_SEAL).map(item -> Arguments.of((Supplier<Item>) item));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("charms")
    void aCharmIsPutOnByARightClick(Supplier<Item> item) {
        assertPutOnByARightClick(item, "charm");
    }

    @Test
    void theSageLaurelIsPutOnItsHeadByARightClick() {
        assertPutOnByARightClick(ModItems.SAGE_LAUREL, "head");
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("amulets")
    @Tag("enigmatic")
    void anAmuletIsPutOnByARightClick(Supplier<Item> item) {
        assertPutOnByARightClick(item, "charm");
    }

    static Stream<Arguments> amulets() {
        return Stream.of(ModItems.ENIGMATIC_AMULET_JADE, ModItems.ENIGMATIC_AMULET_MARBLE)
                .map(item -> Arguments.of((Supplier<Item>) item));
    }

    /**
     * Each call builds its own level from TestGame.modData; the item must leave the main hand and
     * sit in slot 0 of the named slot type.
     */
    private static void assertPutOnByARightClick(Supplier<Item> item, String slot) {
        ServerPlayer player = TestGame.player(TestGame.level(TestGame.modData()), "Charmed");
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item.get()));

        // The use-item packet goes through the player's connection handler, the server path a
        // client's click takes, rather than calling the item directly.
        player.f_8906_.handleUseItem(new ServerboundUseItemPacket(InteractionHand.MAIN_HAND));

        assertTrue(player.m_21205_().m_41619_(), "it left the hand");
        assertSame(item.get(), CuriosApi.getCuriosInventory(player).resolve().orElseThrow().getStacksHandler(slot)
                .orElseThrow().getStacks().getStackInSlot(0).m_41720_());
    }

    /**
     * Each item is paired with the slot type the menu must put it in; FROST_CROWN comes from
     * Goety's item registry, not this mod's.
     */
    static Stream<Arguments> wornInTheirSlots() {
        return Stream.of(
                Arguments.of((Supplier<Item>) ModItems.ECHOES_PACK, "back"),
                Arguments.of((Supplier<Item>) ModItems.SAGE_ROBE, "body"),
                Arguments.of((Supplier<Item>) ModItems.PHYLACTERY, "charm"),
                Arguments.of((Supplier<Item>) ModItems.GALE_PLUME_FAN, "charm"),
                Arguments.of((Supplier<Item>) com.Polarice3.Goety.common.items.ModItems.FROST_CROWN, "head"));
    }

    @ParameterizedTest(name = "{0} in {1}")
    @MethodSource("wornInTheirSlots")
    void aCurioIsPutOnInItsSlotThroughTheCuriosMenu(Supplier<Item> item, String slot) {
        ServerPlayer player = TestGame.player(TestGame.level(TestGame.modData()), "Dresser");
        player.m_150109_().m_6836_(0, new ItemStack(item.get()));
        // Handling CPacketOpenCurios for the player opens the menu that is then read from
        // player.f_36096_.
        new CPacketOpenCurios().m_5797_(player.connection);
        AbstractContainerMenu menu = player.f_36096_;
        var stacks = CuriosApi.getCuriosInventory(player).resolve().orElseThrow().getStacksHandler(slot).orElseThrow().getStacks();
        // The target is the CurioSlot whose handler is this slot type's stacks, compared by
        // identity; orElseThrow fails if the menu has none.
        Slot target = menu.f_38839_.stream().filter(s -> s instanceof CurioSlot curio && curio.getItemHandler() == stacks)
                .findFirst().orElseThrow();

        menu.m_150399_(0, 0, ClickType.PICKUP, player);
        // Two PICKUP clicks move the stack from menu slot 0 to the target by way of the cursor.
        menu.m_150399_(target.f_40219_, 0, ClickType.PICKUP, player);

        assertSame(item.get(), target.m_7993_().m_41720_());
        assertTrue(menu.m_142621_().m_41619_(), "nothing left on the cursor");
    }

    @Test
    @Tag("enigmatic")
    void theCuriosMenuRefusesASecondAmulet() {
        ServerPlayer player = TestGame.player(TestGame.level(TestGame.modData()), "Twice");
        TestGame.equipCurio(player, "charm", new ItemStack(ModItems.ENIGMATIC_AMULET_JADE.get()));
        player.m_150109_().m_6836_(0, new ItemStack(ModItems.ENIGMATIC_AMULET_MARBLE.get()));
        new CPacketOpenCurios().m_5797_(player.connection);
        AbstractContainerMenu menu = player.f_36096_;
        // The first empty CurioSlot of any type is chosen, so the refusal does not hang on one
        // particular slot.
        Slot free = menu.f_38839_.stream().filter(s -> s instanceof CurioSlot && s.m_7993_().m_41619_()).findFirst().orElseThrow();

        menu.m_150399_(0, 0, ClickType.PICKUP, player);
        menu.m_150399_(free.f_40219_, 0, ClickType.PICKUP, player);

        assertTrue(free.m_7993_().m_41619_(), "the free charm slot stays empty");
        // After the refused drop, the marble amulet is still on the cursor.
        assertSame(ModItems.ENIGMATIC_AMULET_MARBLE.get(), menu.m_142621_().m_41720_());
    }

    @Test
    void marbleAmuletGrantsNoJumpBoostWithoutEnigmaticLegacy() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Marble");
        // curioTick is called once directly, with a context at index 0, outside any real curio
        // slot.
        ItemStack amulet = new ItemStack(ModItems.ENIGMATIC_AMULET_MARBLE.get());

        ((EnigmaticMarbleAmuletItem) amulet.m_41720_()).curioTick(new SlotContext("goeticlegacy", player, 0, false, true), amulet);

        // No f_19603_ effect may follow that tick in a run without Enigmatic Legacy.
        assertFalse(player.m_21023_(MobEffects.f_19603_));
    }
}
