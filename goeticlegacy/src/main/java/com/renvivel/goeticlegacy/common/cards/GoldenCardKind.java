/*
 * Three card kinds, each owning two adjacent mask bits: bitBase for upright and the next bit for
 * reversed, for example DREAM reversed gives 1 << 3 = 8.
 */
package com.renvivel.goeticlegacy.common.cards;

public enum GoldenCardKind {
    REALITY("reality", 0),
    DREAM("dream", 2),
    ETERNITY("eternity", 4);

    private final String id;
    private final int bitBase;

    GoldenCardKind(String id, int bitBase) {
        this.id = id;
        this.bitBase = bitBase;
    }

    public String id() {
        return id;
    }

    public int bit(boolean reversed) {
        return 1 << (bitBase + (reversed ? 1 : 0));
    }
}
