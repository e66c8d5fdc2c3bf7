// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState (host type; only what the mod uses).
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public class FluidState {
    private final Fluid fluid;
    private final boolean source;
    private final int amount;

    public FluidState(Fluid fluid, boolean source, int amount) {
        this.fluid = fluid;
        this.source = source;
        this.amount = amount;
    }

    public Fluid m_76152_() {
        return fluid;
    }

    public boolean m_76178_() {
        return fluid == Fluids.f_76191_;
    }

    public boolean isEmpty() {
        return m_76178_();
    }

    /** Whether the fluid is in the tag (tags are bound from data). */
    public boolean m_205070_(net.minecraft.tags.TagKey<Fluid> tag) {
        var fluids = net.minecraft.core.registries.BuiltInRegistries.FLUID;
        return fluids.m_7981_(fluid) != null && fluids.m_263177_(fluid).m_203656_(tag);
    }

    public boolean m_192917_(Fluid other) {
        return fluid == other;
    }

    public boolean m_76170_() {
        return source && !m_76178_();
    }

    public int m_76186_() {
        return m_76178_() ? 0 : amount;
    }

    /** How high the fluid stands in its block, from 0 to 1. */
    public float m_76182_() {
        return m_76186_() / 9.0F;
    }

    public float m_76155_(BlockGetter level, BlockPos pos) {
        return fluid == level.m_6425_(pos.m_7494_()).m_76152_() && !m_76178_() ? 1.0F : m_76182_();
    }

    public BlockState m_76188_() {
        return fluid.m_5804_(this);
    }
}
