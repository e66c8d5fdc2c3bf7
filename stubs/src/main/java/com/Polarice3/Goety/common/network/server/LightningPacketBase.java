// Stand-in for no Goety type: a helper with the one body of the Goety lightning packet stand-ins (a streak from start to end).
package com.Polarice3.Goety.common.network.server;

import com.Polarice3.Goety.utils.ColorUtil;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

/** Start, end, colour and lifespan of a lightning streak, written and read in that order. */
public abstract class LightningPacketBase {
    /** Builds a subclass from its fields. */
    protected interface Factory<T> {
        T create(Vec3 start, Vec3 end, ColorUtil color, int lifespan);
    }

    private final Vec3 start;
    private final Vec3 end;
    private final ColorUtil color;
    private final int lifespan;

    protected LightningPacketBase(Vec3 start, Vec3 end, ColorUtil color, int lifespan) {
        this.start = start;
        this.end = end;
        this.color = color;
        this.lifespan = lifespan;
    }

    protected void write(FriendlyByteBuf buffer) {
        buffer.writeDouble(this.start.f_82479_);
        buffer.writeDouble(this.start.f_82480_);
        buffer.writeDouble(this.start.f_82481_);
        buffer.writeDouble(this.end.f_82479_);
        buffer.writeDouble(this.end.f_82480_);
        buffer.writeDouble(this.end.f_82481_);
        buffer.writeInt(Math.round(this.color.red * 255.0F) << 16 | Math.round(this.color.green * 255.0F) << 8 | Math.round(this.color.blue * 255.0F));
        buffer.writeInt(this.lifespan);
    }

    protected static <T> T read(FriendlyByteBuf buffer, Factory<T> factory) {
        Vec3 start = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        Vec3 end = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        return factory.create(start, end, new ColorUtil(buffer.readInt()), buffer.readInt());
    }

    public Vec3 getStart() {
        return this.start;
    }

    public Vec3 getEnd() {
        return this.end;
    }

    public ColorUtil getColor() {
        return this.color;
    }

    public int getLifespan() {
        return this.lifespan;
    }
}
