/*
 * Holds one dust colour as a Vector3f and a scale, and keeps four forms of that data in step. The
 * CODEC maps them to a "color" list of three floats and a "scale" float. The DESERIALIZER rebuilds
 * an option from command text or from a buffer, and m_7711_ and m_5942_ are the matching writers.
 * The buffer form and the text form both use the order red, green, blue, scale.
 */
package com.renvivel.goeticlegacy.common.particle;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renvivel.goeticlegacy.registries.ModParticles;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;

import org.joml.Vector3f;

/**
 * A cloud of dust in one colour. Like the vanilla dust options it carries an RGB colour in 0..1
 * and a scale, read through the same m_252837_ (colour) and m_175813_ (scale) accessors.
 */
public class DustCloudParticleOption implements ParticleOptions {
    /**
     * Decoding reads entries 0, 1 and 2, so a list with fewer than three entries makes get throw
     * and any entries after the third are dropped. Encoding always writes exactly three.
     */
    private static final Codec<Vector3f> COLOR_CODEC = Codec.FLOAT.listOf().xmap(
            list -> new Vector3f(list.get(0), list.get(1), list.get(2)),
            color -> List.of(color.x(), color.y(), color.z()));

    public static final Codec<DustCloudParticleOption> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                COLOR_CODEC.fieldOf("color").forGetter(o -> o.color),
                Codec.FLOAT.fieldOf("scale").forGetter(o -> o.scale)
        ).apply(instance, DustCloudParticleOption::new));

    @SuppressWarnings("deprecation")
    public static final Deserializer<DustCloudParticleOption> DESERIALIZER = new Deserializer<DustCloudParticleOption>() {
        /**
         * Command form: the type id, then red, green, blue and scale separated by single spaces.
         */
        public DustCloudParticleOption m_5739_(ParticleType<DustCloudParticleOption> type, StringReader reader) throws CommandSyntaxException {
            // Each expect consumes a single space and throws CommandSyntaxException if the next
            // character is anything else, so a double space between two values fails the parse.
            reader.expect(' ');
            float red = reader.readFloat();
            reader.expect(' ');
            float green = reader.readFloat();
            reader.expect(' ');
            float blue = reader.readFloat();
            reader.expect(' ');
            float scale = reader.readFloat();
            return new DustCloudParticleOption(new Vector3f(red, green, blue), scale);
        }

        /**
         * Reads the fields in the order m_7711_ writes them.
         */
        public DustCloudParticleOption m_6507_(ParticleType<DustCloudParticleOption> type, FriendlyByteBuf buffer) {
            // Java evaluates arguments left to right, so the four reads come out in the order
            // m_7711_ wrote them. Reordering the arguments would swap channels or put the scale
            // into a colour.
            return new DustCloudParticleOption(new Vector3f(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()),
                    buffer.readFloat());
        }
    };

    private final Vector3f color;
    private final float scale;

    /**
     * The vector is stored by reference, not copied, so a caller who changes it afterwards changes
     * what m_252837_ returns.
     */
    public DustCloudParticleOption(Vector3f color, float scale) {
        this.color = color;
        this.scale = scale;
    }

    public void m_7711_(FriendlyByteBuf buffer) {
        buffer.writeFloat(this.color.x());
        buffer.writeFloat(this.color.y());
        buffer.writeFloat(this.color.z());
        buffer.writeFloat(this.scale);
    }

    public String m_5942_() {
        // Floats print with two decimals in the root locale, which always uses a dot that
        // readFloat accepts. A channel of 0.456 prints as 0.46, so the text form does not
        // round-trip exactly.
        return String.format(Locale.ROOT, "%s %.2f %.2f %.2f %.2f",
                BuiltInRegistries.f_257034_.m_7981_(this.m_6012_()), this.color.x(), this.color.y(), this.color.z(), this.scale);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public ParticleType<DustCloudParticleOption> m_6012_() {
        // The raw cast turns the registered type into the generic type this signature needs, with
        // no check at this point.
        return (ParticleType) ModParticles.DUST_CLOUD.get();
    }

    public Vector3f m_252837_() {
        return color;
    }

    public float m_175813_() {
        return scale;
    }
}
