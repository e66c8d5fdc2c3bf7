/*
 * Gives a spellstone wearer a limited flight window and a few passive effects, through hooks that
 * the NightCube handler calls on one registered instance. On the server side, tick() counts the
 * ticks spent with f_35935_ set into a per-player timer. Once 100 ticks are used, it clears both
 * ability flags, then runs the same timer up to 400 before granting f_35936_ again. That timer is
 * the state shared by the flight phase and the cooldown phase, and onRemoved() drops it. The
 * attribute, hurt, break-speed and tooltip hooks keep no state.
 */
package com.renvivel.goeticlegacy.content.nightcube.spellstone;

import com.Polarice3.Goety.init.ModAttributes;
import com.renvivel.goeticlegacy.api.nightcube.INightCubeContent;
import com.renvivel.goeticlegacy.api.nightcube.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeContentHandler;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeTooltip;

import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 天使之祝 (Angel Blessing) NightCube content.
 *
 * Effects:
 * - Cancels two kinds of damage (see onPlayerHurt)
 * - Wind potency +2
 * - Storm potency +2
 * - Limited creative flight: 5 seconds fly, 15 seconds cooldown (100 ticks fly / 300 ticks cooldown)
 * - 5x mining speed via BreakSpeed event (effect only applies while flying)
 *
 * Registry: enigmaticlegacy:angel_blessing
 */
public class AngleBlessingContent implements INightCubeContent {

    /**
     * Single instance handed to NightCubeContentHandler by register(), so its maps hold entries
     * for every player at once.
     */
    public static final AngleBlessingContent INSTANCE = new AngleBlessingContent();

    /**
     * Per-player counter: 0 to 99 counts ticks spent flying, and 100 to 400 counts cooldown.
     * WeakHashMap keys let an entry go once its Player object is no longer referenced elsewhere.
     */
    private final WeakHashMap<Player, Integer> timer = new WeakHashMap<>();
    private final WeakHashMap<Player, Boolean> flightState = new WeakHashMap<>();

    private static final int FLY_TIME = 100;  // 5 seconds = 100 ticks
    /**
     * The cooldown is FULL_CYCLE minus FLY_TIME, so the timer climbs from 100 to 400 before flight
     * is granted again.
     */
    private static final int FULL_CYCLE = 400; // 20 seconds = 400 ticks (5s fly + 15s cooldown)
    private static final float DIG_SPEED_BOOST = 5.0F;

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        // Matches by registry id only; an item with no registry key yields null and never matches.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "angel_blessing"));
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SPELLSTONE;
    }

    @Override
    public void tick(Player player, ItemStack stack) {
        // Nothing runs when m_5776_ is true, so the timer advances once per tick on one side only.
        if (player.m_9236_().m_5776_()) return;

        // Skip limited flight for creative players
        if (player.m_7500_()) return;

        // Limited creative flight: count ticks spent flying
        if (player.m_150110_().f_35935_) {
            // The timer advances only while f_35935_ is set, so time with flight allowed but
            // unused is not spent. A player who lands after 50 ticks keeps 50 ticks of the window.
            int tick = timer.getOrDefault(player, 0);
            timer.put(player, ++tick);

            // At 100 counted ticks both flags are cleared and m_6885_ is called. The timer stays
            // at 100, which the block below reads as the start of the cooldown in this same tick.
            if (tick >= FLY_TIME) {
                player.m_150110_().f_35935_ = false;
                player.m_150110_().f_35936_ = false;
                player.m_6885_();
                flightState.put(player, false);
            }
        }

        // Also entered right after the cutoff above. The tick that reaches 100 increments to 101
        // here, later ticks climb to 400 and reset to 0, and on the next tick the else branch
        // grants f_35936_ again, giving a cooldown of about 300 ticks.
        if (!player.m_150110_().f_35935_) {
            int cooldown = timer.getOrDefault(player, 0);

            if (cooldown >= FLY_TIME) {
                cooldown = timer.getOrDefault(player, FLY_TIME);
                timer.put(player, ++cooldown);

                if (cooldown >= FULL_CYCLE) {
                    timer.put(player, 0);
                }
            } else if (!player.m_150110_().f_35936_) {
                // Below 100, flight is granted only if f_35936_ is not already set, so m_6885_ is
                // not called on every tick.
                player.m_150110_().f_35936_ = true;
                player.m_6885_();
            }
        }
    }

    @Override
    public void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle bundle) {
        bundle.add(ModAttributes.WIND_POTENCY.get(), 2, AttributeModifier.Operation.ADDITION);
        bundle.add(ModAttributes.STORM_POTENCY.get(), 2, AttributeModifier.Operation.ADDITION);
    }

    @Override
    public void onPlayerHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        if (event.getSource().m_276093_(DamageTypes.f_268671_) ||
            event.getSource().m_276093_(DamageTypes.f_268576_)) {
            // Cancelling drops the whole hit when its source is either of the two damage types
            // checked.
            event.setCanceled(true);
        }
    }

    @Override
    public void onBreakSpeed(Player player, ItemStack stack, PlayerEvent.BreakSpeed event) {
        // Only apply speed boost while flying
        if (player.m_150110_().f_35935_) {
            // Scales the original speed, so a base of 2.0 becomes 10.0 and replaces whatever new
            // speed earlier listeners set.
            event.setNewSpeed(event.getOriginalSpeed() * DIG_SPEED_BOOST);
        }
    }

    @Override
    public void onRemoved(Player player, ItemStack stack) {
        if (player.m_9236_().m_5776_()) return;
        // Both flags are cleared only when m_7500_ and m_5833_ are both false.
        if (!player.m_7500_() && !player.m_5833_()) {
            player.m_150110_().f_35936_ = false;
            player.m_150110_().f_35935_ = false;
            player.m_6885_();
        }
        // With its timer entry removed, the player starts a full 100-tick window on the next
        // equip.
        timer.remove(player);
        flightState.remove(player);
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // Rows go under the SPELLSTONE section in the given order: a bold header first, then gray
        // lines.
        tooltip.add(NightCubeTooltip.SlotType.SPELLSTONE,
                Component.m_237113_("天使之祝").m_130944_(ChatFormatting.DARK_AQUA, ChatFormatting.BOLD),
                Component.m_237113_("• 免疫摔落伤害").m_130940_(ChatFormatting.GRAY),
                Component.m_237113_("• 有限创造飞行：").m_130940_(ChatFormatting.GRAY),
                Component.m_237113_("  每20秒获得5秒创造飞行效果").m_130940_(ChatFormatting.GRAY),
                Component.m_237113_("• +2烈风法术强效").m_130940_(ChatFormatting.GRAY),
                Component.m_237113_("• +2风暴法术强效").m_130940_(ChatFormatting.GRAY));
    }

}
