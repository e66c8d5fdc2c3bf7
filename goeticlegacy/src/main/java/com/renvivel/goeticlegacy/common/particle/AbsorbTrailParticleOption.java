/*
 * Carries an absorb trail particle's data in three forms. The codec gives the data form,
 * DESERIALIZER.m_5739_ reads the command form that m_5942_ writes, and m_7711_ writes the network
 * form that m_6507_ reads. All three list the fields in one order: target x, y, z, colour,
 * duration. The particle type is always the registered absorb trail type.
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
import net.minecraft.world.phys.Vec3;

/**
 * A trail that flies to a target point: the target position, the colour as 0xRRGGBB and how
 * many ticks the particle lives.
 */
public class AbsorbTrailParticleOption implements ParticleOptions {
    /**
     * Each fieldOf key is required in the data form, so decoding fails when any of the five keys
     * is absent.
     */
    public static final Codec<AbsorbTrailParticleOption> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.DOUBLE.fieldOf("targetX").forGetter(o -> o.targetX),
                Codec.DOUBLE.fieldOf("targetY").forGetter(o -> o.targetY),
                Codec.DOUBLE.fieldOf("targetZ").forGetter(o -> o.targetZ),
                Codec.INT.fieldOf("color").forGetter(o -> o.color),
                Codec.INT.fieldOf("duration").forGetter(o -> o.duration)
        ).apply(instance, AbsorbTrailParticleOption::new));

    @SuppressWarnings("deprecation")
    public static final Deserializer<AbsorbTrailParticleOption> DESERIALIZER = new Deserializer<AbsorbTrailParticleOption>() {
        /**
         * Command form: the type id, then every field separated by single spaces, in field order.
         */
        public AbsorbTrailParticleOption m_5739_(ParticleType<AbsorbTrailParticleOption> type, StringReader reader) throws CommandSyntaxException {
            // The reader starts right after the type id, so every field, the first included, must
            // be preceded by exactly one space.
            reader.expect(' ');
            // Coordinates go through readCoordinate, which parses the whole unquoted token with
            // Double.parseDouble, so a form such as 1e3 is accepted.
            double targetX = readCoordinate(reader);
            reader.expect(' ');
            double targetY = readCoordinate(reader);
            reader.expect(' ');
            double targetZ = readCoordinate(reader);
            reader.expect(' ');
            // The colour is read as a plain decimal int, so 0xFF0000 must be typed as 16711680.
            int color = reader.readInt();
            reader.expect(' ');
            int duration = reader.readInt();
            return new AbsorbTrailParticleOption(targetX, targetY, targetZ, color, duration);
        }

        /**
         * Reads the fields in the order m_7711_ writes them.
         */
        public AbsorbTrailParticleOption m_6507_(ParticleType<AbsorbTrailParticleOption> type, FriendlyByteBuf buffer) {
            // Java evaluates arguments left to right, so the three doubles and then the two ints
            // are read in the order m_7711_ wrote them.
            return new AbsorbTrailParticleOption(buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readInt(), buffer.readInt());
        }
    };

    private final double targetX;
    private final double targetY;
    private final double targetZ;
    private final int color;
    private final int duration;

    public AbsorbTrailParticleOption(double targetX, double targetY, double targetZ, int color, int duration) {
        this.targetX = targetX;
        this.targetY = targetY;
        this.targetZ = targetZ;
        this.color = color;
        this.duration = duration;
    }

    public AbsorbTrailParticleOption(Vec3 target, int color, int duration) {
        this(target.f_82479_, target.f_82480_, target.f_82481_, color, duration);
    }

    /**
     * Writes three doubles and then two ints, 32 bytes in all; m_6507_ must stay in step with this
     * order.
     */
    public void m_7711_(FriendlyByteBuf buffer) {
        buffer.writeDouble(this.targetX);
        buffer.writeDouble(this.targetY);
        buffer.writeDouble(this.targetZ);
        buffer.writeInt(this.color);
        buffer.writeInt(this.duration);
    }

    public String m_5942_() {
        // Coordinates are printed with two decimals, so the text form can lose precision that the
        // codec and network forms keep; a target x of 10.123 prints as 10.12.
        return String.format(Locale.ROOT, "%s %.2f %.2f %.2f %d %d",
                BuiltInRegistries.f_257034_.m_7981_(this.m_6012_()), this.targetX, this.targetY, this.targetZ, this.color, this.duration);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public ParticleType<AbsorbTrailParticleOption> m_6012_() {
        // The raw cast narrows the registered type to this option's particle type.
        return (ParticleType) ModParticles.ABSORB_TRAIL.get();
    }

    public int getColor() {
        return color;
    }

    public int getDuration() {
        return duration;
    }

    public Vec3 getTarget() {
        // A new vector is built on each call from the three stored coordinates.
        return new Vec3(targetX, targetY, targetZ);
    }

    private static double readCoordinate(StringReader reader) throws CommandSyntaxException {
        // The start cursor is kept so that, on a failed parse, the cursor can be moved back and
        // the error can point at the start of the bad token.
        int start = reader.getCursor();
        String value = reader.readUnquotedString();
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            reader.setCursor(start);
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.readerInvalidDouble().createWithContext(reader, value);
        }
    }
}
