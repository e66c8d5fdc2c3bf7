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
 * An expanding sphere: colour channels in 0..1, the size it reaches and the speed added to its
 * age each tick (SphereExplodeParticle has a fixed lifetime).
 */
public class SphereExplodeParticleOption implements ParticleOptions {
    public static final Codec<SphereExplodeParticleOption> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.FLOAT.fieldOf("red").forGetter(o -> o.red),
                Codec.FLOAT.fieldOf("green").forGetter(o -> o.green),
                Codec.FLOAT.fieldOf("blue").forGetter(o -> o.blue),
                Codec.FLOAT.fieldOf("size").forGetter(o -> o.size),
                Codec.INT.fieldOf("speed").forGetter(o -> o.speed)
        ).apply(instance, SphereExplodeParticleOption::new));

    @SuppressWarnings("deprecation")
    public static final Deserializer<SphereExplodeParticleOption> DESERIALIZER = new Deserializer<SphereExplodeParticleOption>() {
        /**
         * Command form: the type id, then every field separated by single spaces, in field order.
         */
        public SphereExplodeParticleOption m_5739_(ParticleType<SphereExplodeParticleOption> type, StringReader reader) throws CommandSyntaxException {
            reader.expect(' ');
            float red = reader.readFloat();
            reader.expect(' ');
            float green = reader.readFloat();
            reader.expect(' ');
            float blue = reader.readFloat();
            reader.expect(' ');
            float size = reader.readFloat();
            reader.expect(' ');
            int speed = reader.readInt();
            return new SphereExplodeParticleOption(red, green, blue, size, speed);
        }

        /**
         * Reads the fields in the order m_7711_ writes them.
         */
        public SphereExplodeParticleOption m_6507_(ParticleType<SphereExplodeParticleOption> type, FriendlyByteBuf buffer) {
            return new SphereExplodeParticleOption(buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readInt());
        }
    };

    private final float red;
    private final float green;
    private final float blue;
    private final float size;
    private final int speed;

    public SphereExplodeParticleOption(float red, float green, float blue, float size, int speed) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.size = size;
        this.speed = speed;
    }

    public void m_7711_(FriendlyByteBuf buffer) {
        buffer.writeFloat(this.red);
        buffer.writeFloat(this.green);
        buffer.writeFloat(this.blue);
        buffer.writeFloat(this.size);
        buffer.writeInt(this.speed);
    }

    public String m_5942_() {
        return String.format(Locale.ROOT, "%s %.2f %.2f %.2f %.2f %d",
                BuiltInRegistries.f_257034_.m_7981_(this.m_6012_()), this.red, this.green, this.blue, this.size, this.speed);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public ParticleType<SphereExplodeParticleOption> m_6012_() {
        return (ParticleType) ModParticles.SPHERE_EXPLODE.get();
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

    public int getSpeed() {
        return speed;
    }
}
