/*
 * Checks the two timing resolvers for a server player. The casting rate attribute divides a
 * spell's cast time, and a SpellTimingEvent listener can change the rate before it is used; the
 * focus cooldown speed attribute divides a focus cooldown the same way. Worked numbers: 40 ticks
 * at rate 2 gives 20, and at rate 4 (doubled by the listener) gives 10; 100 ticks at speed 2 gives
 * 50, and at speed 0.5 gives 200.
 */
package com.renvivel.goeticlegacy.common.attribute;

import static org.junit.jupiter.api.Assertions.*;

import com.Polarice3.Goety.api.items.magic.IFocus;
import com.Polarice3.Goety.api.magic.ISpell;
import com.renvivel.goeticlegacy.api.attribute.SpellTimingEvent;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.function.Consumer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;

/**
 * Casting rate and focus cooldown speed as Goety's wand and focus cooldowns apply them; joined through
 * mixin/goety/WandTimingMixin (cast duration) and FocusTimingMixin (cooldown start), called the way they call.
 */
class SpellTimingAttributesTest {
    @Test
    void castingRateShortensTheCastAndAListenerCanChangeTheRate() {
        ServerLevel level = TestGame.level();
        ServerPlayer caster = TestGame.player(level, "quick caster");
        ISpell meteor = ((IFocus) ModItems.METEOR_FOCUS.get()).getSpell();
        assertEquals(40, SpellTimingResolver.cast(meteor, caster, 40), "a plain caster keeps the spell's own time");

        caster.m_21051_(ModAttributes.CASTING_RATE.get()).m_22100_(2.0);
        assertEquals(20, SpellTimingResolver.cast(meteor, caster, 40));

        Consumer<SpellTimingEvent> doubler = event -> {
            // The listener is on the global bus, so it checks both the caster and the CAST clock
            // and leaves every other timing event alone.
            if (event.caster() == caster && event.clock() == SpellTimingEvent.Clock.CAST) event.setRate(event.rate() * 2);
        };
        MinecraftForge.EVENT_BUS.addListener(doubler);
        try {
            assertEquals(10, SpellTimingResolver.cast(meteor, caster, 40), "another mod's listener doubles the rate");
        } finally {
            // Removed in finally so a failed assert does not leave the doubler active for later
            // tests.
            MinecraftForge.EVENT_BUS.unregister(doubler);
        }
    }

    @Test
    void focusCooldownSpeedScalesThePlayersFocusCooldowns() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "cooldown caster");
        player.m_21051_(ModAttributes.FOCUS_COOLDOWN_SPEED.get()).m_22100_(2.0);
        assertEquals(50, FocusCooldownResolver.resolve(player, ModItems.METEOR_FOCUS.get(), 100));
        player.m_21051_(ModAttributes.FOCUS_COOLDOWN_SPEED.get()).m_22100_(0.5);
        // A speed below 1 divides into a longer cooldown: 100 / 0.5 = 200.
        assertEquals(200, FocusCooldownResolver.resolve(player, ModItems.METEOR_FOCUS.get(), 100), "a slower speed lengthens it");
    }
}
