// Stand-in for the Goety mod's com.Polarice3.Goety.client.particles.MagicSmokeParticleOption (other mod; only what this add-on uses).
package com.Polarice3.Goety.client.particles;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.FriendlyByteBuf;

/** Particle settings; the particle itself is drawing only, which the stand-in does not do. */
public class MagicSmokeParticleOption implements ParticleOptions {
    public static final ParticleOptions.Deserializer<MagicSmokeParticleOption> DESERIALIZER = new ParticleOptions.Deserializer<>() {
        @Override
        public MagicSmokeParticleOption m_5739_(ParticleType<MagicSmokeParticleOption> type, StringReader reader) throws CommandSyntaxException {
            reader.expect(' ');
            int fromColor = reader.readInt();
            reader.expect(' ');
            int toColor = reader.readInt();
            reader.expect(' ');
            int duration = reader.readInt();
            reader.expect(' ');
            float size = reader.readFloat();
            reader.expect(' ');
            float gravity = reader.readFloat();
            return new MagicSmokeParticleOption(fromColor, toColor, duration, size, gravity);
        }

        @Override
        public MagicSmokeParticleOption m_6507_(ParticleType<MagicSmokeParticleOption> type, FriendlyByteBuf buffer) {
            return new MagicSmokeParticleOption(buffer.readInt(), buffer.readInt(), buffer.readInt(), buffer.readFloat(), buffer.readFloat());
        }
    };
    private final int fromColor;
    private final int toColor;
    private final int duration;
    private final float size;
    private final float gravity;

    public MagicSmokeParticleOption(int fromColor, int toColor, int duration, float size, float gravity) {
        this.fromColor = fromColor;
        this.toColor = toColor;
        this.duration = duration;
        this.size = size;
        this.gravity = gravity;
    }

    public MagicSmokeParticleOption(int fromColor, int toColor, int duration, float size) {
        this(fromColor, toColor, duration, size, 0.0F);
    }

    public int fromColor() {
        return this.fromColor;
    }

    public int toColor() {
        return this.toColor;
    }

    public int duration() {
        return this.duration;
    }

    public float size() {
        return this.size;
    }

    public float gravity() {
        return this.gravity;
    }

    @Override
    public ParticleType<MagicSmokeParticleOption> m_6012_() {
        return ModParticleTypes.MAGIC_SMOKE.get();
    }

    @Override
    public void m_7711_(FriendlyByteBuf buffer) {
        buffer.writeInt(this.fromColor);
        buffer.writeInt(this.toColor);
        buffer.writeInt(this.duration);
        buffer.writeFloat(this.size);
        buffer.writeFloat(this.gravity);
    }

    @Override
    public String m_5942_() {
        return ModParticleTypes.MAGIC_SMOKE.getId() + " " + this.fromColor + " " + this.toColor + " " + this.duration + " " + this.size + " " + this.gravity;
    }
}
