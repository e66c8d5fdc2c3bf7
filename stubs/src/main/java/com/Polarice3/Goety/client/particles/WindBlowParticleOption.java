// Stand-in for the Goety mod's com.Polarice3.Goety.client.particles.WindBlowParticleOption (other mod; only what this add-on uses).
package com.Polarice3.Goety.client.particles;

import com.Polarice3.Goety.utils.ColorUtil;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.FriendlyByteBuf;

/** Particle settings; the particle itself is drawing only, which the stand-in does not do. */
public class WindBlowParticleOption extends TintedParticleOptionBase {
    public static final ParticleOptions.Deserializer<WindBlowParticleOption> DESERIALIZER = new ParticleOptions.Deserializer<>() {
        @Override
        public WindBlowParticleOption m_5739_(ParticleType<WindBlowParticleOption> type, StringReader reader) throws CommandSyntaxException {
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
            return new WindBlowParticleOption(red, green, blue, width, height, life);
        }

        @Override
        public WindBlowParticleOption m_6507_(ParticleType<WindBlowParticleOption> type, FriendlyByteBuf buffer) {
            return new WindBlowParticleOption(buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readInt(), buffer.readFloat(), buffer.readInt());
        }
    };
    private final int width;
    private final float height;
    private final int life;

    public WindBlowParticleOption(float red, float green, float blue, int width, float height, int life) {
        super(red, green, blue);
        this.width = width;
        this.height = height;
        this.life = life;
    }

    public WindBlowParticleOption(ColorUtil color, int width, float height) {
        this(color.red, color.green, color.blue, width, height, 0);
    }

    public WindBlowParticleOption(ColorUtil color, int width, float height, int life) {
        this(color.red, color.green, color.blue, width, height, life);
    }

    public int width() {
        return this.width;
    }

    public float height() {
        return this.height;
    }

    public int life() {
        return this.life;
    }

    @Override
    public ParticleType<WindBlowParticleOption> m_6012_() {
        return ModParticleTypes.WIND_BLOW.get();
    }

    @Override
    public void m_7711_(FriendlyByteBuf buffer) {
        buffer.writeFloat(this.red);
        buffer.writeFloat(this.green);
        buffer.writeFloat(this.blue);
        buffer.writeInt(this.width);
        buffer.writeFloat(this.height);
        buffer.writeInt(this.life);
    }

    @Override
    public String m_5942_() {
        return ModParticleTypes.WIND_BLOW.getId() + " " + this.red + " " + this.green + " " + this.blue + " " + this.width + " " + this.height + " " + this.life;
    }
}
