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
 * A ground slam ring: colour channels in 0..1, its size and its life in ticks.
 */
public class SlamParticleOption implements ParticleOptions {
    public static final Codec<SlamParticleOption> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.FLOAT.fieldOf("red").forGetter(o -> o.red),
                Codec.FLOAT.fieldOf("green").forGetter(o -> o.green),
                Codec.FLOAT.fieldOf("blue").forGetter(o -> o.blue),
                Codec.FLOAT.fieldOf("size").forGetter(o -> o.size),
                Codec.INT.fieldOf("life").forGetter(o -> o.life)
        ).apply(instance, SlamParticleOption::new));

    @SuppressWarnings("deprecation")
    public static final Deserializer<SlamParticleOption> DESERIALIZER = new Deserializer<SlamParticleOption>() {
        /**
         * Command form: the type id, then every field separated by single spaces, in field order.
         */
        public SlamParticleOption m_5739_(ParticleType<SlamParticleOption> type, StringReader reader) throws CommandSyntaxException {
            reader.expect(' ');
            float red = reader.readFloat();
            reader.expect(' ');
            float green = reader.readFloat();
            reader.expect(' ');
            float blue = reader.readFloat();
            reader.expect(' ');
            float size = reader.readFloat();
            reader.expect(' ');
            int life = reader.readInt();
            return new SlamParticleOption(red, green, blue, size, life);
        }

        /**
         * Reads the fields in the order m_7711_ writes them.
         */
        public SlamParticleOption m_6507_(ParticleType<SlamParticleOption> type, FriendlyByteBuf buffer) {
            return new SlamParticleOption(buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readInt());
        }
    };

    private final float red;
    private final float green;
    private final float blue;
    private final float size;
    private final int life;

    public SlamParticleOption(float red, float green, float blue, float size, int life) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.size = size;
        this.life = life;
    }

    public void m_7711_(FriendlyByteBuf buffer) {
        buffer.writeFloat(this.red);
        buffer.writeFloat(this.green);
        buffer.writeFloat(this.blue);
        buffer.writeFloat(this.size);
        buffer.writeInt(this.life);
    }

    public String m_5942_() {
        return String.format(Locale.ROOT, "%s %.2f %.2f %.2f %.2f %d",
                BuiltInRegistries.f_257034_.m_7981_(this.m_6012_()), this.red, this.green, this.blue, this.size, this.life);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public ParticleType<SlamParticleOption> m_6012_() {
        return (ParticleType) ModParticles.SLAM.get();
    }

    public float getRed() {
        return red;
    }

    public float getGreen() {
        return green;
    }

    public float getBlue() {
        return blue;
    }

    public float getSize() {
        return size;
    }

    public int getLife() {
        return life;
    }
}
