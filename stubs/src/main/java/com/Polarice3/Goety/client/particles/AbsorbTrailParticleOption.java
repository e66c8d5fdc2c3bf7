// Stand-in for the Goety mod's com.Polarice3.Goety.client.particles.AbsorbTrailParticleOption (other mod; only what this add-on uses).
package com.Polarice3.Goety.client.particles;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

/** Particle settings; the particle itself is drawing only, which the stand-in does not do. */
public class AbsorbTrailParticleOption implements ParticleOptions {
    public static final ParticleOptions.Deserializer<AbsorbTrailParticleOption> DESERIALIZER = new ParticleOptions.Deserializer<>() {
        @Override
        public AbsorbTrailParticleOption m_5739_(ParticleType<AbsorbTrailParticleOption> type, StringReader reader) throws CommandSyntaxException {
            reader.expect(' ');
            double x = Double.parseDouble(reader.readUnquotedString());
            reader.expect(' ');
            double y = Double.parseDouble(reader.readUnquotedString());
            reader.expect(' ');
            double z = Double.parseDouble(reader.readUnquotedString());
            reader.expect(' ');
            int color = reader.readInt();
            reader.expect(' ');
            int duration = reader.readInt();
            return new AbsorbTrailParticleOption(x, y, z, color, duration);
        }

        @Override
        public AbsorbTrailParticleOption m_6507_(ParticleType<AbsorbTrailParticleOption> type, FriendlyByteBuf buffer) {
            return new AbsorbTrailParticleOption(buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readInt(), buffer.readInt());
        }
    };
    private final double x;
    private final double y;
    private final double z;
    private final int color;
    private final int duration;

    public AbsorbTrailParticleOption(double x, double y, double z, int color, int duration) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.color = color;
        this.duration = duration;
    }

    public AbsorbTrailParticleOption(Vec3 target, int color, int duration) {
        this(target.f_82479_, target.f_82480_, target.f_82481_, color, duration);
    }

    public double x() {
        return this.x;
    }

    public double y() {
        return this.y;
    }

    public double z() {
        return this.z;
    }

    public int color() {
        return this.color;
    }

    public int duration() {
        return this.duration;
    }

    @Override
    public ParticleType<AbsorbTrailParticleOption> m_6012_() {
        return ModParticleTypes.ABSORB_TRAIL.get();
    }

    @Override
    public void m_7711_(FriendlyByteBuf buffer) {
        buffer.writeDouble(this.x);
        buffer.writeDouble(this.y);
        buffer.writeDouble(this.z);
        buffer.writeInt(this.color);
        buffer.writeInt(this.duration);
    }

    @Override
    public String m_5942_() {
        return ModParticleTypes.ABSORB_TRAIL.getId() + " " + this.x + " " + this.y + " " + this.z + " " + this.color + " " + this.duration;
    }
}
