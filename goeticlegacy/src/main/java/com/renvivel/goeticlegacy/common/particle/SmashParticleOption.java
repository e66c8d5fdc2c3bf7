package com.renvivel.goeticlegacy.common.particle;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renvivel.goeticlegacy.registries.ModParticles;

import java.util.Locale;

import com.Polarice3.Goety.utils.ColorUtil;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;

/**
 * A smash burst: colour channels in 0..1, its width and its lifespan in ticks.
 */
public class SmashParticleOption implements ParticleOptions {
    public static final Codec<SmashParticleOption> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.FLOAT.fieldOf("red").forGetter(o -> o.red),
                Codec.FLOAT.fieldOf("green").forGetter(o -> o.green),
                Codec.FLOAT.fieldOf("blue").forGetter(o -> o.blue),
                Codec.FLOAT.fieldOf("width").forGetter(o -> o.width),
                Codec.INT.fieldOf("lifespan").forGetter(o -> o.lifespan)
        ).apply(instance, SmashParticleOption::new));

    @SuppressWarnings("deprecation")
    public static final Deserializer<SmashParticleOption> DESERIALIZER = new Deserializer<SmashParticleOption>() {
        /**
         * Command form: the type id, then every field separated by single spaces, in field order.
         */
        public SmashParticleOption m_5739_(ParticleType<SmashParticleOption> type, StringReader reader) throws CommandSyntaxException {
            reader.expect(' ');
            float red = reader.readFloat();
            reader.expect(' ');
            float green = reader.readFloat();
            reader.expect(' ');
            float blue = reader.readFloat();
            reader.expect(' ');
            float width = reader.readFloat();
            reader.expect(' ');
            int lifespan = reader.readInt();
            return new SmashParticleOption(red, green, blue, width, lifespan);
        }

        /**
         * Reads the fields in the order m_7711_ writes them.
         */
        public SmashParticleOption m_6507_(ParticleType<SmashParticleOption> type, FriendlyByteBuf buffer) {
            return new SmashParticleOption(buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readInt());
        }
    };

    private final float red;
    private final float green;
    private final float blue;
    private final float width;
    private final int lifespan;

    public SmashParticleOption(float red, float green, float blue, float width, int lifespan) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.width = width;
        this.lifespan = lifespan;
    }

    public SmashParticleOption(ColorUtil color, float width, int lifespan) {
        this(color.red(), color.green(), color.blue(), width, lifespan);
    }

    public void m_7711_(FriendlyByteBuf buffer) {
        buffer.writeFloat(this.red);
        buffer.writeFloat(this.green);
        buffer.writeFloat(this.blue);
        buffer.writeFloat(this.width);
        buffer.writeInt(this.lifespan);
    }

    public String m_5942_() {
        return String.format(Locale.ROOT, "%s %.2f %.2f %.2f %.2f %d",
                BuiltInRegistries.f_257034_.m_7981_(this.m_6012_()), this.red, this.green, this.blue, this.width, this.lifespan);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public ParticleType<SmashParticleOption> m_6012_() {
        return (ParticleType) ModParticles.SMASH.get();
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

    public float getWidth() {
        return width;
    }

    public int getLifespan() {
        return lifespan;
    }
}
