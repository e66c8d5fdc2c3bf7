package com.renvivel.goeticlegacy.common.particle;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renvivel.goeticlegacy.registries.ModParticles;

import java.util.Locale;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Particle options carrying one integer delay, which must survive the codec, the command string
 * and the packet unchanged.
 */
public class RisingCircleParticleOption implements ParticleOptions {


    /**
     * The "delay" field is required, so encoded data without it fails to decode.
     */
    public static final Codec<RisingCircleParticleOption> CODEC = RecordCodecBuilder.create((p_239405_) -> {
        return p_239405_.group(Codec.INT.fieldOf("delay").forGetter((p_175806_) -> {
            return p_175806_.delay;
        })).apply(p_239405_, RisingCircleParticleOption::new);
    });

    @SuppressWarnings("deprecation")
    public static final Deserializer<RisingCircleParticleOption> DESERIALIZER = new Deserializer<RisingCircleParticleOption>() {
        /**
         * Parses custom particle data after the particle's resource location from a non-{@linkplain
         * FriendlyByteBuf} source (most often a command argument).
         */
        public RisingCircleParticleOption m_5739_(ParticleType<RisingCircleParticleOption> p_123714_, StringReader p_123715_) throws CommandSyntaxException {
            // Command form is "<type id> <delay>": without a single space before the integer,
            // parsing throws.
            p_123715_.expect(' ');
            int i = p_123715_.readInt();
            return new RisingCircleParticleOption(i);
        }

        /**
         * Reads custom particle data from a packet. The packet also contains the particle type's resource location,
         * so this function may have to make assumptions about what type it is reading.
         */
        public RisingCircleParticleOption m_6507_(ParticleType<RisingCircleParticleOption> p_123717_, FriendlyByteBuf p_123718_) {
            // Must read exactly what m_7711_ writes, one integer in the same encoding, or later
            // packet data is read out of place.
            return new RisingCircleParticleOption(p_123718_.m_130242_());
        }
    };

    private final int delay;

    public RisingCircleParticleOption(int delay) {
        this.delay = delay;
    }

    /**
     * Writes custom particle data to a packet. The packet also contains the particle type's resource location, so this
     * function does not need to serialize that.
     */
    public void m_7711_(FriendlyByteBuf p_123727_) {
        // Keep this paired with the packet read in DESERIALIZER.
        p_123727_.m_130130_(this.delay);
    }

    /**
     * Serializes the particle settings to a string so that can be used to hand particle data to a command
     * argument or to save a particle settings in a .mcfunction file.
     */
    public String m_5942_() {
        // Output must parse back through DESERIALIZER, e.g. delay 20 gives "<type id> 20".
        return String.format(Locale.ROOT, "%s %d",
                BuiltInRegistries.f_257034_.m_7981_(this.m_6012_()), this.delay);
    }

    /**
     * Returns the particle type.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public ParticleType<RisingCircleParticleOption> m_6012_() {
        // Unchecked cast: if SOUL_HEAL's type is not built for this class, the mismatch shows only
        // at runtime.
        return (ParticleType) ModParticles.SOUL_HEAL.get();
    }

    public int getDelay() {
        return delay;
    }
}
