// Stand-in for net.minecraft.core.particles.ParticleTypes (host/library type; only what the mod uses).
// The built-in particle types the mod names; they are registered in BuiltInRegistries.PARTICLE_TYPE
// under stand-in ids made from their field names.
package net.minecraft.core.particles;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Vector3f;

public final class ParticleTypes {
    /**
     * Each simple type here is registered under its field name as the id, unlike the game, which
     * uses the particle's own name.
     */
    public static final SimpleParticleType f_123744_ = register("f_123744_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123745_ = register("f_123745_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123746_ = register("f_123746_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123748_ = register("f_123748_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123755_ = register("f_123755_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123759_ = register("f_123759_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123760_ = register("f_123760_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123762_ = register("f_123762_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123771_ = register("f_123771_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123783_ = register("f_123783_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123789_ = register("f_123789_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123796_ = register("f_123796_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123798_ = register("f_123798_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123809_ = register("f_123809_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123810_ = register("f_123810_", new SimpleParticleType(false));
    public static final SimpleParticleType f_175828_ = register("f_175828_", new SimpleParticleType(false));
    public static final SimpleParticleType f_175829_ = register("f_175829_", new SimpleParticleType(false));
    public static final SimpleParticleType f_175830_ = register("f_175830_", new SimpleParticleType(false));
    public static final SimpleParticleType f_235898_ = register("f_235898_", new SimpleParticleType(false));
    public static final SimpleParticleType f_235902_ = register("f_235902_", new SimpleParticleType(false));
    public static final ParticleType<BlockParticleOption> f_123794_ = register("block", new ParticleType<BlockParticleOption>(false, new ParticleOptions.Deserializer<>() {
        @Override
        public BlockParticleOption m_5739_(ParticleType<BlockParticleOption> type, StringReader reader) throws CommandSyntaxException {
            reader.expect(' ');
            // Reads only an unquoted block id, which stops at a ':' and takes no state properties,
            // and an unknown id gives Blocks.f_50016_'s default state; the game parses a full
            // block state and fails on an unknown block.
            return new BlockParticleOption(type, blockState(new ResourceLocation(reader.readUnquotedString())));
        }

        @Override
        public BlockParticleOption m_6507_(ParticleType<BlockParticleOption> type, FriendlyByteBuf buffer) {
            // Reads a block id from the buffer, where the game reads a numeric block state id.
            return new BlockParticleOption(type, blockState(buffer.m_130281_()));
        }
    }) {
        private final Codec<BlockParticleOption> codec = ResourceLocation.f_135803_.comapFlatMap(
                id -> BuiltInRegistries.f_256975_.m_7804_(id) ? DataResult.success(new BlockParticleOption(this, blockState(id))) : DataResult.error(() -> "Unknown block " + id),
                option -> BuiltInRegistries.f_256975_.m_7981_(option.state().m_60734_()));

        @Override
        public Codec<BlockParticleOption> m_7652_() {
            return codec;
        }
    });
    public static final ParticleType<BlockParticleOption> BLOCK = f_123794_;
    public static final ParticleType<DustParticleOptions> DUST = register("dust", new ParticleType<DustParticleOptions>(false, new ParticleOptions.Deserializer<>() {
        @Override
        public DustParticleOptions m_5739_(ParticleType<DustParticleOptions> type, StringReader reader) throws CommandSyntaxException {
            reader.expect(' ');
            float r = reader.readFloat();
            reader.expect(' ');
            float g = reader.readFloat();
            reader.expect(' ');
            float b = reader.readFloat();
            reader.expect(' ');
            return new DustParticleOptions(new Vector3f(r, g, b), reader.readFloat());
        }

        @Override
        public DustParticleOptions m_6507_(ParticleType<DustParticleOptions> type, FriendlyByteBuf buffer) {
            return new DustParticleOptions(new Vector3f(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()), buffer.readFloat());
        }
    }) {
        // Takes the first three floats with no length check, so a shorter list throws, where the
        // game's codec returns an error.
        private final Codec<DustParticleOptions> codec = RecordCodecBuilder.create(instance -> instance.group(
                Codec.FLOAT.listOf().xmap(c -> new Vector3f(c.get(0), c.get(1), c.get(2)), v -> java.util.List.of(v.x(), v.y(), v.z())).fieldOf("color").forGetter(DustParticleOptions::m_252837_),
                Codec.FLOAT.fieldOf("scale").forGetter(DustParticleOptions::m_175813_)
        ).apply(instance, DustParticleOptions::new));

        @Override
        public Codec<DustParticleOptions> m_7652_() {
            return codec;
        }
    });

    private ParticleTypes() {
    }

    private static <T extends ParticleType<?>> T register(String name, T type) {
        return BuiltInRegistries.f_257034_.register(new ResourceLocation(name), type);
    }

    private static BlockState blockState(ResourceLocation id) {
        Block block = BuiltInRegistries.f_256975_.m_7745_(id);
        return block == null ? net.minecraft.world.level.block.Blocks.f_50016_.m_49966_() : block.m_49966_();
    }
}
