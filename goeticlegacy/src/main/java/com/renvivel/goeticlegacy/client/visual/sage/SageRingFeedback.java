/*
 * Draws converging rings around visible Sage entities for two situations: an Earth Spirit being
 * absorbed into its owning Sage, and a Sage's Stellar Charge. Each frame, at the after-level
 * stage, render scans the level's entities and records new absorptions in ABSORPTIONS. It collects
 * active charge windows and reconciles them with CHARGES, where each charge keeps an age and end
 * across frames so its ring can finish after the charge stops. Both maps are emptied on logout, on
 * level unload and whenever the current level object changes.
 */
package com.renvivel.goeticlegacy.client.visual.sage;

import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.visual.rings.ConvergingRingRenderer;
import com.renvivel.goeticlegacy.client.visual.rings.ConvergingRings;
import com.renvivel.goeticlegacy.client.visual.staffcast.StellarChargeVisuals;
import com.renvivel.goeticlegacy.common.entity.earthspirit.EarthSpiritEntity;
import com.renvivel.goeticlegacy.common.entity.earthspirit.EarthSpiritLifecycle;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SageSpellId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "goeticlegacy")
public final class SageRingFeedback {
    /**
     * RGB ring colour shared by the absorption and charge rings.
     */
    private static final int PINK_PURPLE = 0xFF80EA;
    /**
     * Keyed by owner and charge start time, so separate casts by one Sage are tracked separately.
     * Capped at 16 entries.
     */
    private static final Map<Key, Drain> CHARGES = new LinkedHashMap<>();
    /**
     * Keyed by the consumed spirit's UUID and capped at 64. Each entry stores the owning Sage and
     * the tick its ring starts.
     */
    private static final Map<UUID, Absorption> ABSORPTIONS = new LinkedHashMap<>();
    /**
     * Compared by identity with the current level to detect a level switch.
     */
    private static Object chargeLevel;

    private record Key(UUID owner, long started) {}
    private record Absorption(UUID owner, double completed) {}
    /** Tracks a charge ring's age and end; the end freezes once the charge stops. */
    private static final class Drain {
        double age;
        double updated;
        double end;
        /**
         * NaN means the charge was seen this frame. Otherwise it holds the age at which the ring's
         * end was frozen.
         */
        double stopped = Double.NaN;

        Drain(double age, double updated, double end) {
            this.age = age;
            this.updated = updated;
            this.end = end;
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel().m_5776_()) {
            clear();
        }
    }

    private static void clear() {
        CHARGES.clear();
        ABSORPTIONS.clear();
        chargeLevel = null;
    }

    private SageRingFeedback() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Runs only at the after-level stage with a level loaded, and never while a mirror
        // reflection is being captured.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || mc.f_91073_ == null
                || mc.m_91265_() != null || MirrorReflectionRenderer.isCapturing()) return;
        // Reset all tracked state when the level changes.
        if (chargeLevel != mc.f_91073_) {
            clear();
            chargeLevel = mc.f_91073_;
        }
        List<ConvergingRings.Ring> rings = new ArrayList<>();
        List<StellarChargeVisuals.SageChargeWindow> charges = new ArrayList<>();
        Map<UUID, SageEntity> sages = new HashMap<>();
        Map<SageEntity, Double> absorbing = new HashMap<>();
        // Game time plus partial tick, the common clock for every start, age and expiry below.
        double time = mc.f_91073_.m_46467_() + (double) event.getPartialTick();
        int assetCharges = 0;
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (entity instanceof SageEntity sage && visible(sage, event)) sages.put(sage.m_20148_(), sage);
            if (entity instanceof EarthSpiritEntity spirit
                    && spirit.lifecycleState() == EarthSpiritLifecycle.State.CONSUMED) {
                double age = spirit.terminalAnimationAge() + event.getPartialTick();
                // The absorption ring starts 14 ticks into the spirit's terminal animation, so its
                // age is terminal age minus 14. A terminal age of 20 gives a ring age of 6.
                double started = time - age + 14.0;
                // Stops considering the spirit once the ring would be 10 ticks old, which is
                // terminal age 24.
                if (time >= started + 10.0) continue;
                CompoundTag result = spirit.sageAbsorptionResult();
                if (!result.m_128403_("Owner")) continue;
                Entity target = mc.f_91073_.m_6815_(spirit.absorptionTargetId());
                // Records the absorption only when the targeted Sage is visible and its UUID
                // matches the result's Owner entry.
                if (target instanceof SageEntity sage && visible(sage, event)
                        && sage.m_20148_().equals(result.m_128342_("Owner"))
                        && ABSORPTIONS.size() < 64) {
                    // putIfAbsent keeps the first computed start, so later frames do not shift it.
                    ABSORPTIONS.putIfAbsent(spirit.m_20148_(), new Absorption(sage.m_20148_(), started));
                }
                continue;
            }
            if (entity instanceof SageEntity sage) {
                // At most 8 Sages contribute charge windows. A window counts only between its
                // action start and the earlier of release and action end.
                if (assetCharges < 8 && visible(sage, event)
                        && sage.currentSpell() == SageSpellId.STELLAR_CHARGE
                        && sage.actionStartGameTime() <= time
                        && time < sage.castReleaseGameTime() && time < sage.actionEndGameTime()) {
                    assetCharges++;
                    charges.add(new StellarChargeVisuals.SageChargeWindow(sage, sage.actionStartGameTime(),
                            time - sage.actionStartGameTime(), sage.actionEndGameTime() - sage.actionStartGameTime()));
                }
            }
        }
        Iterator<Map.Entry<UUID, Absorption>> receiptIt = ABSORPTIONS.entrySet().iterator();
        while (receiptIt.hasNext()) {
            Absorption receipt = receiptIt.next().getValue();
            SageEntity sage = sages.get(receipt.owner());
            double age = time - receipt.completed();
            // Drops receipts whose Sage is not visible this frame or whose ring has reached 10
            // ticks. A negative age is kept but not drawn until the start tick arrives.
            if (sage == null || age >= 10.0) {
                receiptIt.remove();
                continue;
            }
            // Several spirits feeding one Sage collapse into one ring using the oldest age.
            if (age >= 0.0) absorbing.merge(sage, age, Math::max);
        }
        // Draws at most 8 absorbing Sages. HashMap order decides which ones are kept.
        absorbing.entrySet().stream().limit(8).forEach(entry ->
                rings.addAll(ConvergingRings.sample(ConvergingRings.Profile.RISING_ABSORPTION,
                        entry.getKey().m_20318_(event.getPartialTick()), entry.getKey().m_20206_(),
                        1.0, PINK_PURPLE, entry.getValue(), 10.0)));
        StellarChargeVisuals.appendSageChargeWindows(mc.f_91073_, event.getPartialTick(),
                event.getCamera().m_90583_(), charges);
        Set<Key> activeCharges = new HashSet<>();
        for (StellarChargeVisuals.SageChargeWindow window : charges) {
            Key key = new Key(window.owner().m_20148_(), window.started());
            activeCharges.add(key);
            Drain state = CHARGES.get(key);
            // New charges are tracked only while fewer than 16 exist. Untracked windows draw no
            // ring.
            if (state == null && CHARGES.size() < 16) {
                state = new Drain(window.age(), time, window.duration());
                CHARGES.put(key, state);
            }
            if (state != null) {
                state.stopped = Double.NaN;
                // Never let the tracked age move backward.
                state.age = Math.max(state.age, window.age());
                state.updated = time;
                state.end = window.duration();
            }
        }
        Iterator<Map.Entry<Key, Drain>> it = CHARGES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Key, Drain> entry = it.next();
            Drain state = entry.getValue();
            SageEntity sage = sages.get(entry.getKey().owner());
            if (sage == null) {
                it.remove();
                continue;
            }
            // Extrapolates age from the last frame the window was seen. For a charge seen this
            // frame the added term is 0.
            double age = state.age + Math.max(0.0, time - state.updated);
            if (!activeCharges.contains(entry.getKey()) && Double.isNaN(state.stopped)) {
                // Freezes the end the first frame the window is missing, at its current age but
                // never past the planned duration.
                state.stopped = Math.min(state.end, age);
            }
            double end = Double.isNaN(state.stopped) ? state.end : state.stopped;
            // The ring lingers for 28 ticks past its end. With end 40 and a stop at age 30, the
            // frozen end is 30 and removal happens at age 58.
            if (age >= end + 28.0) {
                it.remove();
                continue;
            }
            rings.addAll(ConvergingRings.charge(sage.m_20318_(event.getPartialTick()), sage.m_20206_(),
                    1.0, PINK_PURPLE, age, end));
        }
        ConvergingRingRenderer.render(event, rings);
    }

    private static boolean visible(SageEntity sage, RenderLevelStageEvent event) {
        // Besides the entity state checks, the Sage must be in its combat phase and within 48
        // blocks of the camera, compared as squared distance.
        return sage.m_6084_() && !sage.m_213877_() && !sage.m_20145_() && sage.isCombatPhase()
                && sage.m_20182_().m_82557_(event.getCamera().m_90583_()) <= 48.0 * 48.0;
    }
}
