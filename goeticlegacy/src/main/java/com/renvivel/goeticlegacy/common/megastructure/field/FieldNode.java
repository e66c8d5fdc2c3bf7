package com.renvivel.goeticlegacy.common.megastructure.field;

public interface FieldNode {
    /** Positive values are solid; negative values are air. */
    double sample(double x, double y, double z);

    /** Upper bound on how fast the sampled value can change per block. */
    double maxGradient();
}
