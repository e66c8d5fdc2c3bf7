/*
 * Asks the card rules the mixins consult, calling them directly. It checks whether a Dream card in
 * the inventory grants slow immunity, what speed results when negative modifiers are ignored,
 * whether a reversed Eternity card is found, and how item cooldowns scale. Each test puts a card
 * into an inventory slot and then queries the rule.
 */
package com.renvivel.goeticlegacy.common.cards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

/**
 * The card passives that the mod's mixins apply (the stand-in host applies no mixins): the rules
 * are asked here the way mixin/cards/GoldenCardLivingSpeedMixin and GoldenCardItemCooldownMixin ask them.
 */
class GoldenCardMixinRulesTest {
    @Test
    void aReversedDreamCardIgnoresOnlyTheSlowingSpeedModifiers() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Dreamer");
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        // One slowing MULTIPLY_TOTAL modifier and one speeding MULTIPLY_BASE modifier; only the
        // slowing one may be ignored.
        speed.m_22125_(new AttributeModifier(UUID.randomUUID(), "slowness", -0.5, AttributeModifier.Operation.MULTIPLY_TOTAL));
        speed.m_22125_(new AttributeModifier(UUID.randomUUID(), "haste", 0.2, AttributeModifier.Operation.MULTIPLY_BASE));

        player.m_150109_().m_6836_(0, GoldenCardItem.create(ModItems.GOLDEN_CARD_DREAM.get(), false));
        // Slot 0 is overwritten below, so only the card's reversed flag changes between the two
        // checks.
        assertFalse(GoldenCardRules.isDreamSlowImmune(player), "an upright Dream card");
        player.m_150109_().m_6836_(0, GoldenCardItem.create(ModItems.GOLDEN_CARD_DREAM.get(), true));
        assertTrue(GoldenCardRules.isDreamSlowImmune(player));
        // Dropping the -0.5 total multiplier leaves only the +0.2 base multiplier, so the speed is
        // the base times 1.2; a base of 0.1 gives 0.12.
        assertEquals(speed.m_22115_() * 1.2, GoldenCardRules.computeSpeedIgnoringNegativeModifiers(speed), 1e-9);
    }

    @Test
    void aReversedEternityCardShortensItemCooldownsButNeverBelowATick() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Timeless");
        assertFalse(GoldenCardQuery.has(player, GoldenCardKind.ETERNITY, true));
        // Slot 8 is not the held slot, so the query has to search the inventory rather than just
        // the hand.
        player.m_150109_().m_6836_(8, GoldenCardItem.create(ModItems.GOLDEN_CARD_ETERNITY.get(), true));
        assertTrue(GoldenCardQuery.has(player, GoldenCardKind.ETERNITY, true));

        double reduction = GoldenCardRules.eternityVanillaItemCooldownReduction();
        assertTrue(GoldenCardRules.scaleVanillaItemCooldown(100, reduction) < 100);
        // A reduction of 0.85 turns 100 ticks into 15; 0.99 also gives 15 because the reduction is
        // capped at 85%.
        assertEquals(15, GoldenCardRules.scaleVanillaItemCooldown(100, 0.85));
        assertEquals(15, GoldenCardRules.scaleVanillaItemCooldown(100, 0.99), "the reduction stops at 85%");
        // One tick stays one tick, because the scaled cooldown never drops below a tick while
        // there is any cooldown.
        assertEquals(1, GoldenCardRules.scaleVanillaItemCooldown(1, 0.85));
        assertEquals(0, GoldenCardRules.scaleVanillaItemCooldown(0, reduction), "no cooldown stays none");
    }
}
