/*
 * Combines child fields by taking the largest sample, which merges their solids; with no children,
 * sample returns -Double.MAX_VALUE. Its gradient bound is the largest child bound, and never less
 * than 1.
 */
package com.renvivel.goeticlegacy.common.megastructure.field;

import java.util.List;

public final class FieldUnion implements FieldNode {
    private final List<FieldNode> children; private final double maxGradient;
    public FieldUnion(List<FieldNode> children) {
        this.children = children; double g = 1; for (FieldNode c : children) if (c.maxGradient() > g) g = c.maxGradient(); maxGradient = g;
    }
    @Override public double sample(double x, double y, double z) {
        double best = -Double.MAX_VALUE; for (FieldNode c : children) { double v = c.sample(x, y, z); if (v > best) best = v; } return best;
    }
    @Override public double maxGradient() { return maxGradient; }
}
