/*
 * Holds the settings for a wind-gather particle. The three colour channels come from
 * TintedParticleOption, and this class adds width, height, life and an owner entity id. The CODEC,
 * the DESERIALIZER's command and buffer readers, m_7711_ and m_5942_ all use the order red, green,
 * blue, width, height, life, ownerId. Only height and the colours are floats.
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
 * Wind gathering towards its owner: colour channels in 0..1, width, height, life in ticks and the
 * network id of the entity it gathers to.
 */
public class WindGatherParticleOption extends TintedParticleOption {
    public static final Codec<WindGatherParticleOption> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.FLOAT.fieldOf("red").forGetter(o -> o.red),
                Codec.FLOAT.fieldOf("green").forGetter(o -> o.green),
                Codec.FLOAT.fieldOf("blue").forGetter(o -> o.blue),
                Codec.INT.fieldOf("width").forGetter(o -> o.width),
                Codec.FLOAT.fieldOf("height").forGetter(o -> o.height),
                Codec.INT.fieldOf("life").forGetter(o -> o.life),
                Codec.INT.fieldOf("ownerId").forGetter(o -> o.ownerId)
        ).apply(instance, WindGatherParticleOption::new));

    @SuppressWarnings("deprecation")
    public static final Deserializer<WindGatherParticleOption> DESERIALIZER = new Deserializer<WindGatherParticleOption>() {
        /**
         * Command form: the type id, then every field separated by single spaces, in field order.
         */
        public WindGatherParticleOption m_5739_(ParticleType<WindGatherParticleOption> type, StringReader reader) throws CommandSyntaxException {
            // Seven values follow the type id, each after exactly one space. Width, life and
            // ownerId must be whole decimal numbers for readInt.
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
            reader.expect(' ');
            int life = reader.readInt();
            reader.expect(' ');
            // The owner id is read as a plain int, and nothing here checks that an entity with
            // that id exists.
            int ownerId = reader.readInt();
            return new WindGatherParticleOption(red, green, blue, width, height, life, ownerId);
        }

        /**
         * Reads the fields in the order m_7711_ writes them.
         */
        public WindGatherParticleOption m_6507_(ParticleType<WindGatherParticleOption> type, FriendlyByteBuf buffer) {
            // Arguments run left to right: three floats, an int, a float and two ints. This is the
            // order m_7711_ writes.
            return new WindGatherParticleOption(buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readInt(), buffer.readFloat(), buffer.readInt(), buffer.readInt());
        }
    };

    private final int width;
    private final float height;
    private final int life;
    private final int ownerId;

    /**
     * All values are stored as given, with no range or existence checks.
     */
    public WindGatherParticleOption(float red, float green, float blue, int width, float height, int life, int ownerId) {
        super(red, green, blue);
        this.width = width;
        this.height = height;
        this.life = life;
        this.ownerId = ownerId;
    }

    /**
     * The buffer form is seven 4-byte values, 28 bytes in all.
     */
    public void m_7711_(FriendlyByteBuf buffer) {
        buffer.writeFloat(this.red);
        buffer.writeFloat(this.green);
        buffer.writeFloat(this.blue);
        buffer.writeInt(this.width);
        buffer.writeFloat(this.height);
        buffer.writeInt(this.life);
        buffer.writeInt(this.ownerId);
    }

    public String m_5942_() {
        // The ints print in decimal and the floats with two decimals, so the width and owner id
        // read back exactly but the height may be rounded.
        return String.format(Locale.ROOT, "%s %.2f %.2f %.2f %d %.2f %d %d",
                BuiltInRegistries.f_257034_.m_7981_(this.m_6012_()), this.red, this.green, this.blue, this.width, this.height, this.life, this.ownerId);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public ParticleType<WindGatherParticleOption> m_6012_() {
        // The raw cast gives the registered type the generic type this signature asks for, with no
        // check at this point.
        return (ParticleType) ModParticles.WIND_GATHER.get();
    }

    public int getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public int getLife() {
        return life;
    }

    public int getOwnerId() {
        return ownerId;
    }
}
