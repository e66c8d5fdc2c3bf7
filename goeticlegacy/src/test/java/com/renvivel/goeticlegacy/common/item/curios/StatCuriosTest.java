package com.renvivel.goeticlegacy.common.item.curios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.common.entities.ModEntityType;
import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.renvivel.goeticlegacy.common.item.curios.jade.JadeAttunement;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.function.Supplier;
import java.util.stream.Stream;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;

class StatCuriosTest {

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
        double base = instance.m_22135_();
        TestGame.equipCurio(player, "goeticlegacy", new ItemStack(item.get()));

        TestGame.tick(level, 1);
        assertNotEquals(base, instance.m_22135_());

        CuriosApi.getCuriosInventory(player).resolve().orElseThrow().getStacksHandler("goeticlegacy").orElseThrow()
                .getStacks().setStackInSlot(0, ItemStack.f_41583_);
        TestGame.tick(level, 1);
        assertEquals(base, instance.m_22135_(), "taken off");
    }

    @Test
    void onlyOneTempoSealAndOneCopyOfEachSageAccessoryMayBeWorn() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Collector");
        SlotContext next = new SlotContext("goeticlegacy", player, 1, false, true);
        ItemStack recurrence = new ItemStack(ModItems.RECURRENCE_SEAL.get());
        ItemStack laurel = new ItemStack(ModItems.SAGE_LAUREL.get());
        var recurrenceItem = (SpellTempoSealItem) recurrence.m_41720_();
        var laurelItem = (SageAccessoryItem) laurel.m_41720_();
        assertTrue(recurrenceItem.canEquip(next, recurrence));
        assertTrue(laurelItem.canEquip(next, laurel));

        TestGame.equipCurio(player, "goeticlegacy", new ItemStack(ModItems.SWIFT_CAST_SEAL.get()));
        TestGame.equipCurio(player, "goeticlegacy", new ItemStack(ModItems.SAGE_LAUREL.get()));

        assertFalse(recurrenceItem.canEquip(next, recurrence), "a seal of the other kind is refused too");
        assertFalse(laurelItem.canEquip(new SlotContext("goeticlegacy", player, 5, false, true), laurel));
        assertTrue(((SageAccessoryItem) ModItems.SAGE_ROBE.get()).canEquip(next, new ItemStack(ModItems.SAGE_ROBE.get())));
    }

    @Test
    void sageLaurelStopsTheLifespanOfItsWearersSummonsWhileWorn() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Sage");
        Summoned summon = new Summoned(ModEntityType.BLASTLING_SERVANT.get(), player.m_284548_());
        TestGame.equipCurio(player, "goeticlegacy", new ItemStack(ModItems.SAGE_LAUREL.get()));

        SageAccessoryRules.applySummonLifetime(summon, player, 600);
        assertEquals(600, summon.getLifespan());
        assertFalse(summon.hasLifespan());

        CuriosApi.getCuriosInventory(player).resolve().orElseThrow().getStacksHandler("goeticlegacy").orElseThrow()
                .getStacks().setStackInSlot(0, ItemStack.f_41583_);
        SageAccessoryRules.refreshSummonLifetime(summon, player);
        assertTrue(summon.hasLifespan());
    }

    @Test
    void lumenJadeTurnsLuckIntoServantDamageUntilAConfluentJadeOutranksIt() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "Jeweller");
        player.m_21051_(Attributes.f_22286_).m_22100_(10.0);
        var servantDamage = player.m_21051_(ModAttributes.SERVANT_FINAL_DAMAGE_MULTIPLIER.get());
        TestGame.equipCurio(player, "goeticlegacy", new ItemStack(ModItems.LUMEN_JADE.get()));

        // Jades sync once a second of the wearer's ticks, the first one included.
        TestGame.tick(level, 1);
        var modifier = servantDamage.m_22111_(JadeAttunement.uuidFor(JadeAttunement.Kind.LUMEN));
        assertEquals(JadeAttunement.lumenDamageFraction(10.0), modifier.m_22218_(), 1e-9);
        assertTrue(modifier.m_22218_() > 0);

        TestGame.equipCurio(player, "goeticlegacy", new ItemStack(ModItems.CONFLUENT_JADE.get()));
        TestGame.tick(level, 20);
        assertNull(servantDamage.m_22111_(JadeAttunement.uuidFor(JadeAttunement.Kind.LUMEN)));
        assertEquals(JadeAttunement.Kind.CONFLUENT, JadeAttunement.resolveActive(player));
    }

    @Test
    void marbleAmuletGrantsNoJumpBoostWithoutEnigmaticLegacy() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Marble");
        ItemStack amulet = new ItemStack(ModItems.ENIGMATIC_AMULET_MARBLE.get());

        ((EnigmaticMarbleAmuletItem) amulet.m_41720_()).curioTick(new SlotContext("goeticlegacy", player, 0, false, true), amulet);

        assertFalse(player.m_21023_(MobEffects.f_19603_));
    }
}
