/*
 * Carries two packed colour ints for an ash smoke particle and keeps their forms in step. The
 * CODEC stores them as the "fromColor" and "toColor" ints. The DESERIALIZER reads them from
 * command text or a buffer, and m_7711_ and m_5942_ write them back. Every form puts the from
 * colour before the to colour.
 */
package com.renvivel.goeticlegacy.common.particle;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renvivel.goeticlegacy.registries.ModParticles;

import java.util.Locale;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Ash smoke that shifts from one 0xRRGGBB colour to another over its life.
 */
public class MagicAshSmokeParticleOption implements ParticleOptions {
    public static final Codec<MagicAshSmokeParticleOption> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("fromColor").forGetter(o -> o.fromColor),
                Codec.INT.fieldOf("toColor").forGetter(o -> o.toColor)
        ).apply(instance, MagicAshSmokeParticleOption::new));

    @SuppressWarnings("deprecation")
    public static final Deserializer<MagicAshSmokeParticleOption> DESERIALIZER = new Deserializer<MagicAshSmokeParticleOption>() {
        /**
         * Command form: the type id, then every field separated by single spaces, in field order.
         */
        public MagicAshSmokeParticleOption m_5739_(ParticleType<MagicAshSmokeParticleOption> type, StringReader reader) throws CommandSyntaxException {
            // readInt parses decimal digits only, so a colour has to be typed in decimal: 0xFF8800
            // is written as 16746496. A hex form such as 0xFF8800 fails with
            // CommandSyntaxException.
            reader.expect(' ');
            int fromColor = reader.readInt();
            reader.expect(' ');
            int toColor = reader.readInt();
            return new MagicAshSmokeParticleOption(fromColor, toColor);
        }

        /**
         * Reads the fields in the order m_7711_ writes them.
         */
        public MagicAshSmokeParticleOption m_6507_(ParticleType<MagicAshSmokeParticleOption> type, FriendlyByteBuf buffer) {
            // The first readInt runs first, so it fills fromColor, matching the write order in
            // m_7711_.
            return new MagicAshSmokeParticleOption(buffer.readInt(), buffer.readInt());
        }
    };

    private final int fromColor;
    private final int toColor;

    public MagicAshSmokeParticleOption(int fromColor, int toColor) {
        this.fromColor = fromColor;
        this.toColor = toColor;
    }

    public void m_7711_(FriendlyByteBuf buffer) {
        // Two 4-byte ints, 8 bytes in all, written from colour first.
        buffer.writeInt(this.fromColor);
        buffer.writeInt(this.toColor);
    }

    public String m_5942_() {
        // %d prints the colours in decimal, the same form readInt parses, so this text reads back
        // to the same two values.
        return String.format(Locale.ROOT, "%s %d %d",
                BuiltInRegistries.f_257034_.m_7981_(this.m_6012_()), this.fromColor, this.toColor);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public ParticleType<MagicAshSmokeParticleOption> m_6012_() {
        // The raw cast gives the registered type the generic type this signature asks for, with no
        // check at this point.
        return (ParticleType) ModParticles.MAGIC_ASH_SMOKE.get();
    }

    public int getFromColor() {
        return fromColor;
    }

    public int getToColor() {
        return toColor;
    }
}
