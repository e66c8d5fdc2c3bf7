/*
 * Cell id 0 marks an empty cell. Edges inside one entry are not drawn. Otherwise a selected
 * entry's edge wins. Next comes any edge touching the active row, then a separator unless both
 * cells are empty.
 */
package com.renvivel.goeticlegacy.common.myriadtesseract;

/** Decides how the edge between two neighbouring grid cells is drawn. */
public final class MyriadGridBoundary {
    public enum Kind { NONE, SEPARATOR, ACTIVE_ROW, SELECTION }

    private MyriadGridBoundary() {}

    public static Kind classify(int firstId, int secondId, int firstRow, int secondRow,
                                int activeRow, int selectedId) {
        if (firstId != 0 && firstId == secondId) return Kind.NONE;
        if (selectedId != 0 && (firstId == selectedId || secondId == selectedId)) return Kind.SELECTION;
        return activeRow == firstRow || activeRow == secondRow ? Kind.ACTIVE_ROW
                : firstId == 0 && secondId == 0 ? Kind.NONE : Kind.SEPARATOR;
    }
}
