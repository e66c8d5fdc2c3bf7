/*
 * Announces an axis effect step on the Forge event bus, carrying its Kind, instance UUID, a phase
 * number and a list of positions. The constructor is private, so emit is the only way to create
 * one. emit posts the event to listeners immediately, and serverTick is read from the level at
 * construction. nodes is copied with List.copyOf, so listeners cannot change it, and null
 * positions throw.
 */
package com.renvivel.goeticlegacy.common.axis;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;

public final class AxisEffectEvent extends Event {
    public final ServerLevel level;
    public final Kind kind;
    public final UUID instance;
    public final long serverTick;
    public final int phase;
    public final List<Vec3> nodes;

    public enum Kind {
        QUAKE_STEP,
        TURRET_DEPLOY,
        TURRET_AIM,
        TURRET_FIRE,
        TURRET_END,
        STONE_SPLIT
    }

    private AxisEffectEvent(final ServerLevel level, final Kind kind, final UUID instance, final int phase, final List<Vec3> nodes) {
        this.level = level;
        this.kind = kind;
        this.instance = instance;
        this.phase = phase;
        serverTick = level.m_46467_();
        this.nodes = List.copyOf(nodes);
    }

    public static void emit(final ServerLevel level, final Kind kind, final UUID instance, final int phase, final List<Vec3> nodes) {
        MinecraftForge.EVENT_BUS.post(new AxisEffectEvent(level, kind, instance, phase, nodes));
    }
}
