/*
 * Builds quad geometry for nihil blocks through vertex sinks supplied by the caller, so the
 * geometry code makes no rendering calls of its own. buildSection walks one section's entries and
 * asks the VariantLookup which of the six neighbours are nihil. It then writes three layers per
 * block: deco quads to sinkA, inset body quads with edge flags to sinkB, and outline quads to
 * sinkC, with thin caps filling concave corners. emitShadowBlock is a lighter per-block path with
 * only deco and body faces. Direction indices 0–5 key every table, and faceX/faceY/faceZ place the
 * four corners of any face.
 */
package com.renvivel.goeticlegacy.client.visual.nihilblock;

import java.util.List;

//Это умный генератор geometry для декораций нихил-блоков.
//Он смотрит на шесть соседей каждого блока, убирает внутренние грани и строит тонкую рамку только для тех граней, которые действительно видны.
public final class NihilBlockMeshBuilder {

    public static final float BODY_INSET = 0.5F;
    public static final float OUTLINE_INSET = 0.1F;

    /**
     * These direction indices are shared by DIR_OFFSET, FACE_NORMALS, FACE_TANGENTS and the face
     * helpers, with each opposite pair stored side by side.
     */
    public static final int EAST = 0;
    public static final int WEST = 1;
    public static final int UP = 2;
    public static final int DOWN = 3;
    public static final int SOUTH = 4;
    public static final int NORTH = 5;

    static final int[][] DIR_OFFSET = {
            {1, 0, 0}, {-1, 0, 0},
            {0, 1, 0}, {0, -1, 0},
            {0, 0, 1}, {0, 0, -1},
    };

    static final float[][] FACE_NORMALS = {
            {1, 0, 0}, {-1, 0, 0},
            {0, 1, 0}, {0, -1, 0},
            {0, 0, 1}, {0, 0, -1},
    };

    /**
     * For each face, lists the neighbour directions along its left, right, bottom and top edges,
     * in the order the body layer reads them. They match the corner layout of faceX/faceY/faceZ,
     * so for EAST the u = 0 side lies toward SOUTH.
     */
    static final int[][] FACE_TANGENTS = {
            {SOUTH, NORTH, DOWN, UP},
            {NORTH, SOUTH, DOWN, UP},
            {WEST, EAST, SOUTH, NORTH},
            {WEST, EAST, NORTH, SOUTH},
            {WEST, EAST, DOWN, UP},
            {EAST, WEST, DOWN, UP},
    };

    /**
     * An 8 × 8 pixel cell of a 512-pixel texture, from u = 120 to 128 and v = 0 to 8.
     */
    private static final float OUTLINE_U0 = 120.0F / 512.0F;
    private static final float OUTLINE_V0 = 0.0F;
    private static final float OUTLINE_U1 = 128.0F / 512.0F;
    private static final float OUTLINE_V1 = 8.0F / 512.0F;

    public enum Variant {
        /**
         * NONE and PLAIN both lack deco, but only NONE is not nihil, so a PLAIN neighbour still
         * joins faces.
         */
        NONE(false, 0, 0, 0, 0),
        PLAIN(false, 0, 0, 0, 0),
        // Deco sub-rect inside texture (UVs in [0,1]).
        FRAMED(true, 0.00F, 0.0F, 0.25F, 0.25F),
        CRACKED(true, 0.50F, 0.0F, 0.75F, 0.25F),
        PATTERNED(true, 0.75F, 0.0F, 1.00F, 0.25F);

        public final boolean hasDeco;
        public final float decoU0;
        public final float decoV0;
        public final float decoU1;
        public final float decoV1;

        Variant(boolean hasDeco, float decoU0, float decoV0, float decoU1, float decoV1) {
            this.hasDeco = hasDeco;
            this.decoU0 = decoU0;
            this.decoV0 = decoV0;
            this.decoU1 = decoU1;
            this.decoV1 = decoV1;
        }

        public boolean isNihil() {
            return this != NONE;
        }

        /**
         * A null or unrecognised path gives NONE, so such blocks are skipped and never join faces.
         */
        public static Variant fromPath(String path) {
            if (path == null) {
                return NONE;
            }
            return switch (path) {
                case "nihil_block" -> PLAIN;
                case "framed_nihil_block" -> FRAMED;
                case "cracked_nihil_block" -> CRACKED;
                case "patterned_nihil_block" -> PATTERNED;
                default -> NONE;
            };
        }
    }

    @FunctionalInterface
    public interface VariantLookup {
        Variant at(int worldX, int worldY, int worldZ);
    }

    @FunctionalInterface
    public interface TexturedSink {
        void vertex(float localX, float localY, float localZ, float u, float v);
    }

    @FunctionalInterface
    public interface BodySink {
        /**
         * Each edge value is 255 where that edge borders a non-nihil neighbour and 0 where it
         * continues into a connected block. All four are 0 on concave caps.
         */
        void vertex(float localX, float localY, float localZ,
                    float u, float v,
                    float nx, float ny, float nz,
                    int edgeLeft, int edgeRight, int edgeBottom, int edgeTop);
    }

    @FunctionalInterface
    public interface ShadowSink {
        void vertex(float localX, float localY, float localZ,
                    float u, float v,
                    float nx, float ny, float nz);
    }

    private NihilBlockMeshBuilder() {
    }

    /**
     * Wraps the time into [0, 10) and returns true inside two short windows, 2.16–2.44 and
     * 7.27–7.63. NaN or infinite input gives false.
     */
    public static boolean isGlitchActive(float gameTime) {
        if (!Float.isFinite(gameTime)) {
            return false;
        }
        float t = gameTime % 10.0F;
        // Java's % keeps the sign of the dividend, so this second step moves negative values into
        // range. Example: −2.5 becomes 7.5, which falls in the second window.
        t = (t + 10.0F) % 10.0F;
        return (t > 2.16F && t < 2.44F) || (t > 7.27F && t < 7.63F);
    }

    public static void buildSection(
            int sectionOriginX, int sectionOriginY, int sectionOriginZ,
            List<BlockEntry> entries,
            VariantLookup lookup,
            TexturedSink sinkA, BodySink sinkB, TexturedSink sinkC) {

        // One flag array serves every entry, and all six slots are rewritten before each use.
        boolean[] conn = new boolean[6];
        for (BlockEntry entry : entries) {
            Variant v = entry.variant();
            if (!v.isNihil()) {
                continue;
            }

            int wx = entry.worldX();
            int wy = entry.worldY();
            int wz = entry.worldZ();
            float ox = wx - sectionOriginX;
            float oy = wy - sectionOriginY;
            float oz = wz - sectionOriginZ;

            // Neighbours are queried in world coordinates, so they may lie outside this section
            // and outside the entries list.
            for (int d = 0; d < 6; d++) {
                int[] off = DIR_OFFSET[d];
                conn[d] = lookup.at(wx + off[0], wy + off[1], wz + off[2]).isNihil();
            }

            // Layer 1: deco on open faces only.
            if (v.hasDeco) {
                for (int d = 0; d < 6; d++) {
                    if (conn[d]) {
                        continue;
                    }
                    emitTexturedFace(sinkA, d,
                            ox, oy, oz, 0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F,
                            v.decoU0, v.decoV0, v.decoU1, v.decoV1, false);
                }
            }

            // Open sides are pulled in by 1/32 of a block, while connected sides stay flush at 0
            // or 1 so neighbouring bodies meet without a seam. Example: a block whose only
            // neighbour is to the EAST spans x from 0.03125 to 1.
            float bx0 = conn[WEST] ? 0.0F : 0.03125F;
            float bx1 = conn[EAST] ? 1.0F : 0.96875F;
            float by0 = conn[DOWN] ? 0.0F : 0.03125F;
            float by1 = conn[UP] ? 1.0F : 0.96875F;
            float bz0 = conn[NORTH] ? 0.0F : 0.03125F;
            float bz1 = conn[SOUTH] ? 1.0F : 0.96875F;

            // Layer 2: body on open faces, plus small caps on concave outer edges.
            for (int d = 0; d < 6; d++) {
                if (conn[d]) {
                    // A connected face draws no body of its own, but it may still need caps where
                    // the neighbour across it is inset.
                    emitConcaveBodyCaps(sinkB, d, wx, wy, wz, ox, oy, oz,
                            bx0, by0, bz0, bx1, by1, bz1, conn, lookup);
                    continue;
                }
                int[] T = FACE_TANGENTS[d];
                // A connected tangent neighbour gives 0 and an open one gives 255.
                int eL = conn[T[0]] ? 0 : 255;
                int eR = conn[T[1]] ? 0 : 255;
                int eB = conn[T[2]] ? 0 : 255;
                int eT = conn[T[3]] ? 0 : 255;
                emitBodyFace(sinkB, d, ox, oy, oz, bx0, by0, bz0, bx1, by1, bz1, eL, eR, eB, eT);
            }

            // The outline box uses the smaller inset of 0.00625, so on open sides it sits outside
            // the body box.
            float hx0 = conn[WEST] ? 0.0F : 0.00625F;
            float hx1 = conn[EAST] ? 1.0F : 0.99375F;
            float hy0 = conn[DOWN] ? 0.0F : 0.00625F;
            float hy1 = conn[UP] ? 1.0F : 0.99375F;
            float hz0 = conn[NORTH] ? 0.0F : 0.00625F;
            float hz1 = conn[SOUTH] ? 1.0F : 0.99375F;

            // Layer 3: highlight border on open faces, plus caps on concave outer edges.
            for (int d = 0; d < 6; d++) {
                if (conn[d]) {
                    emitConcaveOutlineCaps(sinkC, d, wx, wy, wz, ox, oy, oz,
                            hx0, hy0, hz0, hx1, hy1, hz1, conn, lookup);
                    continue;
                }
                // Outline quads are emitted with their corners reversed, which flips their winding
                // compared with the deco quads.
                emitTexturedFace(sinkC, d,
                        ox, oy, oz, hx0, hy0, hz0, hx1, hy1, hz1,
                        OUTLINE_U0, OUTLINE_V0, OUTLINE_U1, OUTLINE_V1, true);
            }
        }
    }

    // Simplified faces-only path for shadow and fallback rendering.
    public static void emitShadowBlock(
            int wx, int wy, int wz, Variant v,
            VariantLookup lookup, ShadowSink sink) {
        // Works in block-local coordinates with origin 0 and its own neighbour lookups. Unlike
        // buildSection, it insets the body on every side and draws no outline or caps.
        if (!v.isNihil()) {
            return;
        }

        // The body texture spans u from 128 to 248 and v from 0 to 120 pixels of the 512-pixel
        // texture, since 0.25 = 128/512.
        float bodyU0 = 0.25F;
        float bodyV0 = 0.0F;
        float bodyU1 = 248.0F / 512.0F;
        float bodyV1 = 120.0F / 512.0F;

        for (int d = 0; d < 6; d++) {
            int[] off = DIR_OFFSET[d];
            boolean neighbour = lookup.at(wx + off[0], wy + off[1], wz + off[2]).isNihil();
            if (neighbour) {
                continue;
            }

            float nx = FACE_NORMALS[d][0];
            float ny = FACE_NORMALS[d][1];
            float nz = FACE_NORMALS[d][2];

            if (v.hasDeco) {
                // The lambda adapts the five-value TexturedSink to ShadowSink by appending this
                // face's normal.
                emitTexturedFace((x, y, z, u, vv) -> sink.vertex(x, y, z, u, vv, nx, ny, nz),
                        d, 0F, 0F, 0F, 0F, 0F, 0F, 1F, 1F, 1F, v.decoU0, v.decoV0, v.decoU1, v.decoV1, false);
            }

            float lo = 0.03125F;
            float hi = 0.96875F;
            emitTexturedFace((x, y, z, u, vv) -> sink.vertex(x, y, z, u, vv, nx, ny, nz),
                    d, 0.0F, 0.0F, 0.0F, lo, lo, lo, hi, hi, hi, bodyU0, bodyV0, bodyU1, bodyV1, false);
        }
    }

    /**
     * Runs for a connected face d and checks each connected tangent t. When the diagonal cell
     * across both d and t is not nihil, the neighbours' bodies are inset toward that empty cell. A
     * strip one inset wide is then drawn on face d along the t edge to cover the exposed sliver of
     * this body. Example: for t = EAST the strip keeps x from 0.96875 to 1.
     */
    private static void emitConcaveBodyCaps(
            BodySink sink, int d, int wx, int wy, int wz,
            float ox, float oy, float oz,
            float x0, float y0, float z0, float x1, float y1, float z1,
            boolean[] conn, VariantLookup lookup) {
        float inset = 0.03125F;
        int[] offD = DIR_OFFSET[d];
        for (int t : FACE_TANGENTS[d]) {
            if (!conn[t]) {
                continue;
            }
            int[] offT = DIR_OFFSET[t];
            if (lookup.at(wx + offD[0] + offT[0],
                    wy + offD[1] + offT[1],
                    wz + offD[2] + offT[2]).isNihil()) {
                continue;
            }

            float cx0 = x0, cy0 = y0, cz0 = z0;
            float cx1 = x1, cy1 = y1, cz1 = z1;
            switch (t) {
                case EAST -> cx0 = 1.0F - inset;
                case WEST -> cx1 = inset;
                case UP -> cy0 = 1.0F - inset;
                case DOWN -> cy1 = inset;
                case SOUTH -> cz0 = 1.0F - inset;
                case NORTH -> cz1 = inset;
                default -> {
                }
            }
            emitBodyFace(sink, d, ox, oy, oz, cx0, cy0, cz0, cx1, cy1, cz1, 0, 0, 0, 0);
        }
    }

    /**
     * Runs the same diagonal test as emitConcaveBodyCaps, but uses the outline inset of 0.00625
     * and the outline texture. The quads are reversed like the other outline quads.
     */
    private static void emitConcaveOutlineCaps(
            TexturedSink sink, int d, int wx, int wy, int wz,
            float ox, float oy, float oz,
            float x0, float y0, float z0, float x1, float y1, float z1,
            boolean[] conn, VariantLookup lookup) {
        float inset = 0.00625F;
        int[] offD = DIR_OFFSET[d];
        for (int t : FACE_TANGENTS[d]) {
            if (!conn[t]) {
                continue;
            }
            int[] offT = DIR_OFFSET[t];
            if (lookup.at(wx + offD[0] + offT[0],
                    wy + offD[1] + offT[1],
                    wz + offD[2] + offT[2]).isNihil()) {
                continue;
            }

            float cx0 = x0, cy0 = y0, cz0 = z0;
            float cx1 = x1, cy1 = y1, cz1 = z1;
            switch (t) {
                case EAST -> cx0 = 1.0F - inset;
                case WEST -> cx1 = inset;
                case UP -> cy0 = 1.0F - inset;
                case DOWN -> cy1 = inset;
                case SOUTH -> cz0 = 1.0F - inset;
                case NORTH -> cz1 = inset;
                default -> {
                }
            }
            emitTexturedFace(sink, d,
                    ox, oy, oz, cx0, cy0, cz0, cx1, cy1, cz1,
                    OUTLINE_U0, OUTLINE_V0, OUTLINE_U1, OUTLINE_V1, true);
        }
    }

    private static void emitBodyFace(BodySink sink, int face,
                                     float ox, float oy, float oz,
                                     float mnx, float mny, float mnz,
                                     float mxx, float mxy, float mxz,
                                     int edgeLeft, int edgeRight, int edgeBottom, int edgeTop) {
        float nx = FACE_NORMALS[face][0];
        float ny = FACE_NORMALS[face][1];
        float nz = FACE_NORMALS[face][2];
        // Corners go from j = 0 to 3 with texture coordinates (0,1), (0,0), (1,0) and (1,1). The
        // raw 0–1 values go straight to the sink.
        for (int j = 0; j < 4; j++) {
            float lx = faceX(face, j, mnx, mxx);
            float ly = faceY(face, j, mny, mxy);
            float lz = faceZ(face, j, mnz, mxz);
            float uu = (j < 2) ? 0.0F : 1.0F;
            float vv = (j == 0 || j == 3) ? 1.0F : 0.0F;
            sink.vertex(ox + lx, oy + ly, oz + lz, uu, vv, nx, ny, nz,
                    edgeLeft, edgeRight, edgeBottom, edgeTop);
        }
    }

    private static void emitTexturedFace(TexturedSink sink, int face,
                                         float ox, float oy, float oz,
                                         float mnx, float mny, float mnz,
                                         float mxx, float mxy, float mxz,
                                         float u0, float v0, float u1, float v1,
                                         boolean reversed) {
        for (int k = 0; k < 4; k++) {
            // When reversed is set, the corners are walked as 3, 2, 1, 0; each corner keeps its
            // own position and UV but the order is inverted.
            int j = reversed ? (3 - k) : k;
            float lx = faceX(face, j, mnx, mxx);
            float ly = faceY(face, j, mny, mxy);
            float lz = faceZ(face, j, mnz, mxz);
            float uu = (j < 2) ? 0.0F : 1.0F;
            float vv = (j == 0 || j == 3) ? 1.0F : 0.0F;
            // v is flipped so that a corner with vv = 1 takes v0. Example: FRAMED at j = 0 gives u
            // = 0 and v = 0, and at j = 2 gives u = 0.25 and v = 0.25.
            sink.vertex(ox + lx, oy + ly, oz + lz,
                    u0 + (u1 - u0) * uu,
                    v0 + (v1 - v0) * (1.0F - vv));
        }
    }

    /**
     * faceX/faceY/faceZ together give corner j of a face. The coordinate along the face normal is
     * fixed at the min or max bound, and the other two follow the j pattern. A face index outside
     * 0–5 falls back to the min bounds.
     */
    private static float faceX(int face, int j, float mnx, float mxx) {
        return switch (face) {
            case EAST -> mxx;
            case WEST -> mnx;
            case UP, DOWN, SOUTH -> (j < 2) ? mnx : mxx;
            case NORTH -> (j < 2) ? mxx : mnx;
            default -> mnx;
        };
    }

    private static float faceY(int face, int j, float mny, float mxy) {
        return switch (face) {
            case UP -> mxy;
            case DOWN -> mny;
            case EAST, WEST, SOUTH, NORTH -> (j == 0 || j == 3) ? mxy : mny;
            default -> mny;
        };
    }

    private static float faceZ(int face, int j, float mnz, float mxz) {
        return switch (face) {
            case SOUTH -> mxz;
            case NORTH -> mnz;
            case EAST -> (j < 2) ? mxz : mnz;
            case WEST -> (j < 2) ? mnz : mxz;
            case UP -> (j == 0 || j == 3) ? mnz : mxz;
            case DOWN -> (j == 0 || j == 3) ? mxz : mnz;
            default -> mnz;
        };
    }

    public record BlockEntry(int worldX, int worldY, int worldZ, Variant variant) {
    }
}
