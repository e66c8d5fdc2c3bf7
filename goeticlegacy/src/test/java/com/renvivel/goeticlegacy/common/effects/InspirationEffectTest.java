/*
 * Applying the Inspiration effect adds attribute modifiers whose amounts equal the configured book
 * values, and removing the effect takes them away again. The player is built once per test
 * instance. The single test applies, removes and reapplies the effect in that order, so each
 * assertion depends on the state the step before it left behind.
 */
package com.renvivel.goeticlegacy.common.effects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.registries.ModEffects;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

/** Inspiration's attribute bonuses come from the config, with a second damage tier above amplifier 0. */
class InspirationEffectTest {
    private final ServerPlayer player = TestGame.player(TestGame.level(), "Inspired");

    /**
     * Looks up the modifier with the given UUID on the player's instance of that attribute. It
     * yields null when no such modifier is present, which is what the removal check after the
     * effect is taken away relies on.
     */
    private AttributeModifier modifier(Attribute attribute, UUID id) {
        return player.m_21051_(attribute).m_22111_(id);
    }

    @Test
    void theBonusesFollowTheConfiguredTiersAndLeaveWithTheEffect() {
        player.m_7292_(new MobEffectInstance(ModEffects.INSPIRATION.get(), 200, 0));
        assertEquals(Config.read(Config.BOOKS.inspirationDamageI), modifier(Attributes.f_22281_, InspirationEffect.DAMAGE).m_22218_());

        player.m_21195_(ModEffects.INSPIRATION.get());
        assertNull(modifier(Attributes.f_22281_, InspirationEffect.DAMAGE));

        // The removal just before this means the player starts with no Inspiration modifiers. Any
        // damage amount read here therefore comes only from this amplifier-2 instance, which must
        // pick tier II.
        player.m_7292_(new MobEffectInstance(ModEffects.INSPIRATION.get(), 200, 2));
        assertEquals(Config.read(Config.BOOKS.inspirationDamageII), modifier(Attributes.f_22281_, InspirationEffect.DAMAGE).m_22218_());
        // Movement and attack speed do not grow with the amplifier.
        assertEquals(Config.read(Config.BOOKS.inspirationMovement), modifier(Attributes.f_22279_, InspirationEffect.MOVEMENT).m_22218_());
        assertEquals(Config.read(Config.BOOKS.inspirationAttackSpeed), modifier(Attributes.f_22283_, InspirationEffect.ATTACK_SPEED).m_22218_());
    }
}
