// Stand-in for net.minecraft.core.particles.BlockParticleOption (host/library type; only what the mod uses).
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.state.BlockState;

public class BlockParticleOption implements ParticleOptions {
    private final ParticleType<BlockParticleOption> type;
    private final BlockState state;

    public BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) {
        this.type = type;
        this.state = state;
    }

    @Override
    public ParticleType<BlockParticleOption> m_6012_() {
        return type;
    }

    BlockState state() {
        return state;
    }

    @Override
    public void m_7711_(FriendlyByteBuf buffer) {
        // Writes only the block's id, dropping state properties, while the game writes the numeric
        // state id.
        buffer.m_130085_(BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()));
    }

    @Override
    public String m_5942_() {
        return BuiltInRegistries.f_257034_.m_7981_(type) + " " + BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
    }
}
