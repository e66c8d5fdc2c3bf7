/*
 * Gives a player extra attack damage while the offhand item is an AxisMundiItem, VoidShapingStaff
 * or WildBiomeStaff and the StaffOffhandBuff config entry is on. On each player tick it builds the
 * same modifier again and either puts it on the attack damage attribute or takes it off, so the
 * bonus follows the offhand item without keeping any state of its own.
 */
package com.renvivel.goeticlegacy.event.common;

import com.Polarice3.Goety.config.ItemConfig;
import com.renvivel.goeticlegacy.common.item.AxisMundiItem;
import com.renvivel.goeticlegacy.common.item.WildBiomeStaff;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;

import java.util.UUID;

import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class StaffOffhandHandler {

    /**
     * The fixed UUID lets the modifier built fresh on each tick match the one already on the
     * attribute, so the bonus does not stack and can still be found for removal.
     */
    private static final UUID GOETIC_STAFF_OFFHAND_UUID = UUID.fromString("a8c3f1e2-5b7d-4f9a-8e1c-6d2b4a0f3c7e");
    private static final String MODIFIER_NAME = "Goetic Staff Offhand Proficiency";
    /**
     * With MULTIPLY_TOTAL the final value is scaled by 1 plus this amount: an attack damage total
     * of 8 becomes 8 × 1.25 = 10.
     */
    private static final double DAMAGE_MULTIPLIER = 0.25;

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase does the work, so the check runs once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        if (player == null) return;

        ItemStack offhand = player.m_21206_();
        boolean hasGoeticStaff = offhand.m_41720_() instanceof AxisMundiItem
                || offhand.m_41720_() instanceof VoidShapingStaff
                || offhand.m_41720_() instanceof WildBiomeStaff;
        boolean buffEnabled = hasGoeticStaff && ItemConfig.StaffOffhandBuff.get();

        AttributeInstance attackDmg = player.m_21051_(Attributes.f_22281_);
        // With no attack damage attribute there is nothing to change.
        if (attackDmg == null) return;

    AttributeModifier modifier = new AttributeModifier(
        GOETIC_STAFF_OFFHAND_UUID, MODIFIER_NAME,
                DAMAGE_MULTIPLIER, AttributeModifier.Operation.MULTIPLY_TOTAL
        );

        // Checking before adding keeps the same UUID from going onto the attribute twice. The
        // removal branch drops the bonus as soon as the staff leaves the offhand or the config is
        // switched off.
        if (buffEnabled) {
            if (!attackDmg.m_22109_(modifier)) {
                attackDmg.m_22125_(modifier);
            }
        } else {
            if (attackDmg.m_22109_(modifier)) {
                attackDmg.m_22130_(modifier);
            }
        }
    }
}
