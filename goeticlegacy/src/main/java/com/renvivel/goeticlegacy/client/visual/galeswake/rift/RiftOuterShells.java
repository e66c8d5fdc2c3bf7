package com.renvivel.goeticlegacy.client.visual.galeswake.rift;

import java.util.List;

/**
 * The emission shells drawn around a rift-like silhouette, innermost first. Callers index their
 * colour rows by shell, so this list holds at most three entries; they draw it back to front, so
 * shell 0 lands on top.
 *
 * <p>offset pushes the shell out from the silhouette in blocks (bodies scale it by
 * GeomancyBodyMaterial.BODY_SHELL_SCALE); alpha is the shell's opacity; inner and outer are the
 * edge fade, as fractions of the shell band; rim is the rim-light strength; scale is the
 * noise/crack texture scale and cracks the share of the crack texture in the mix.</p>
 */
public final class RiftOuterShells {
    public record Shell(float offset, float alpha, float inner, float outer, float rim, float scale, float cracks) {
    }

    public static final List<Shell> SHELLS = List.of(
            new Shell(0.18F, 0.85F, 0.00F, 0.45F, 1.60F, 1.00F, 0.34F),
            new Shell(0.50F, 0.45F, 0.10F, 0.70F, 1.10F, 0.72F, 0.22F),
            new Shell(0.95F, 0.20F, 0.20F, 1.00F, 0.70F, 0.50F, 0.12F));

    private RiftOuterShells() {
    }
}
