// Stand-in for com.aizistral.omniconfig.wrappers.Omniconfig (host/library type; only what the mod uses).
package com.aizistral.omniconfig.wrappers;

/** Config parameter wrappers: each holds the value it was given. */
public class Omniconfig {
    /**
     * In this stub, each parameter class here only returns the fixed value passed to its
     * constructor, unlike Omniconfig, where a parameter's value is read from its config file.
     */
    public static class BooleanParameter {
        private final boolean value;

        public BooleanParameter(boolean value) {
            this.value = value;
        }

        public boolean getValue() {
            return value;
        }
    }

    public static class IntParameter {
        private final int value;

        public IntParameter(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static class DoubleParameter {
        private final double value;

        public DoubleParameter(double value) {
            this.value = value;
        }

        public double getValue() {
            return value;
        }
    }

    public static class PerhapsParameter {
        private final Perhaps value;

        public PerhapsParameter(Perhaps value) {
            this.value = value;
        }

        public Perhaps getValue() {
            return value;
        }
    }

    /** A percentage: 25 reads as 0.25, or as 1.25 when the base of 1 is added. */
    public static class Perhaps {
        private final double percent;

        public Perhaps(double percent) {
            this.percent = percent;
        }

        public float asModifier() {
            return (float) (percent / 100.0D);
        }

        public float asMultiplier() {
            return asMultiplier(false);
        }

        public float asMultiplier(boolean addBase) {
            return (addBase ? 1.0F : 0.0F) + asModifier();
        }
    }
}
