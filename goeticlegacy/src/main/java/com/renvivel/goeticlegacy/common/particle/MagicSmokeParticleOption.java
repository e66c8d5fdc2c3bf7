/*
 * Carries the settings for a magic smoke particle: two packed colour ints, a duration, a size and
 * a gravity. Every form of the data keeps that field order. The CODEC uses the named fields
 * "fromColor", "toColor", "duration", "size" and "gravity". The DESERIALIZER reads from command
 * text or a buffer, and m_7711_ and m_5942_ are the matching writers. The four-argument
 * constructor fills in zero gravity.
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
 * Magic smoke: it shifts from one 0xRRGGBB colour to another over duration ticks, has a size and
 * falls by gravity each tick (negative values rise).
 */
public class MagicSmokeParticleOption implements ParticleOptions {
    public static final Codec<MagicSmokeParticleOption> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("fromColor").forGetter(o -> o.fromColor),
                Codec.INT.fieldOf("toColor").forGetter(o -> o.toColor),
                Codec.INT.fieldOf("duration").forGetter(o -> o.duration),
                Codec.FLOAT.fieldOf("size").forGetter(o -> o.size),
                Codec.FLOAT.fieldOf("gravity").forGetter(o -> o.gravity)
        ).apply(instance, MagicSmokeParticleOption::new));

    @SuppressWarnings("deprecation")
    public static final Deserializer<MagicSmokeParticleOption> DESERIALIZER = new Deserializer<MagicSmokeParticleOption>() {
        /**
         * Command form: the type id, then every field separated by single spaces, in field order.
         */
        public MagicSmokeParticleOption m_5739_(ParticleType<MagicSmokeParticleOption> type, StringReader reader) throws CommandSyntaxException {
            // There are five values: three ints, then two floats. Colours and duration must be
            // whole decimal numbers, so a duration typed as 1.5 makes readInt throw
            // CommandSyntaxException.
            reader.expect(' ');
            int fromColor = reader.readInt();
            reader.expect(' ');
            int toColor = reader.readInt();
            reader.expect(' ');
            int duration = reader.readInt();
            reader.expect(' ');
            float size = reader.readFloat();
            reader.expect(' ');
            float gravity = reader.readFloat();
            return new MagicSmokeParticleOption(fromColor, toColor, duration, size, gravity);
        }

        /**
         * Reads the fields in the order m_7711_ writes them.
         */
        public MagicSmokeParticleOption m_6507_(ParticleType<MagicSmokeParticleOption> type, FriendlyByteBuf buffer) {
            // Arguments are evaluated left to right, so the three readInt calls and then the two
            // readFloat calls follow the write order of m_7711_ exactly.
            return new MagicSmokeParticleOption(buffer.readInt(), buffer.readInt(), buffer.readInt(), buffer.readFloat(), buffer.readFloat());
        }
    };

    private final int fromColor;
    private final int toColor;
    private final int duration;
    private final float size;
    private final float gravity;

    /**
     * Nothing is range-checked here, so a zero or negative duration or size is stored as given.
     */
    public MagicSmokeParticleOption(int fromColor, int toColor, int duration, float size, float gravity) {
        this.fromColor = fromColor;
        this.toColor = toColor;
        this.duration = duration;
        this.size = size;
        this.gravity = gravity;
    }

    /**
     * Smoke that neither rises nor falls.
     */
    public MagicSmokeParticleOption(int fromColor, int toColor, int duration, float size) {
        // A gravity of 0.0F means no fall per tick.
        this(fromColor, toColor, duration, size, 0.0F);
    }

    /**
     * The buffer form is three 4-byte ints and then two 4-byte floats, 20 bytes in all.
     */
    public void m_7711_(FriendlyByteBuf buffer) {
        buffer.writeInt(this.fromColor);
        buffer.writeInt(this.toColor);
        buffer.writeInt(this.duration);
        buffer.writeFloat(this.size);
        buffer.writeFloat(this.gravity);
    }

    public String m_5942_() {
        // Size and gravity print with two decimals, so a gravity of 0.004 appears as 0.00 and
        // reads back as zero. The ints print in decimal, the form readInt accepts.
        return String.format(Locale.ROOT, "%s %d %d %d %.2f %.2f",
                BuiltInRegistries.f_257034_.m_7981_(this.m_6012_()), this.fromColor, this.toColor, this.duration, this.size, this.gravity);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public ParticleType<MagicSmokeParticleOption> m_6012_() {
        // The raw cast gives the registered type the generic type this signature needs, with no
        // check at this point.
        return (ParticleType) ModParticles.MAGIC_SMOKE.get();
    }

    public int getFromColor() {
        return fromColor;
    }

    public int getToColor() {
        return toColor;
    }

    public int getDuration() {
        return duration;
    }

    public float getSize() {
        return size;
    }

    public float getGravity() {
        return gravity;
    }
}
