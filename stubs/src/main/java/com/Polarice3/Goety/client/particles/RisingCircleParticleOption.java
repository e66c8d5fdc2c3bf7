// Stand-in for the Goety mod's com.Polarice3.Goety.client.particles.RisingCircleParticleOption (other mod; only what this add-on uses).
package com.Polarice3.Goety.client.particles;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.FriendlyByteBuf;

/** Particle settings; the particle itself is drawing only, which the stand-in does not do. */
public class RisingCircleParticleOption implements ParticleOptions {
    public static final ParticleOptions.Deserializer<RisingCircleParticleOption> DESERIALIZER = new ParticleOptions.Deserializer<>() {
        @Override
        public RisingCircleParticleOption m_5739_(ParticleType<RisingCircleParticleOption> type, StringReader reader) throws CommandSyntaxException {
            reader.expect(' ');
            int color = reader.readInt();
            return new RisingCircleParticleOption(color);
        }

        @Override
        public RisingCircleParticleOption m_6507_(ParticleType<RisingCircleParticleOption> type, FriendlyByteBuf buffer) {
            return new RisingCircleParticleOption(buffer.readInt());
        }
    };
    private final int color;

    public RisingCircleParticleOption(int color) {
        this.color = color;
    }

    public int color() {
        return this.color;
    }

    @Override
    public ParticleType<RisingCircleParticleOption> m_6012_() {
        return ModParticleTypes.RISING_CIRCLE.get();
    }

    @Override
    public void m_7711_(FriendlyByteBuf buffer) {
        buffer.writeInt(this.color);
    }

    @Override
    public String m_5942_() {
        return ModParticleTypes.RISING_CIRCLE.getId() + " " + this.color;
    }
}
