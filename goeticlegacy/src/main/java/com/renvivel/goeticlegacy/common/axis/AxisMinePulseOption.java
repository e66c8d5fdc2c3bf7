/*
 * Particle options for the mother-mine pulse particle type, carrying one float size. CODEC, the
 * string DESERIALIZER, the buffer reader and m_7711_ each handle only that float, so all of them
 * must change together if a field is added.
 */
package com.renvivel.goeticlegacy.common.axis;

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

public record AxisMinePulseOption(float size) implements ParticleOptions {
    public static final Codec<AxisMinePulseOption> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.FLOAT.fieldOf("size").forGetter(AxisMinePulseOption::size)
    ).apply(instance, AxisMinePulseOption::new));

    public static final Deserializer<AxisMinePulseOption> DESERIALIZER = new Deserializer<>() {
        @Override
        public AxisMinePulseOption m_5739_(
                ParticleType<AxisMinePulseOption> type, StringReader reader) throws CommandSyntaxException {
            // Expects a single space and then a float, which matches the second part of the
            // m_5942_ output.
            reader.expect(' ');
            return new AxisMinePulseOption(reader.readFloat());
        }

        @Override
        public AxisMinePulseOption m_6507_(
                ParticleType<AxisMinePulseOption> type, FriendlyByteBuf buffer) {
            // Reads exactly the one float that m_7711_ writes, in the same order.
            return new AxisMinePulseOption(buffer.readFloat());
        }
    };

    @Override
    public ParticleType<AxisMinePulseOption> m_6012_() {
        return (ParticleType) ModParticles.MOTHER_MINE_PULSE.get();
    }

    @Override
    public void m_7711_(FriendlyByteBuf buffer) {
        buffer.writeFloat(this.size);
    }

    @Override
    public String m_5942_() {
        // Locale.ROOT keeps '.' as the decimal separator so readFloat can parse the text back. The
        // size is rounded to two decimals; for example, 1.5 becomes "1.50".
        return String.format(
                Locale.ROOT, "%s %.2f",
                BuiltInRegistries.f_257034_.m_7981_(this.m_6012_()),
                this.size);
    }
}
