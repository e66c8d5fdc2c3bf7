package com.renvivel.goeticlegacy.common.particle;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;

/**
 * A tinted particle option with a size and a tick count after the colour (the subclasses name
 * them: size and speed, size and life, width and lifespan). One codec, command form and network
 * form serve them all; each subclass gives its particle type.
 */
public abstract class ColorSizeParticleOption extends TintedParticleOption {
    /**
     * Builds a subclass from its fields, in field order.
     */
    protected interface Factory<T extends ColorSizeParticleOption> {
        T create(float red, float green, float blue, float size, int ticks);
    }

    protected final float size;
    protected final int ticks;

    protected ColorSizeParticleOption(float red, float green, float blue, float size, int ticks) {
        super(red, green, blue);
        this.size = size;
        this.ticks = ticks;
    }

    /**
     * The data form: red, green, blue, then the size and the tick count under the subclass's names.
     */
    protected static <T extends ColorSizeParticleOption> Codec<T> codec(String sizeName, String ticksName, Factory<T> factory) {
        return RecordCodecBuilder.create(instance -> instance.group(
                    Codec.FLOAT.fieldOf("red").forGetter(o -> o.red),
                    Codec.FLOAT.fieldOf("green").forGetter(o -> o.green),
                    Codec.FLOAT.fieldOf("blue").forGetter(o -> o.blue),
                    Codec.FLOAT.fieldOf(sizeName).forGetter(o -> o.size),
                    Codec.INT.fieldOf(ticksName).forGetter(o -> o.ticks)
            ).apply(instance, factory::create));
    }

    @SuppressWarnings("deprecation")
    protected static <T extends ColorSizeParticleOption> Deserializer<T> deserializer(Factory<T> factory) {
        return new Deserializer<T>() {
            /**
             * Command form: the type id, then every field separated by single spaces, in field order.
             */
            public T m_5739_(ParticleType<T> type, StringReader reader) throws CommandSyntaxException {
                reader.expect(' ');
                float red = reader.readFloat();
                reader.expect(' ');
                float green = reader.readFloat();
                reader.expect(' ');
                float blue = reader.readFloat();
                reader.expect(' ');
                float size = reader.readFloat();
                reader.expect(' ');
                int ticks = reader.readInt();
                return factory.create(red, green, blue, size, ticks);
            }

            /**
             * Reads the fields in the order m_7711_ writes them.
             */
            public T m_6507_(ParticleType<T> type, FriendlyByteBuf buffer) {
                return factory.create(buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readInt());
            }
        };
    }

    public void m_7711_(FriendlyByteBuf buffer) {
        buffer.writeFloat(this.red);
        buffer.writeFloat(this.green);
        buffer.writeFloat(this.blue);
        buffer.writeFloat(this.size);
        buffer.writeInt(this.ticks);
    }

    public String m_5942_() {
        return String.format(Locale.ROOT, "%s %.2f %.2f %.2f %.2f %d",
                BuiltInRegistries.f_257034_.m_7981_(this.m_6012_()), this.red, this.green, this.blue, this.size, this.ticks);
    }
}
