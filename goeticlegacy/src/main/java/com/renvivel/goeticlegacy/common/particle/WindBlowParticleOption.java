/*
 * Holds the settings for a wind gust particle. The three colour channels come from
 * TintedParticleOption, and this class adds an int width and a float height. The CODEC, the
 * DESERIALIZER's command and buffer readers, m_7711_ and m_5942_ all use the order red, green,
 * blue, width, height.
 */
package com.renvivel.goeticlegacy.common.particle;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renvivel.goeticlegacy.registries.ModParticles;

import java.util.Locale;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;

/**
 * A gust of wind: colour channels in 0..1, its width and its height.
 */
public class WindBlowParticleOption extends TintedParticleOption {
    /**
     * Width is an int and height is a float, unlike the all-float colour fields before them.
     */
    public static final Codec<WindBlowParticleOption> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.FLOAT.fieldOf("red").forGetter(o -> o.red),
                Codec.FLOAT.fieldOf("green").forGetter(o -> o.green),
                Codec.FLOAT.fieldOf("blue").forGetter(o -> o.blue),
                Codec.INT.fieldOf("width").forGetter(o -> o.width),
                Codec.FLOAT.fieldOf("height").forGetter(o -> o.height)
        ).apply(instance, WindBlowParticleOption::new));

    @SuppressWarnings("deprecation")
    public static final Deserializer<WindBlowParticleOption> DESERIALIZER = new Deserializer<WindBlowParticleOption>() {
        /**
         * Command form: the type id, then every field separated by single spaces, in field order.
         */
        public WindBlowParticleOption m_5739_(ParticleType<WindBlowParticleOption> type, StringReader reader) throws CommandSyntaxException {
            // Width goes through readInt, so it must be typed as a whole number. A value of 2.5
            // throws CommandSyntaxException.
            reader.expect(' ');
            float red = reader.readFloat();
            reader.expect(' ');
            float green = reader.readFloat();
            reader.expect(' ');
            float blue = reader.readFloat();
            reader.expect(' ');
            int width = reader.readInt();
            reader.expect(' ');
            float height = reader.readFloat();
            return new WindBlowParticleOption(red, green, blue, width, height);
        }

        /**
         * Reads the fields in the order m_7711_ writes them.
         */
        public WindBlowParticleOption m_6507_(ParticleType<WindBlowParticleOption> type, FriendlyByteBuf buffer) {
            // Left-to-right evaluation gives three readFloat calls, one readInt and one readFloat,
            // the same order m_7711_ writes.
            return new WindBlowParticleOption(buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readInt(), buffer.readFloat());
        }
    };

    private final int width;
    private final float height;

    /**
     * The values are stored without range checks.
     */
    public WindBlowParticleOption(float red, float green, float blue, int width, float height) {
        super(red, green, blue);
        this.width = width;
        this.height = height;
    }

    /**
     * The buffer form is five 4-byte values, 20 bytes in all. Width is the only int among them.
     */
    public void m_7711_(FriendlyByteBuf buffer) {
        buffer.writeFloat(this.red);
        buffer.writeFloat(this.green);
        buffer.writeFloat(this.blue);
        buffer.writeInt(this.width);
        buffer.writeFloat(this.height);
    }

    public String m_5942_() {
        // Width prints with %d and the floats with two decimals, so a height of 1.456 comes back
        // as 1.46.
        return String.format(Locale.ROOT, "%s %.2f %.2f %.2f %d %.2f",
                BuiltInRegistries.f_257034_.m_7981_(this.m_6012_()), this.red, this.green, this.blue, this.width, this.height);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public ParticleType<WindBlowParticleOption> m_6012_() {
        // The raw cast gives the registered type the generic type this signature needs, with no
        // check at this point.
        return (ParticleType) ModParticles.WIND_BLOW.get();
    }

    public int getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
