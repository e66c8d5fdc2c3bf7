// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.util.ModFallingBlock (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.util;

import com.Polarice3.Goety.common.entities.ModEntityType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class ModFallingBlock extends Entity {
    public ModFallingBlock(EntityType<? extends Entity> type, Level level) {
        super(type, level);
    }

    public ModFallingBlock(Level level, Vec3 pos, BlockState state, float speed) {
        this(ModEntityType.MOD_FALLING_BLOCK.get(), level);
        this.m_146884_(pos);
        this.blockState = state;
        this.mode = FallingBlockMode.POPUP_ANIM;
        this.m_20256_(new Vec3(0.0D, speed, 0.0D));
    }

    private BlockState blockState;
    private FallingBlockMode mode = FallingBlockMode.MOBILE;
    public float animY;
    public float prevAnimY;

    public BlockState getBlock() {
        return this.blockState;
    }

    public FallingBlockMode getMode() {
        return this.mode;
    }

    public enum FallingBlockMode {
        MOBILE,
        POPUP_ANIM
    }
}
