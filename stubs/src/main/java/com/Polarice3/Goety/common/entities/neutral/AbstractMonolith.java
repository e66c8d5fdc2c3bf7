// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.neutral.AbstractMonolith (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.neutral;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AbstractMonolith extends Owned {
    private int age;
    private boolean activate;

    public AbstractMonolith(EntityType<? extends Owned> type, Level level) {
        super(type, level);
    }

    public int getAge() {
        return this.age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public boolean isActivate() {
        return this.activate;
    }

    public void setActivate(boolean activate) {
        this.activate = activate;
    }

    /** Ticks the monolith takes to rise out of the ground. */
    public float localEmergingTime() {
        return 20.0F;
    }

    public boolean isEmerging() {
        return this.age < this.localEmergingTime();
    }

    public Crackiness getCrackiness() {
        return Crackiness.byFraction(this.m_21223_() / this.m_21233_());
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.isEmerging()) {
            ++this.age;
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Age", this.age);
        tag.m_128379_("Activate", this.activate);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.age = tag.m_128451_("Age");
        this.activate = tag.m_128471_("Activate");
    }

    public enum Crackiness {
        NONE(1.0F),
        LOW(0.75F),
        MEDIUM(0.5F),
        HIGH(0.25F);

        private final float fraction;

        Crackiness(float fraction) {
            this.fraction = fraction;
        }

        public static Crackiness byFraction(float fraction) {
            if (fraction < HIGH.fraction) {
                return HIGH;
            } else if (fraction < MEDIUM.fraction) {
                return MEDIUM;
            }
            return fraction < LOW.fraction ? LOW : NONE;
        }
    }
}
