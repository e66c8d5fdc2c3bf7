// Stand-in for no Goety type: a helper with the one body of the Goety colour, radius and duration particle option stand-ins.
package com.Polarice3.Goety.client.particles;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.registries.RegistryObject;

/** Colour, radius and duration, written and read in that order; each subclass names its registered type. */
public abstract class ColorRadiusParticleOptionBase<T extends ColorRadiusParticleOptionBase<T>> extends TintedParticleOptionBase {
    /** Builds a subclass from its fields, in field order. */
    protected interface Factory<T> {
        T create(float red, float green, float blue, float radius, int duration);
    }

    private final float radius;
    private final int duration;

    protected ColorRadiusParticleOptionBase(float red, float green, float blue, float radius, int duration) {
        super(red, green, blue);
        this.radius = radius;
        this.duration = duration;
    }

    protected static <T extends ColorRadiusParticleOptionBase<T>> ParticleOptions.Deserializer<T> deserializer(Factory<T> factory) {
        return new ParticleOptions.Deserializer<>() {
            @Override
            public T m_5739_(ParticleType<T> type, StringReader reader) throws CommandSyntaxException {
                reader.expect(' ');
                float red = reader.readFloat();
                reader.expect(' ');
                float green = reader.readFloat();
                reader.expect(' ');
                float blue = reader.readFloat();
                reader.expect(' ');
                float radius = reader.readFloat();
                reader.expect(' ');
                int duration = reader.readInt();
                return factory.create(red, green, blue, radius, duration);
            }

            @Override
            public T m_6507_(ParticleType<T> type, FriendlyByteBuf buffer) {
                return factory.create(buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readInt());
            }
        };
    }

    /** The registered type of the subclass. */
    protected abstract RegistryObject<ParticleType<T>> registered();

    public float radius() {
        return this.radius;
    }

    public int duration() {
        return this.duration;
    }

    @Override
    public ParticleType<T> m_6012_() {
        return registered().get();
    }

    @Override
    public void m_7711_(FriendlyByteBuf buffer) {
        buffer.writeFloat(this.red);
        buffer.writeFloat(this.green);
        buffer.writeFloat(this.blue);
        buffer.writeFloat(this.radius);
        buffer.writeInt(this.duration);
    }

    @Override
    public String m_5942_() {
        return registered().getId() + " " + this.red + " " + this.green + " " + this.blue + " " + this.radius + " " + this.duration;
    }
}
