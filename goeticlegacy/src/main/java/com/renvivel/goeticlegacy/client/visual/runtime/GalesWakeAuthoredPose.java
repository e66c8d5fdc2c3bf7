/*
 * Loads a bone rig with keyframed rotation and position channels from three JSON resources. The
 * remote and ultimate clips are merged into the base file once their bones are checked to match.
 * It then evaluates bone matrices for one selected clip and time. Callers choose the clip with
 * set, then read matrix, modelMatrix, itemDelta or rotation. All of these read the same static
 * clip and time, so their result follows the last set call. A failed reload empties the data maps,
 * which makes available report false.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Samples exported animation data.
 *
 * <p>The pose files are data, not behavior: they define the rig and
 * channels; this type only applies that rig's matrix composition and
 * interpolation rules.
 */
public final class GalesWakeAuthoredPose {
    /**
     * Rest data of one bone. Parent is null for a root. Origin is its pivot in model units,
     * sixteen to a block. Rotation holds rest angles in degrees, to which animated degrees are
     * added.
     */
    private record Bone(String parent, Vector3f origin, Vector3f rotation) {}

    /**
     * Rotation channels keyed as clip name, a slash and the bone name, such as
     * animation2/right_arm. Positions uses the same keys.
     */
    private static Map<String, Track> animations = Map.of();
    private static Map<String, Bone> bones = Map.of();
    private static Map<String, Track> positions = Map.of();
    /**
     * Selected clip index and normalized time, written only by set.
     */
    private static int clip;
    private static float time;

    /** Whether the rig loaded successfully. */
    public static boolean available() {
        return !bones.isEmpty();
    }

    private GalesWakeAuthoredPose() {}

    /**
     * A missing resource, malformed JSON or a rig mismatch lands in the catch below. The previous
     * pose data is then replaced by empty maps rather than kept.
     */
    public static void reload(ResourceManager rm) {
        try (var r = rm.m_213713_(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "vfx/swing/gales_wake_pose.json")).orElseThrow().m_215508_()) {
            var root = JsonParser.parseReader(r).getAsJsonObject();
            try (var remote = rm.m_213713_(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "vfx/swing/gales_wake_remote_pose.json")).orElseThrow().m_215508_()) {
                var addition = JsonParser.parseReader(remote).getAsJsonObject();
                var originalBones = root.getAsJsonObject("bones");
                var newBones = addition.getAsJsonObject("bones");
                for (var name : originalBones.keySet()) {
                    // Every base bone must appear in the remote file with an identical JSON
                    // definition. A missing one compares against null and also throws.
                    if (!originalBones.get(name).equals(newBones.get(name))) throw new IllegalArgumentException("Remote third-person rig differs");
                }
                // Bones that only the remote file defines are added, so its clips can animate
                // them.
                for (var entry : newBones.entrySet()) if (!originalBones.has(entry.getKey())) originalBones.add(entry.getKey(), entry.getValue());
                // Only these two remote clips are taken. Through the naming in sample they become
                // clip indices 3 and 4.
                for (var name : List.of("animation4", "animation5")) root.getAsJsonObject("animations").add(name, addition.getAsJsonObject("animations").get(name));
            }
            try (var ultimate = rm.m_213713_(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "vfx/swing/gales_wake_ultimate_pose.json")).orElseThrow().m_215508_()) {
                var addition = JsonParser.parseReader(ultimate).getAsJsonObject();
                var originalBones = root.getAsJsonObject("bones");
                // Each bone the ultimate file lists must match the merged rig exactly. An extra
                // bone compares against null and throws, so none are added.
                for (var entry : addition.getAsJsonObject("bones").entrySet()) if (!entry.getValue().equals(originalBones.get(entry.getKey()))) throw new IllegalArgumentException("Ultimate third-person rig differs: " + entry.getKey());
                // These become clip indices 5 and 6, the two clips that matrix blends differently.
                for (var name : List.of("animation6", "animation7")) root.getAsJsonObject("animations").add(name, addition.getAsJsonObject("animations").get(name));
            }
            load(root);
        } catch (Exception e) {
            // Clip and time are left as they were; only the data maps are cleared.
            animations = Map.of();
            bones = Map.of();
            positions = Map.of();
            LogUtils.getLogger().warn("Gale's Wake authored pose unavailable", e);
        }
    }

    /**
     * Parses into local maps and publishes them only at the end, so a throw partway leaves the
     * current maps untouched.
     */
    static void load(JsonObject root) {
        var rig = new HashMap<String, Bone>();
        var sourceBones = root.getAsJsonObject("bones");
        for (var name : sourceBones.keySet()) {
            var b = sourceBones.getAsJsonObject(name);
            // A JSON null parent marks a root bone.
            rig.put(name, new Bone(b.get("parent").isJsonNull() ? null : b.get("parent").getAsString(), vector(b.getAsJsonArray("origin")), vector(b.getAsJsonArray("rotation"))));
        }
        for (var name : rig.keySet()) {
            var visited = new HashSet<String>();
            // Walks each bone up to its root. A repeated name means a cycle and an unknown name
            // means a dangling parent. This check keeps the recursion in matrix finite.
            for (var cursor = name; cursor != null; cursor = rig.get(cursor).parent) if (!visited.add(cursor) || !rig.containsKey(cursor)) throw new IllegalArgumentException("Invalid bone ancestry: " + name);
        }
        var next = new HashMap<String, Track>();
        var translation = new HashMap<String, Track>();
        var clips = root.getAsJsonObject("animations");
        for (var name : clips.keySet()) {
            var a = clips.getAsJsonObject(name);
            float length = a.get("length").getAsFloat();
            // Rejects zero, negative, infinite and NaN lengths, since key times are divided by
            // this value.
            if (!(Float.isFinite(length) && length > 0)) throw new IllegalArgumentException("Invalid duration");
            var tracks = a.getAsJsonObject("tracks");
            for (var bone : tracks.keySet()) {
                if (!rig.containsKey(bone)) throw new IllegalArgumentException("Unknown track bone");
                // Both channels read the same keyframe list, filtered by channel name. A bone
                // without position keys gets an empty track that samples as zeros.
                next.put(name + "/" + bone, Track.read(tracks.getAsJsonObject(bone), "rotation", length));
                translation.put(name + "/" + bone, Track.read(tracks.getAsJsonObject(bone), "position", length));
            }
        }
        bones = Map.copyOf(rig);
        animations = Map.copyOf(next);
        positions = Map.copyOf(translation);
    }

    private static Vector3f vector(JsonArray a) {
        if (a.size() != 3) throw new IllegalArgumentException("Expected vector");
        var v = new Vector3f(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat());
        if (!v.isFinite()) throw new IllegalArgumentException("Nonfinite vector");
        return v;
    }

    /** Returns the bone-to-model matrix of the exported rig. */
    public static Matrix4f matrix(String name) {
        Bone bone = bones.get(name);
        if (bone == null) throw new IllegalArgumentException("Unknown bone: " + name);
        // The parent chain is built recursively from the root before this bone's own step is
        // appended.
        Matrix4f parent = bone.parent == null ? new Matrix4f() : matrix(bone.parent);
        Vector3f offset = new Vector3f(bone.origin);
        // Translation is the pivot relative to the parent pivot; a root uses its absolute origin.
        if (bone.parent != null) offset.sub(bones.get(bone.parent).origin);
        float[] p = sample(positions, name, clip, time);
        var displacement = new Vector3f(p[0], p[1], p[2]);
        var orientation = localRotation(bone, sample(animations, name, clip, time));
        // Weight of the idle pose: clip 5 leaves it over its whole length, clip 6 never
        // blends, other clips blend in and out at their ends.
        float u = clip == 5 ? 1 - smooth(0, 1, time) : clip == 6 ? 0 : 1 - smooth(0, .08f, time) + smooth(.88f, 1, time);
        // The idle pose is clip 0 at time 0: u of 1 yields it fully and 0 yields the clip sample.
        // For an ordinary clip at time .04, smooth gives .5, so the pose lies halfway between.
        var idlePosition = sample(positions, name, 0, 0);
        displacement.lerp(new Vector3f(idlePosition[0], idlePosition[1], idlePosition[2]), u);
        orientation.slerp(localRotation(bone, sample(animations, name, 0, 0)), u);
        // Translating before rotating makes this bone and its children turn about its pivot.
        return parent.translate(offset.add(displacement)).rotate(orientation);
    }

    /**
     * Clamped smoothstep: 0 at or below a, 1 at or above b, and .5 halfway.
     */
    private static float smooth(float a, float b, float p) {
        float t = Math.max(0, Math.min(1, (p - a) / (b - a)));
        return t * t * (3 - 2 * t);
    }

    private static Quaternionf localRotation(Bone bone, float[] r) {
        final float rad = (float) Math.PI / 180f;
        // Rest and animated degrees are summed before conversion and passed as Z, Y and X angles.
        return new Quaternionf().rotationZYX((bone.rotation.z + r[2]) * rad, (bone.rotation.y + r[1]) * rad, (bone.rotation.x + r[0]) * rad);
    }

    private static float[] sample(Map<String, Track> channels, String bone, int animation, float progress) {
        // Clip 0 reads the name animation and clip n reads animation(n+1), so clip 6 reads
        // animation7. A bone without a track in that clip samples as zero.
        Track t = channels.get("animation" + (animation == 0 ? "" : Integer.toString(animation + 1)) + "/" + bone);
        return t == null ? new float[3] : t.sample(progress);
    }

    /** Applies Minecraft's model-root flip only at the bottom of the exported chain. */
    public static Matrix4f modelMatrix(String name) {
        // The X and Y flip is applied on both sides of the rig matrix, so input and output are
        // both in the flipped frame. The model frame is then raised 24 units.
        return new Matrix4f().translation(0, 24, 0).scale(-1, -1, 1).mul(matrix(name)).scale(-1, -1, 1);
    }

    /** Item offset inside its arm, with the translation in block units. */
    public static Matrix4f itemDelta(boolean left) {
        String arm = left ? "left_arm" : "right_arm", item = left ? "leftItem" : "rightItem";
        Bone a = bones.get(arm), i = bones.get(item);
        // Rest offset from the arm pivot to the item pivot, flipped in X and Y to match
        // modelMatrix.
        Vector3f restOffset = new Vector3f(i.origin).sub(a.origin).mul(-1, -1, 1);
        // Item matrix expressed in the arm's frame, then shifted back by the rest offset.
        Matrix4f delta = modelMatrix(arm).invert().mul(modelMatrix(item)).translate(restOffset.negate());
        // Dividing by 16 converts model units to blocks, so 8 becomes .5; rotation is kept.
        return delta.setTranslation(delta.getTranslation(new Vector3f()).div(16));
    }

    /** Extracts the pose in Minecraft's XYZ model-rotation order. */
    public static Vector3f modelAngles(Matrix4f m) {
        // Clamping guards asin against rounding just outside the range -1 to 1.
        float y = (float) Math.asin(Math.max(-1, Math.min(1, -m.m02())));
        if (Math.abs(Math.cos(y)) > 1.0E-6) {
            return new Vector3f((float) Math.atan2(m.m12(), m.m22()), y, (float) Math.atan2(m.m01(), m.m00()));
        }
        // When cos(y) is near zero the X and Z angles can't be separated, so X is set to 0 and
        // that rotation goes into Z.
        return new Vector3f(0, y, (float) Math.atan2(-m.m10(), m.m11()));
    }

    /** Selects the clip (clamped to 0..6) and its normalized time. */
    public static void set(int animation, float normalized) {
        // Out-of-range input is clamped, so set(9, 1.3) selects clip 6 at time 1.
        clip = Math.max(0, Math.min(6, animation));
        time = Math.max(0, Math.min(1, normalized));
    }

    /** Samples the current clip's rotation for one bone, in degrees. */
    public static float[] rotation(String bone) {
        // Unlike matrix, this does not blend toward the idle pose.
        return sample(animations, bone, clip, time);
    }

    /**
     * Time t is normalized by clip length, so a key at .5 in a 2.0 clip has t .25.
     */
    private record Key(float t, float x, float y, float z) {}

    private record Track(List<Key> keys, String interpolation) {
        static Track read(JsonObject o, String channel, float length) {
            var k = new ArrayList<Key>();
            for (var e : o.getAsJsonArray("keyframes")) {
                var x = e.getAsJsonObject();
                if (!channel.equals(x.get("channel").getAsString())) continue;
                var p = x.getAsJsonArray("data_points").get(0).getAsJsonObject();
                k.add(new Key(x.get("time").getAsFloat() / length, p.get("x").getAsFloat(), p.get("y").getAsFloat(), p.get("z").getAsFloat()));
            }
            // Sorting lets sample scan keys in time order, whatever the file order.
            k.sort(Comparator.comparing(Key::t));
            return new Track(List.copyOf(k), o.get("interpolation").getAsString());
        }

        float[] sample(float t) {
            if (keys.isEmpty()) return new float[3];
            // Times at or before the first key, or after the last, hold that end key's value.
            if (keys.size() == 1 || t <= keys.get(0).t) return v(keys.get(0));
            if (t >= keys.get(keys.size() - 1).t) return v(keys.get(keys.size() - 1));
            int i = 1;
            while (i < keys.size() && t > keys.get(i).t) i++;
            var b = keys.get(i);
            var a = keys.get(i - 1);
            float u = (t - a.t) / (b.t - a.t);
            // Any interpolation name other than catmullrom is linear.
            if (!"catmullrom".equals(interpolation)) return lerp(a, b, u);
            // End segments reuse the end key as the missing outer neighbour.
            var p0 = keys.get(Math.max(0, i - 2));
            var p3 = keys.get(Math.min(keys.size() - 1, i + 1));
            return new float[] {cat(p0.x, a.x, b.x, p3.x, u), cat(p0.y, a.y, b.y, p3.y, u), cat(p0.z, a.z, b.z, p3.z, u)};
        }

        static float[] v(Key k) {
            return new float[] {k.x, k.y, k.z};
        }

        static float[] lerp(Key a, Key b, float u) {
            return new float[] {a.x + (b.x - a.x) * u, a.y + (b.y - a.y) * u, a.z + (b.z - a.z) * u};
        }

        /**
         * Uniform Catmull-Rom: it returns p1 at u 0 and p2 at u 1, shaped by neighbours p0 and p3.
         */
        static float cat(float p0, float p1, float p2, float p3, float u) {
            return 0.5f * (2 * p1 + (-p0 + p2) * u + (2 * p0 - 5 * p1 + 4 * p2 - p3) * u * u + (-p0 + 3 * p1 - 3 * p2 + p3) * u * u * u);
        }
    }
}
