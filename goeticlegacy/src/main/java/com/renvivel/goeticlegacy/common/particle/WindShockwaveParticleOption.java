/*
 * Holds the settings for a spinning wind ring particle. The three colour channels come from
 * TintedParticleOption, and this class adds width, height, increase, startYRot, life and an owner
 * id. The CODEC, the DESERIALIZER's command and buffer readers, m_7711_ and m_5942_ all use that
 * one order. All the values are floats except the last two, life and ownerId, which are ints.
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
 * A spinning ring of wind: colour channels in 0..1, width, height, the growth per tick, the yaw it
 * starts at, its life in ticks and the network id of the entity it follows (-1 for none).
 */
public class WindShockwaveParticleOption extends TintedParticleOption {
    /**
     * Nine named fields are listed. The encoded names follow the field names, so startYRot is
     * stored under "startYRot".
     */
    public static final Codec<WindShockwaveParticleOption> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.FLOAT.fieldOf("red").forGetter(o -> o.red),
                Codec.FLOAT.fieldOf("green").forGetter(o -> o.green),
                Codec.FLOAT.fieldOf("blue").forGetter(o -> o.blue),
                Codec.FLOAT.fieldOf("width").forGetter(o -> o.width),
                Codec.FLOAT.fieldOf("height").forGetter(o -> o.height),
                Codec.FLOAT.fieldOf("increase").forGetter(o -> o.increase),
                Codec.FLOAT.fieldOf("startYRot").forGetter(o -> o.startYRot),
                Codec.INT.fieldOf("life").forGetter(o -> o.life),
                Codec.INT.fieldOf("ownerId").forGetter(o -> o.ownerId)
        ).apply(instance, WindShockwaveParticleOption::new));

    @SuppressWarnings("deprecation")
    public static final Deserializer<WindShockwaveParticleOption> DESERIALIZER = new Deserializer<WindShockwaveParticleOption>() {
        /**
         * Command form: the type id, then every field separated by single spaces, in field order.
         */
        public WindShockwaveParticleOption m_5739_(ParticleType<WindShockwaveParticleOption> type, StringReader reader) throws CommandSyntaxException {
            // Nine values follow the type id, each after exactly one space. The last two go
            // through readInt and must be whole numbers, so an owner of -1 is typed as "-1".
            reader.expect(' ');
            float red = reader.readFloat();
            reader.expect(' ');
            float green = reader.readFloat();
            reader.expect(' ');
            float blue = reader.readFloat();
            reader.expect(' ');
            float width = reader.readFloat();
            reader.expect(' ');
            float height = reader.readFloat();
            reader.expect(' ');
            float increase = reader.readFloat();
            reader.expect(' ');
            float startYRot = reader.readFloat();
            reader.expect(' ');
            int life = reader.readInt();
            reader.expect(' ');
            int ownerId = reader.readInt();
            return new WindShockwaveParticleOption(red, green, blue, width, height, increase, startYRot, life, ownerId);
        }

        /**
         * Reads the fields in the order m_7711_ writes them.
         */
        public WindShockwaveParticleOption m_6507_(ParticleType<WindShockwaveParticleOption> type, FriendlyByteBuf buffer) {
            // Left-to-right evaluation gives seven readFloat calls and then two readInt calls, the
            // order m_7711_ writes.
            return new WindShockwaveParticleOption(buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readInt(), buffer.readInt());
        }
    };

    private final float width;
    private final float height;
    private final float increase;
    private final float startYRot;
    private final int life;
    private final int ownerId;

    /**
     * No value is range-checked, so any yaw, growth or life is kept as passed.
     */
    public WindShockwaveParticleOption(float red, float green, float blue, float width, float height, float increase, float startYRot, int life, int ownerId) {
        super(red, green, blue);
        this.width = width;
        this.height = height;
        this.increase = increase;
        this.startYRot = startYRot;
        this.life = life;
        this.ownerId = ownerId;
    }

    /**
     * The buffer form is seven 4-byte floats and two 4-byte ints, 36 bytes in all.
     */
    public void m_7711_(FriendlyByteBuf buffer) {
        buffer.writeFloat(this.red);
        buffer.writeFloat(this.green);
        buffer.writeFloat(this.blue);
        buffer.writeFloat(this.width);
        buffer.writeFloat(this.height);
        buffer.writeFloat(this.increase);
        buffer.writeFloat(this.startYRot);
        buffer.writeInt(this.life);
        buffer.writeInt(this.ownerId);
    }

    public String m_5942_() {
        // The floats keep two decimals, so a startYRot of 37.456 prints as 37.46. Life and owner
        // id print exactly.
        return String.format(Locale.ROOT, "%s %.2f %.2f %.2f %.2f %.2f %.2f %.2f %d %d",
                BuiltInRegistries.f_257034_.m_7981_(this.m_6012_()), this.red, this.green, this.blue, this.width, this.height, this.increase, this.startYRot, this.life, this.ownerId);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public ParticleType<WindShockwaveParticleOption> m_6012_() {
        // The raw cast gives the registered type the generic type this signature needs, with no
        // check at this point.
        return (ParticleType) ModParticles.WIND_SHOCKWAVE.get();
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getIncrease() {
        return increase;
    }

    public float getStartYRot() {
        return startYRot;
    }

    public int getLife() {
        return life;
    }

    public int getOwnerId() {
        return ownerId;
    }
}
