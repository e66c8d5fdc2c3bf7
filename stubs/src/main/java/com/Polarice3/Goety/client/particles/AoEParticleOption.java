// Stand-in for the Goety mod's com.Polarice3.Goety.client.particles.AoEParticleOption (other mod; only what this add-on uses).
package com.Polarice3.Goety.client.particles;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.FriendlyByteBuf;

/** Particle settings; the particle itself is drawing only, which the stand-in does not do. */
public class AoEParticleOption implements ParticleOptions {
    public static final ParticleOptions.Deserializer<AoEParticleOption> DESERIALIZER = new ParticleOptions.Deserializer<>() {
        @Override
        public AoEParticleOption m_5739_(ParticleType<AoEParticleOption> type, StringReader reader) throws CommandSyntaxException {
            reader.expect(' ');
            float radius = reader.readFloat();
            reader.expect(' ');
            float growth = reader.readFloat();
            reader.expect(' ');
            float height = reader.readFloat();
            reader.expect(' ');
            int duration = reader.readInt();
            return new AoEParticleOption(radius, growth, height, duration);
        }

        @Override
        public AoEParticleOption m_6507_(ParticleType<AoEParticleOption> type, FriendlyByteBuf buffer) {
            return new AoEParticleOption(buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readInt());
        }
    };
    private final float radius;
    private final float growth;
    private final float height;
    private final int duration;

    public AoEParticleOption(float radius, float growth, float height, int duration) {
        this.radius = radius;
        this.growth = growth;
        this.height = height;
        this.duration = duration;
    }

    public AoEParticleOption(float radius, int duration) {
        this(radius, 0.0F, 0.0F, duration);
    }

    public float radius() {
        return this.radius;
    }

    public float growth() {
        return this.growth;
    }

    public float height() {
        return this.height;
    }

    public int duration() {
        return this.duration;
    }

    @Override
    public ParticleType<AoEParticleOption> m_6012_() {
        return ModParticleTypes.AOE.get();
    }

    @Override
    public void m_7711_(FriendlyByteBuf buffer) {
        buffer.writeFloat(this.radius);
        buffer.writeFloat(this.growth);
        buffer.writeFloat(this.height);
        buffer.writeInt(this.duration);
    }

    @Override
    public String m_5942_() {
        return ModParticleTypes.AOE.getId() + " " + this.radius + " " + this.growth + " " + this.height + " " + this.duration;
    }
}
