// Stand-in for the Goety mod's com.Polarice3.Goety.client.particles.ShockwaveParticleOption (other mod; only what this add-on uses).
package com.Polarice3.Goety.client.particles;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.FriendlyByteBuf;

/** Particle settings; the particle itself is drawing only, which the stand-in does not do. */
public class ShockwaveParticleOption extends TintedParticleOptionBase {
    public static final ParticleOptions.Deserializer<ShockwaveParticleOption> DESERIALIZER = new ParticleOptions.Deserializer<>() {
        @Override
        public ShockwaveParticleOption m_5739_(ParticleType<ShockwaveParticleOption> type, StringReader reader) throws CommandSyntaxException {
            reader.expect(' ');
            float red = reader.readFloat();
            reader.expect(' ');
            float green = reader.readFloat();
            reader.expect(' ');
            float blue = reader.readFloat();
            reader.expect(' ');
            float startSize = reader.readFloat();
            reader.expect(' ');
            float endSize = reader.readFloat();
            reader.expect(' ');
            int delay = reader.readInt();
            reader.expect(' ');
            int duration = reader.readInt();
            reader.expect(' ');
            boolean fade = Boolean.parseBoolean(reader.readUnquotedString());
            return new ShockwaveParticleOption(red, green, blue, startSize, endSize, delay, duration, fade);
        }

        @Override
        public ShockwaveParticleOption m_6507_(ParticleType<ShockwaveParticleOption> type, FriendlyByteBuf buffer) {
            return new ShockwaveParticleOption(buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readInt(), buffer.readInt(), buffer.readBoolean());
        }
    };
    private final float startSize;
    private final float endSize;
    private final int delay;
    private final int duration;
    private final boolean fade;

    public ShockwaveParticleOption(float red, float green, float blue, float startSize, float endSize, int delay, int duration, boolean fade) {
        super(red, green, blue);
        this.startSize = startSize;
        this.endSize = endSize;
        this.delay = delay;
        this.duration = duration;
        this.fade = fade;
    }

    public float startSize() {
        return this.startSize;
    }

    public float endSize() {
        return this.endSize;
    }

    public int delay() {
        return this.delay;
    }

    public int duration() {
        return this.duration;
    }

    public boolean fade() {
        return this.fade;
    }

    @Override
    public ParticleType<ShockwaveParticleOption> m_6012_() {
        return ModParticleTypes.SHOCKWAVE.get();
    }

    @Override
    public void m_7711_(FriendlyByteBuf buffer) {
        buffer.writeFloat(this.red);
        buffer.writeFloat(this.green);
        buffer.writeFloat(this.blue);
        buffer.writeFloat(this.startSize);
        buffer.writeFloat(this.endSize);
        buffer.writeInt(this.delay);
        buffer.writeInt(this.duration);
        buffer.writeBoolean(this.fade);
    }

    @Override
    public String m_5942_() {
        return ModParticleTypes.SHOCKWAVE.getId() + " " + this.red + " " + this.green + " " + this.blue + " " + this.startSize + " " + this.endSize + " " + this.delay + " " + this.duration + " " + this.fade;
    }
}
