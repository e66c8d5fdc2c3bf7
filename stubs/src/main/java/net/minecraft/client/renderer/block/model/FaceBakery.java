// Stand-in for net.minecraft.client.renderer.block.model.FaceBakery (host/library type; only what the mod uses).
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelState;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** Turns one face of a model element into a baked quad (corners, sprite UVs, model-state rotation). */
public class FaceBakery {
    /**
     * Unlike the game's FaceBakery, which turns the corners by the element rotation before the
     * model state, this stub never reads the rotation argument, so a rotated element bakes as if
     * unrotated; the location argument goes unused too.
     */
    public BakedQuad m_111600_(Vector3f from, Vector3f to, BlockElementFace face, TextureAtlasSprite sprite,
                               Direction facing, ModelState state, BlockElementRotation rotation, boolean shade,
                               ResourceLocation location) {
        float x0 = from.x() / 16.0F, y0 = from.y() / 16.0F, z0 = from.z() / 16.0F;
        float x1 = to.x() / 16.0F, y1 = to.y() / 16.0F, z1 = to.z() / 16.0F;
        float[][] corners = switch (facing) {
            case DOWN -> new float[][] {{x0, y0, z1}, {x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}};
            case UP -> new float[][] {{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}};
            case NORTH -> new float[][] {{x1, y1, z0}, {x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}};
            case SOUTH -> new float[][] {{x0, y1, z1}, {x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}};
            case WEST -> new float[][] {{x0, y1, z0}, {x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}};
            case EAST -> new float[][] {{x1, y1, z1}, {x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}};
        };
        float[] uvs = face.f_111357_ != null && face.f_111357_.f_111387_ != null
                ? face.f_111357_.f_111387_ : new float[] {0.0F, 0.0F, 16.0F, 16.0F};
        float[][] cornerUv = {{uvs[0], uvs[1]}, {uvs[0], uvs[3]}, {uvs[2], uvs[3]}, {uvs[2], uvs[1]}};
        int shift = face.f_111357_ == null ? 0 : Math.floorMod(face.f_111357_.f_111388_ / 90, 4);
        Matrix4f transform = new Matrix4f().translation(0.5F, 0.5F, 0.5F).mul(state.m_6189_().m_252783_())
                .translate(-0.5F, -0.5F, -0.5F);
        int[] data = new int[32];
        for (int i = 0; i < 4; i++) {
            Vector4f p = transform.transform(new Vector4f(corners[i][0], corners[i][1], corners[i][2], 1.0F));
            float[] uv = cornerUv[(i + shift) % 4];
            int at = i * 8;
            data[at] = Float.floatToRawIntBits(p.x());
            data[at + 1] = Float.floatToRawIntBits(p.y());
            data[at + 2] = Float.floatToRawIntBits(p.z());
            data[at + 3] = -1;
            // A null sprite gives the face UVs divided by 16 here, where the game's bakery reads
            // them from the sprite with no such fallback.
            data[at + 4] = Float.floatToRawIntBits(sprite == null ? uv[0] / 16.0F : sprite.m_118367_(uv[0]));
            data[at + 5] = Float.floatToRawIntBits(sprite == null ? uv[1] / 16.0F : sprite.m_118393_(uv[1]));
        }
        return new BakedQuad(data, face.f_111355_, m_111612_(data), sprite, shade);
    }

    /** The direction closest to the quad's normal (from its first three corners). */
    public static Direction m_111612_(int[] data) {
        Vector3f a = corner(data, 0), b = corner(data, 1), c = corner(data, 2);
        Vector3f normal = new Vector3f(c).sub(b).cross(new Vector3f(a).sub(b)).normalize();
        if (!normal.isFinite()) {
            return Direction.UP;
        }
        Direction best = Direction.UP;
        float bestDot = -Float.MAX_VALUE;
        for (Direction direction : Direction.values()) {
            float dot = normal.x() * direction.m_122429_() + normal.y() * direction.m_122430_()
                    + normal.z() * direction.m_122431_();
            if (dot > bestDot) {
                bestDot = dot;
                best = direction;
            }
        }
        return best;
    }

    private static Vector3f corner(int[] data, int index) {
        int at = index * data.length / 4;
        return new Vector3f(Float.intBitsToFloat(data[at]), Float.intBitsToFloat(data[at + 1]),
                Float.intBitsToFloat(data[at + 2]));
    }
}
