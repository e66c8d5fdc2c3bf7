/*
 * Keeps a +0.5 ADDITION modifier on the abyss spell school damage multiplier of a living
 * ServerPlayer wearing an OceanScrollItem in the scroll curio slot. The modifier is re-checked at
 * the end of every player tick and removed on logout. It uses the same fixed-id sync as the nether
 * scroll's spell bonus, with the extra condition that the player is alive.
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
public final class OceanScrollEffects {
    /**
     * Added to the abyss multiplier, and also read by OceanScrollItem for its tooltip line.
     */
    public static final double SPELL_DAMAGE_BONUS = 0.5D;
    /**
     * Its own id, separate from the nether scroll's ids, so this modifier is tracked on its own.
     */
    public static final UUID SPELL_DAMAGE = UUID.fromString("d47ca19d-19a5-478d-b57f-0080c127a535");

    private OceanScrollEffects() {
    }

    public static boolean equipped(ServerPlayer player) {
        return ItemEffectQuery.curio(
                player,
                "goeticlegacy_scroll",
                stack -> stack.m_41720_() instanceof OceanScrollItem
        ).isPresent();
    }

    public static void refresh(ServerPlayer player) {
        AttributeInstance attribute = player.m_21051_(ModAttributes.SPELL_SCHOOL_DAMAGE_MULTIPLIERS
                .get("abyss")
                .get());
        if (attribute == null) {
            return;
        }
        // A dead or unequipped player falls to the removal branch. A modifier that already matches
        // is left alone, and anything else under the id is swapped for +0.5 ADDITION.
        if (player.m_6084_() && equipped(player)) {
            AttributeModifier current = attribute.m_22111_(SPELL_DAMAGE);
            if (current == null
                    || current.m_22218_() != SPELL_DAMAGE_BONUS
                    || current.m_22217_() != AttributeModifier.Operation.ADDITION) {
                attribute.m_22120_(SPELL_DAMAGE);
                attribute.m_22118_(new AttributeModifier(
                        SPELL_DAMAGE,
                        "ocean_scroll_abyss_spell_damage",
                        SPELL_DAMAGE_BONUS,
                        AttributeModifier.Operation.ADDITION
                ));
            }
        } else {
            attribute.m_22120_(SPELL_DAMAGE);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
            refresh(player);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removes the modifier directly, without checking the slot, so the player leaves without
        // it regardless of what is equipped.
        if (event.getEntity() instanceof ServerPlayer player) {
            AttributeInstance attribute = player.m_21051_(ModAttributes.SPELL_SCHOOL_DAMAGE_MULTIPLIERS
                    .get("abyss")
                    .get());
            if (attribute != null) {
                attribute.m_22120_(SPELL_DAMAGE);
            }
        }
    }
}
