/*
 * Carries the settings of an area ring particle in data, command and network forms. Each form
 * lists radius, growth, maxRadius and duration in that order. The class only holds and transports
 * these values; the particle reads them back through the getters.
 */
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
 * A flat area ring on the ground: it starts at radius, grows by growth each tick up to maxRadius
 * (0 means no cap) and lives duration ticks.
 */
public class AoEParticleOption implements ParticleOptions {
    /**
     * All four keys are required in the data form, growth and maxRadius included, even for a ring
     * of fixed size.
     */
    public static final Codec<AoEParticleOption> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.FLOAT.fieldOf("radius").forGetter(o -> o.radius),
                Codec.FLOAT.fieldOf("growth").forGetter(o -> o.growth),
                Codec.FLOAT.fieldOf("maxRadius").forGetter(o -> o.maxRadius),
                Codec.INT.fieldOf("duration").forGetter(o -> o.duration)
        ).apply(instance, AoEParticleOption::new));

    @SuppressWarnings("deprecation")
    public static final Deserializer<AoEParticleOption> DESERIALIZER = new Deserializer<AoEParticleOption>() {
        /**
         * Command form: the type id, then every field separated by single spaces, in field order.
         */
        public AoEParticleOption m_5739_(ParticleType<AoEParticleOption> type, StringReader reader) throws CommandSyntaxException {
            // After the type id, each field needs one leading space; the tail " 2.5 0.1 6 40"
            // gives radius 2.5, growth 0.1, maxRadius 6 and duration 40.
            reader.expect(' ');
            float radius = reader.readFloat();
            reader.expect(' ');
            float growth = reader.readFloat();
            reader.expect(' ');
            float maxRadius = reader.readFloat();
            reader.expect(' ');
            int duration = reader.readInt();
            return new AoEParticleOption(radius, growth, maxRadius, duration);
        }

        /**
         * Reads the fields in the order m_7711_ writes them.
         */
        public AoEParticleOption m_6507_(ParticleType<AoEParticleOption> type, FriendlyByteBuf buffer) {
            // Arguments are evaluated left to right, which matches the float, float, float, int
            // order that m_7711_ writes.
            return new AoEParticleOption(buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readInt());
        }
    };

    private final float radius;
    private final float growth;
    private final float maxRadius;
    private final int duration;

    public AoEParticleOption(float radius, float growth, float maxRadius, int duration) {
        this.radius = radius;
        this.growth = growth;
        this.maxRadius = maxRadius;
        this.duration = duration;
    }

    /**
     * A ring that keeps its radius for the whole duration.
     */
    public AoEParticleOption(float radius, int duration) {
        // Zero growth and a zero cap are filled in, so (3.0F, 20) becomes (3.0F, 0.0F, 0.0F, 20).
        this(radius, 0.0F, 0.0F, duration);
    }

    /**
     * Writes three floats and an int, 16 bytes; m_6507_ reads them back in this same order.
     */
    public void m_7711_(FriendlyByteBuf buffer) {
        buffer.writeFloat(this.radius);
        buffer.writeFloat(this.growth);
        buffer.writeFloat(this.maxRadius);
        buffer.writeInt(this.duration);
    }

    public String m_5942_() {
        // The root locale keeps the decimal point independent of the machine's locale; the
        // two-decimal format drops any detail finer than 0.01, for example in a small growth
        // value.
        return String.format(Locale.ROOT, "%s %.2f %.2f %.2f %d",
                BuiltInRegistries.f_257034_.m_7981_(this.m_6012_()), this.radius, this.growth, this.maxRadius, this.duration);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public ParticleType<AoEParticleOption> m_6012_() {
        // The raw cast narrows the registered indicator type to this option's particle type.
        return (ParticleType) ModParticles.AOE_INDICATOR.get();
    }

    public float getRadius() {
        return radius;
    }

    public float getGrowth() {
        return growth;
    }

    public float getMaxRadius() {
        return maxRadius;
    }

    public int getDuration() {
        return duration;
    }
}
