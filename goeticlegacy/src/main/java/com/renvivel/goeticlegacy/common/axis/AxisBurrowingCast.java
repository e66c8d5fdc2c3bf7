/*
 * Holds the mutable server-side progress of one burrowing cast. Each to-method calls reset first,
 * clearing the previous mode's targets and counters, then sets the new mode and its target.
 */
package com.renvivel.goeticlegacy.common.axis;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;

/**
 * Server-side state of a burrowing cast: tunnel, vein or single-block mining,
 * with the current crack position and stage.
 */
final class AxisBurrowingCast {
    enum Mode { NONE, TUNNEL, VEIN, SINGLE }

    ServerLevel level;
    Mode mode = Mode.NONE;
    Direction.Axis axis;
    /**
     * The direction along the axis; it is +1 by default and reset restores it to 1.
     */
    int sign = 1;
    int depth;
    BlockPos layerCenter;
    int layerTicks;
    Block veinBlock;
    BlockPos veinTarget;
    int veinTicks;
    BlockPos singleTarget;
    int singleTicks;
    BlockPos crackPos;
    /**
     * A value of -1 means no crack stage is set; reset restores it, and lastSoundTick, to -1.
     */
    int crackStage = -1;
    long lastSoundTick = -1;
    /**
     * This is the only field reset leaves untouched, so it survives mode switches.
     */
    long lastTouch;

    AxisBurrowingCast(ServerLevel level) { this.level = level; }

    void toTunnel(Direction.Axis axis, int sign, BlockPos layerCenter) {
        reset();
        mode = Mode.TUNNEL;
        this.axis = axis;
        this.sign = sign;
        this.layerCenter = layerCenter;
    }

    void toVein(Block family, BlockPos exposed) {
        reset();
        mode = Mode.VEIN;
        veinBlock = family;
        veinTarget = exposed;
    }

    void toSingle(BlockPos ore) {
        reset();
        mode = Mode.SINGLE;
        singleTarget = ore;
    }

    void reset() {
        mode = Mode.NONE;
        axis = null;
        sign = 1;
        depth = 0;
        layerCenter = null;
        layerTicks = 0;
        veinBlock = null;
        veinTarget = null;
        veinTicks = 0;
        singleTarget = null;
        singleTicks = 0;
        crackPos = null;
        crackStage = -1;
        lastSoundTick = -1;
    }
}
