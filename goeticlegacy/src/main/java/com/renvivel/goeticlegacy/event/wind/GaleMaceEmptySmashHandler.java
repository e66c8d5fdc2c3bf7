package com.renvivel.goeticlegacy.event.wind;

import com.renvivel.goeticlegacy.common.item.wind.GaleMaceItem;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Arms an empty-air smash when a player starts swinging a gale mace while a smash attack is
 * possible, and performs it on the next landing if that happens within {@link #MAX_ARMED_TICKS}.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GaleMaceEmptySmashHandler {

    private static final String ARMED_AT = "GoeticLegacyGaleMaceEmptySmashAt";
    private static final String ARMED_FALL = "GoeticLegacyGaleMaceEmptySmashFall";
    private static final String ARMED_HAND = "GoeticLegacyGaleMaceEmptySmashHand";
    private static final String SUPPRESS_SWING = "GoeticLegacyGaleMaceSuppressSwing";

    /** Maximum number of ticks between arming and landing for the smash to still fire. */
    private static final long MAX_ARMED_TICKS = 40L;

    private GaleMaceEmptySmashHandler() {
    }

    /**
     * Records the swing start (time, fall distance, hand) once per swing; the suppress flag is
     * cleared when the player stops swinging.
     */
    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        // Arming is done only on the server, once per tick at END.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_) {
            return;
        }
        Player player = event.player;
        CompoundTag data = player.getPersistentData();
        // When the swing ends the suppress flag is lifted, so the next swing can arm again.
        if (!player.f_20911_) {
            data.m_128473_(SUPPRESS_SWING);
            return;
        }
        // SUPPRESS_SWING limits arming to once per swing. A swing with f_20913_ above 1 is also
        // skipped.
        if (data.m_128471_(SUPPRESS_SWING) || player.f_20913_ > 1 || !GaleMaceItem.canSmashAttack(player)) {
            return;
        }
        InteractionHand hand = player.f_20912_;
        if (!(player.m_21120_(hand).m_41720_() instanceof GaleMaceItem)) {
            return;
        }
        data.m_128356_(ARMED_AT, player.m_9236_().m_46467_());
        data.m_128350_(ARMED_FALL, player.f_19789_);
        // The hand is stored as 0 for main and 1 for off. landing reads any non-zero value as the
        // off hand.
        data.m_128344_(ARMED_HAND, (byte) (hand == InteractionHand.MAIN_HAND ? 0 : 1));
        data.m_128379_(SUPPRESS_SWING, true);
    }

    /**
     * On landing, always clears the armed state; if it is still fresh, the mace is still in the
     * armed hand and the fall exceeds the threshold, performs the empty smash and cancels the fall.
     */
    @SubscribeEvent
    public static void landing(LivingFallEvent event) {
        if (!(event.getEntity() instanceof Player player) || player.m_9236_().f_46443_) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        if (!data.m_128441_(ARMED_AT)) {
            return;
        }
        // Example: armed at 1000 and landing at 1030 gives age 30, which fires. Landing at 1041
        // gives 41, which does not.
        long age = player.m_9236_().m_46467_() - data.m_128454_(ARMED_AT);
        InteractionHand hand = data.m_128445_(ARMED_HAND) == 0 ? InteractionHand.MAIN_HAND
                : InteractionHand.OFF_HAND;
        ItemStack stack = player.m_21120_(hand);
        // The larger of the landing distance and the distance recorded at arming is used, so a
        // fall already under way when swinging still counts.
        float fall = Math.max(event.getDistance(), data.m_128457_(ARMED_FALL));
        // State is cleared before the checks, so a stale or failed arm never carries over to a
        // later landing.
        consume(player);
        if (age >= 0L && age <= MAX_ARMED_TICKS && stack.m_41720_() instanceof GaleMaceItem
                && fall > ConfigAccess.smashThreshold()) {
            GaleMaceItem.doEmptySmash(stack, player, fall);
            // Cancelling the fall event stops fall damage for this landing.
            event.setCanceled(true);
        }
    }

    /** Clears the armed smash and keeps the current swing from re-arming it. */
    public static void consume(Player player) {
        CompoundTag data = player.getPersistentData();
        data.m_128473_(ARMED_AT);
        data.m_128473_(ARMED_FALL);
        data.m_128473_(ARMED_HAND);
        // The suppress flag stays set until playerTick sees the swing end, so a swing still in
        // progress cannot re-arm.
        data.m_128379_(SUPPRESS_SWING, true);
    }

    private static final class ConfigAccess {
        static double smashThreshold() {
            return 1.5;
        }
    }
}
