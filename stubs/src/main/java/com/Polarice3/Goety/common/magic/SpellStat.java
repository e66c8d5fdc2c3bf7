// Stand-in for the Goety mod's com.Polarice3.Goety.common.magic.SpellStat (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.magic;

public class SpellStat {
    private int potency;
    private int duration;
    private int range;
    private double radius;
    private int burning;
    private float velocity;

    public SpellStat(int potency, int duration, int range, double radius, int burning, float velocity) {
        this.potency = potency;
        this.duration = duration;
        this.range = range;
        this.radius = radius;
        this.burning = burning;
        this.velocity = velocity;
    }

    public int getPotency() {
        return this.potency;
    }

    public SpellStat setPotency(int potency) {
        this.potency = potency;
        return this;
    }

    public int getDuration() {
        return this.duration;
    }

    public SpellStat setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public int getRange() {
        return this.range;
    }

    public SpellStat setRange(int range) {
        this.range = range;
        return this;
    }

    public double getRadius() {
        return this.radius;
    }

    public SpellStat setRadius(double radius) {
        this.radius = radius;
        return this;
    }

    public int getBurning() {
        return this.burning;
    }

    public SpellStat setBurning(int burning) {
        this.burning = burning;
        return this;
    }

    public float getVelocity() {
        return this.velocity;
    }

    public SpellStat setVelocity(float velocity) {
        this.velocity = velocity;
        return this;
    }
}
