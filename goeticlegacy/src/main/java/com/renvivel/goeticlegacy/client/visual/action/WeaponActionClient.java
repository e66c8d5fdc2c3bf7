/*
 * Builds one animation snapshot per frame for every live, non-spectating player in the client
 * world and hands the whole map to WeaponActionAnimationApi in a single publish. Both hands of
 * each player are sampled. Spears go through SpearPose and SpearHitFeedback into
 * WeaponActionSampling.spear. Gale's Wake checks the ultimate state first and falls back to the
 * ordinary attack state. Players holding neither weapon are left out of the map, so readers get
 * EMPTY for them. clear resets both the published map and the spear hit feedback.
 */
package com.renvivel.goeticlegacy.client.visual.action;

import com.renvivel.goeticlegacy.client.visual.galeswake.GalesWakeClient;
import com.renvivel.goeticlegacy.client.visual.galeswake.GalesWakeUltimateClient;
import com.renvivel.goeticlegacy.client.visual.spear.SpearHitFeedback;
import com.renvivel.goeticlegacy.client.visual.spear.SpearPose;
import com.renvivel.goeticlegacy.common.item.spear.SpearItem;
import com.renvivel.goeticlegacy.common.item.wind.GalesWakeItem;
import com.renvivel.goeticlegacy.common.item.wind.combat.GalesWakeCombat;

import java.util.HashMap;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Publishes one read-only sample per live player holding an animated weapon. */
public final class WeaponActionClient {
    private WeaponActionClient() {}

    /** Samples both hands of every live, non-spectating player and publishes the result. */
    public static void publish(float partial, long session) {
        Minecraft mc = Minecraft.m_91087_();
        // With no world loaded, the previous map is dropped instead of being left in place.
        if (mc.f_91073_ == null) { clear(); return; }
        HashMap<UUID, WeaponActionAnimationApi.Snapshot> next = new HashMap<>();
        // The timestamp is computed once per call, so every Gale's Wake sample in this frame is
        // measured against the same clock value.
        double now = GalesWakeClient.now(partial);
        for (AbstractClientPlayer player : mc.f_91073_.m_6907_()) {
            if (!player.m_6084_() || player.m_5833_()) continue;
            var main = sample(player, InteractionHand.MAIN_HAND, partial, now);
            var off = sample(player, InteractionHand.OFF_HAND, partial, now);
            // A player is published when either hand holds a spear or Gale's Wake. An off-hand
            // Gale's Wake still counts because it samples as GALES_WAKE with IDLE, not as NONE.
            if (main.weapon() == WeaponActionAnimationApi.Weapon.NONE
                    && off.weapon() == WeaponActionAnimationApi.Weapon.NONE) continue;
            next.put(player.m_20148_(), new WeaponActionAnimationApi.Snapshot(
                    session, player.m_5737_() == HumanoidArm.LEFT, main, off));
        }
        WeaponActionAnimationApi.publish(next);
    }

    private static WeaponActionAnimationApi.Hand sample(Player player, InteractionHand hand,
                                                        float partial, double now) {
        ItemStack stack = player.m_21120_(hand);
        if (stack.m_41720_() instanceof SpearItem spear) {
            boolean charging = SpearPose.isChargingSpear(player, hand, stack);
            // Held ticks are read only while charging. The swing counts as a stab only when this
            // is the main hand and the player's recorded swing hand is also the main hand.
            return WeaponActionSampling.spear(spear.spearProfile(), charging,
                    charging ? SpearPose.heldTicks(player, stack, partial) : 0,
                    player.m_21324_(partial), hand == InteractionHand.MAIN_HAND
                            && player.f_20912_ == InteractionHand.MAIN_HAND,
                    SpearHitFeedback.ticksSince(player.m_19879_(), partial));
        }
        if (!(stack.m_41720_() instanceof GalesWakeItem)) return WeaponActionAnimationApi.NONE;
        boolean poseEligible = hand == InteractionHand.MAIN_HAND && GalesWakeCombat.eligible(player);
        // Gale's Wake runtime visuals are intentionally main-hand-only; off-hand remains neutral.
        if (hand == InteractionHand.OFF_HAND) {
            return new WeaponActionAnimationApi.Hand(WeaponActionAnimationApi.Weapon.GALES_WAKE,
                    WeaponActionAnimationApi.Action.IDLE, 0, 0, 0, 0, 0, false, false, 0);
        }
        // An ultimate in progress takes priority over the normal attack. Once its draw window
        // ends, ultimate returns null and sampling falls through to the attack state.
        var ultimate = GalesWakeUltimateClient.activeState(player.m_20148_());
        if (ultimate != null) {
            var sampled = WeaponActionSampling.ultimate(ultimate.phase(), now, ultimate.start(),
                    ultimate.draw(), ultimate.serial(), poseEligible);
            if (sampled != null) return sampled;
        }
        return WeaponActionSampling.galesWake(GalesWakeClient.attack(player.m_20148_()), now,
                GalesWakeClient.predicted(player.m_20148_()), poseEligible);
    }

    public static void clear() { WeaponActionAnimationApi.clear(); SpearHitFeedback.clear(); }
}
