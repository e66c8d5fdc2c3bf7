/*
 * Plays layered sounds for volcano effect packets. receive plays the first layer at once and
 * queues the rest as details, which tick plays 1 or 2 ticks later. Every sound must pass the
 * shared budget. Child impacts in a 4-block cell are silenced for 5 ticks after one plays there.
 */
package com.renvivel.goeticlegacy.client.visual.volcano;

import com.Polarice3.Goety.init.ModSounds;
import com.renvivel.goeticlegacy.common.spell.MeteorSounds;
import com.renvivel.goeticlegacy.network.axis.PacketVolcanoEffect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

final class VolcanoSounds {
    private static final VolcanoSoundBudget BUDGET = new VolcanoSoundBudget();
    private static final Map<BlockPos, Long> CHILDREN = new HashMap<>();
    private static final List<Detail> DETAILS = new ArrayList<>();

    private record Detail(Vec3 position, MeteorSounds.Layer layer, long due) {
    }

    private VolcanoSounds() {
    }

    static void clear() {
        BUDGET.clear();
        CHILDREN.clear();
        DETAILS.clear();
    }

    static void tick(ClientLevel level) {
        long now = level.m_46467_();
        // Cell entries older than 5 ticks stop blocking new child sounds.
        CHILDREN.entrySet().removeIf(entry -> now - entry.getValue() >= 5L);
        DETAILS.removeIf(detail -> {
            if (now < detail.due())
                return false;
            // A detail more than one tick late is dropped silently, and so is one the budget
            // refuses. Either way it leaves the queue.
            if (now - detail.due() <= 1L
                    && BUDGET.acquire(now, VolcanoSoundBudget.Priority.DETAIL))
                play(level, detail.position(), detail.layer());
            return true;
        });
    }

    static void receive(ClientLevel level, PacketVolcanoEffect packet) {
        long now = level.m_46467_();
        Vec3 position = packet.position();
        boolean child = packet.role() == 2;
        // Groups positions into 4-block cells by floor division, so x = -1 falls in cell -1 and x
        // = 3.9 falls in cell 0.
        BlockPos cell = new BlockPos(
                (int) Math.floor(position.f_82479_ / 4.0D),
                (int) Math.floor(position.f_82480_ / 4.0D),
                (int) Math.floor(position.f_82481_ / 4.0D));
        // The default of now - 5 gives a difference of exactly 5, so the first child sound in a
        // cell is never blocked.
        if (child && now - CHILDREN.getOrDefault(cell, now - 5L)
                < 5L)
            return;
        // Only the first layer is charged here, and each queued detail asks the budget again at
        // DETAIL priority.
        if (!BUDGET.acquire(now, child ? VolcanoSoundBudget.Priority.CHILD : VolcanoSoundBudget.Priority.MAIN))
            return;
        List<MeteorSounds.Layer> layers;
        if (packet.role() == 3) {
            layers = packet.kind() == 0 ? MeteorSounds.launchA() : MeteorSounds.impactA();
        } else if (packet.kind() == 0) {
            layers = List.of(new MeteorSounds.Layer(SoundEvents.f_11705_, 2.5F, 1.15F));
        } else if (child && packet.kind() == 2) {
            layers = List.of(
                    new MeteorSounds.Layer(ModSounds.BOLT_IMPACT.get(), 0.65F, 1.2F),
                    new MeteorSounds.Layer(SoundEvents.f_144245_, 1.0F, 0.85F));
        } else if (child) {
            layers = List.of(new MeteorSounds.Layer(SoundEvents.f_144245_, 0.55F, 1.15F));
        } else if (packet.kind() == 2) {
            layers = List.of(
                    new MeteorSounds.Layer(ModSounds.BOLT_IMPACT.get(), 1.0F, 0.9F),
                    new MeteorSounds.Layer(SoundEvents.f_144242_, 1.0F, 0.85F));
        } else {
            layers = List.of(
                    new MeteorSounds.Layer(SoundEvents.f_11913_, 2.5F, 1.15F),
                    new MeteorSounds.Layer(SoundEvents.f_144242_, 1.4F, 0.85F));
        }
        play(level, position, layers.get(0));
        // Recorded only after the budget has accepted the sound, so a refused child does not
        // silence its cell.
        if (child)
            CHILDREN.put(cell, now);
        // At most 12 details wait at once, and extra layers are dropped. Role 3 details follow 1
        // tick later and all others 2 ticks later.
        for (int index = 1; index < layers.size()
                && DETAILS.size() < 12; index++)
            DETAILS.add(new Detail(position, layers.get(index), now + (packet.role() == 3 ? 1L : 2L)));
    }

    private static void play(ClientLevel level, Vec3 position, MeteorSounds.Layer layer) {
        level.m_7785_(position.f_82479_, position.f_82480_, position.f_82481_, layer.sound(),
                SoundSource.PLAYERS, layer.volume(), layer.pitch(), false);
    }
}
