// Stand-in for the Goety mod's com.Polarice3.Goety.client.particles.SphereExplodeParticleOption (other mod; only what this add-on uses).
package com.Polarice3.Goety.client.particles;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.FriendlyByteBuf;

/** Particle settings; the particle itself is drawing only, which the stand-in does not do. */
public class SphereExplodeParticleOption implements ParticleOptions {
    public static final ParticleOptions.Deserializer<SphereExplodeParticleOption> DESERIALIZER = new ParticleOptions.Deserializer<>() {
        @Override
        public SphereExplodeParticleOption m_5739_(ParticleType<SphereExplodeParticleOption> type, StringReader reader) throws CommandSyntaxException {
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
            return new SphereExplodeParticleOption(red, green, blue, radius, duration);
        }

        @Override
        public SphereExplodeParticleOption m_6507_(ParticleType<SphereExplodeParticleOption> type, FriendlyByteBuf buffer) {
            return new SphereExplodeParticleOption(buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readInt());
        }
    };
    private final float red;
    private final float green;
    private final float blue;
    private final float radius;
    private final int duration;

    public SphereExplodeParticleOption(float red, float green, float blue, float radius, int duration) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.radius = radius;
        this.duration = duration;
    }

    public float red() {
        return this.red;
    }

    public float green() {
        return this.green;
    }

    public float blue() {
        return this.blue;
    }

    public float radius() {
        return this.radius;
    }

    public int duration() {
        return this.duration;
    }

    @Override
    public ParticleType<SphereExplodeParticleOption> m_6012_() {
        return ModParticleTypes.SPHERE_EXPLODE.get();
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
        return ModParticleTypes.SPHERE_EXPLODE.getId() + " " + this.red + " " + this.green + " " + this.blue + " " + this.radius + " " + this.duration;
    }
}
