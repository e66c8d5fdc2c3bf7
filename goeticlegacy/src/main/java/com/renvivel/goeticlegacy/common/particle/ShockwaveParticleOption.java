/*
 * Holds the settings for a shockwave particle. The three colour channels come from
 * TintedParticleOption and this class adds originSize, size, speed, life and fade. The CODEC, the
 * DESERIALIZER's command and buffer readers, m_7711_ and m_5942_ all use that same field order. A
 * shorter constructor derives originSize from size and uses DEFAULT_LIFE.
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
 * A ground shockwave: colour channels in 0..1, the size it starts from when reversed, the size it
 * spreads to, the speed added to its age each tick, its life in ticks and whether it fades out.
 */
public class ShockwaveParticleOption extends TintedParticleOption {
    /**
     * Speed and life are ints and fade is a boolean, while the other five fields are floats.
     */
    public static final Codec<ShockwaveParticleOption> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.FLOAT.fieldOf("red").forGetter(o -> o.red),
                Codec.FLOAT.fieldOf("green").forGetter(o -> o.green),
                Codec.FLOAT.fieldOf("blue").forGetter(o -> o.blue),
                Codec.FLOAT.fieldOf("originSize").forGetter(o -> o.originSize),
                Codec.FLOAT.fieldOf("size").forGetter(o -> o.size),
                Codec.INT.fieldOf("speed").forGetter(o -> o.speed),
                Codec.INT.fieldOf("life").forGetter(o -> o.life),
                Codec.BOOL.fieldOf("fade").forGetter(o -> o.fade)
        ).apply(instance, ShockwaveParticleOption::new));

    @SuppressWarnings("deprecation")
    public static final Deserializer<ShockwaveParticleOption> DESERIALIZER = new Deserializer<ShockwaveParticleOption>() {
        /**
         * Command form: the type id, then every field separated by single spaces, in field order.
         */
        public ShockwaveParticleOption m_5739_(ParticleType<ShockwaveParticleOption> type, StringReader reader) throws CommandSyntaxException {
            // Eight values are read after the type id, each preceded by exactly one space. A
            // missing space or bad number throws CommandSyntaxException.
            reader.expect(' ');
            float red = reader.readFloat();
            reader.expect(' ');
            float green = reader.readFloat();
            reader.expect(' ');
            float blue = reader.readFloat();
            reader.expect(' ');
            float originSize = reader.readFloat();
            reader.expect(' ');
            float size = reader.readFloat();
            reader.expect(' ');
            int speed = reader.readInt();
            reader.expect(' ');
            int life = reader.readInt();
            reader.expect(' ');
            // parseBoolean returns true only for "true" in any letter case. Any other word, such
            // as "yes" or "1", quietly gives false rather than an error.
            boolean fade = Boolean.parseBoolean(reader.readUnquotedString());
            return new ShockwaveParticleOption(red, green, blue, originSize, size, speed, life, fade);
        }

        /**
         * Reads the fields in the order m_7711_ writes them.
         */
        public ShockwaveParticleOption m_6507_(ParticleType<ShockwaveParticleOption> type, FriendlyByteBuf buffer) {
            // Left-to-right evaluation keeps the reads in step with m_7711_: five floats, two
            // ints, then the boolean last.
            return new ShockwaveParticleOption(buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readInt(), buffer.readInt(), buffer.readBoolean());
        }
    };

    /**
     * This is the life that the six-argument constructor uses.
     */
    public static final int DEFAULT_LIFE = 30;

    private final float originSize;
    private final float size;
    private final int speed;
    private final int life;
    private final boolean fade;

    /**
     * None of the values is range-checked, so a zero or negative life or speed is stored as given.
     */
    public ShockwaveParticleOption(float red, float green, float blue, float originSize, float size, int speed, int life, boolean fade) {
        super(red, green, blue);
        this.originSize = originSize;
        this.size = size;
        this.speed = speed;
        this.life = life;
        this.fade = fade;
    }

    /**
     * A shockwave with the particle's own defaults: it starts from twice its size (as
     * ShockwaveParticle does) and lives DEFAULT_LIFE ticks.
     */
    public ShockwaveParticleOption(float red, float green, float blue, float size, int speed, boolean fade) {
        // For example, size 3.0 gives originSize 6.0 and life 30.
        this(red, green, blue, size * 2.0F, size, speed, DEFAULT_LIFE, fade);
    }


    /**
     * The buffer form is five 4-byte floats, two 4-byte ints and a single-byte boolean, 29 bytes
     * in all.
     */
    public void m_7711_(FriendlyByteBuf buffer) {
        buffer.writeFloat(this.red);
        buffer.writeFloat(this.green);
        buffer.writeFloat(this.blue);
        buffer.writeFloat(this.originSize);
        buffer.writeFloat(this.size);
        buffer.writeInt(this.speed);
        buffer.writeInt(this.life);
        buffer.writeBoolean(this.fade);
    }

    public String m_5942_() {
        // %s prints the boolean as true or false, which parseBoolean reads back. The floats keep
        // only two decimals.
        return String.format(Locale.ROOT, "%s %.2f %.2f %.2f %.2f %.2f %d %d %s",
                BuiltInRegistries.f_257034_.m_7981_(this.m_6012_()), this.red, this.green, this.blue, this.originSize, this.size, this.speed, this.life, this.fade);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public ParticleType<ShockwaveParticleOption> m_6012_() {
        // The raw cast gives the registered type the generic type this signature asks for, with no
        // check at this point.
        return (ParticleType) ModParticles.SHOCKWAVE.get();
    }

    public float getOriginSize() {
        return originSize;
    }

    public float getSize() {
        return size;
    }

    public int getSpeed() {
        return speed;
    }

    public int getLife() {
        return life;
    }

    public boolean isFade() {
        return fade;
    }
}
