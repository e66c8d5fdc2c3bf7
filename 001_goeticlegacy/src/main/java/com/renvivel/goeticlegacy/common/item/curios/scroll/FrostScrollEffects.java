/*
 * Keeps a +0.5 additive modifier on the player's frost spell-school damage multiplier attribute
 * while a Frost scroll is worn and the player is alive. This is checked at the end of every server
 * player tick. Logout removes the modifier so it is not left on the player.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.registries.ModAttributes;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class FrostScrollEffects {
    /**
     * The item tooltip also reads this value, so the bonus it shows matches the one applied.
     */
    public static final double SPELL_DAMAGE_BONUS = 0.50D;
    public static final UUID SPELL_DAMAGE = UUID.fromString("d47ca19d-19a5-478d-b57f-0080c127a537");

    private FrostScrollEffects() {
    }

    public static boolean equipped(final ServerPlayer player) {
        return ItemEffectQuery.curio(player, "goeticlegacy_scroll",
                stack -> stack.m_41720_() instanceof FrostScrollItem).isPresent();
    }

    public static void refresh(final ServerPlayer player) {
        // Players without this attribute are skipped entirely.
        AttributeInstance attribute = player.m_21051_(ModAttributes.SPELL_SCHOOL_DAMAGE_MULTIPLIERS.get("frost").get());
        if (attribute == null) return;
        if (player.m_6084_() && equipped(player)) {
            AttributeModifier current = attribute.m_22111_(SPELL_DAMAGE);
            // A modifier under the same id with a different amount or operation is replaced, so
            // after this step the attribute carries exactly 0.5 by addition. A matching modifier
            // is left alone, so it is not rewritten each tick.
            if (current == null || current.m_22218_() != SPELL_DAMAGE_BONUS
                    || current.m_22217_() != AttributeModifier.Operation.ADDITION) {
                attribute.m_22120_(SPELL_DAMAGE);
                attribute.m_22118_(new AttributeModifier(SPELL_DAMAGE,
                        "frost_scroll_frost_spell_damage", SPELL_DAMAGE_BONUS,
                        AttributeModifier.Operation.ADDITION));
            }
        } else {
            // Unequipping the scroll or dying clears the bonus on the next tick.
            attribute.m_22120_(SPELL_DAMAGE);
        }
    }

    @SubscribeEvent
    public static void tick(final TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) refresh(player);
    }

    @SubscribeEvent
    public static void logout(final PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            AttributeInstance attribute = player.m_21051_(ModAttributes.SPELL_SCHOOL_DAMAGE_MULTIPLIERS.get("frost").get());
            if (attribute != null) attribute.m_22120_(SPELL_DAMAGE);
        }
    }
}
