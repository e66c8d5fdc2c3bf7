/*
 * Loads an authored first-person arm rig from three JSON resources, validates it, and turns it
 * into matrices for the arms and blade. reload replaces the shared static instance that current
 * returns, and leaves it null on any failure. The rig holds a bone hierarchy and an ordered list
 * of clips whose tracks are keyed "bone/channel". sample interpolates one channel; matrix composes
 * a bone's transform up its parent chain and blends it toward clip 0's opening pose; cameraMatrix,
 * palm, skinMatrix and bladeMatrix then place that result in camera space. The only animation
 * inputs are a clip index and progress in [0, 1].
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

public final class GalesWakeFirstPersonPose {
    /**
     * parent is null only for a root bone. rotation is Euler degrees, converted to radians in
     * rotation().
     */
    private record Bone(String parent, Vector3f origin, Vector3f rotation) {}

    private record Key(float time, Vector3f value, String interpolation) {}

    /**
     * channels maps "bone/channel" (channel is rotation or position) to keys sorted by strictly
     * increasing time.
     */
    private record Clip(float length, Map<String, List<Key>> channels) {}

    final GalesWakeAuthoredSlash.Track[] slashTracks = new GalesWakeAuthoredSlash.Track[10];
    private final Map<String, Bone> bones;
    private final List<Clip> clips;
    /**
     * Shared across callers. It is null before the first successful reload and after any failed
     * one.
     */
    private static GalesWakeFirstPersonPose loaded;

    private GalesWakeFirstPersonPose(Map<String, Bone> bones, List<Clip> clips) {
        // The copies are shallow: the per-channel key lists inside each Clip are the lists built
        // in parse.
        this.bones = Map.copyOf(bones);
        this.clips = List.copyOf(clips);
    }

    public static GalesWakeFirstPersonPose current() {
        return loaded;
    }

    public static void reload(ResourceManager resources) {
        // Clearing first means a failing reload leaves current() null rather than keeping the
        // previous rig.
        loaded = null;
        // A missing resource makes orElseThrow throw. Like any parse or validation error, it is
        // caught below and only logged.
        try (var reader = resources.m_213713_(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "vfx/swing/gales_wake_first_person_pose.json")).orElseThrow().m_215508_()) {
            var root = JsonParser.parseReader(reader).getAsJsonObject();
            try (var remoteReader = resources.m_213713_(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "vfx/swing/gales_wake_remote_first_person_pose.json")).orElseThrow().m_215508_()) {
                var remote = JsonParser.parseReader(remoteReader).getAsJsonObject();
                try (var ultimateReader = resources.m_213713_(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "vfx/swing/gales_wake_ultimate_first_person_pose.json")).orElseThrow().m_215508_()) {
                    loaded = parseWithUltimate(root, remote, JsonParser.parseReader(ultimateReader).getAsJsonObject());
                }
            }
        } catch (Exception exception) {
            LogUtils.getLogger().warn("Gale's Wake first-person rig unavailable; using vanilla", exception);
        }
    }

    /**
     * Mutates base by copying animation4 and animation5 from remote into it. Both files must have
     * identical "bones" JSON, so clip indices refer to the same skeleton.
     */
    static GalesWakeFirstPersonPose parseWithRemote(JsonObject base, JsonObject remote) {
        if (!base.get("bones").equals(remote.get("bones"))) throw new IllegalArgumentException("Remote first-person rig differs");
        for (String name : List.of("animation4", "animation5")) base.getAsJsonObject("animations").add(name, remote.getAsJsonObject("animations").get(name));
        return parse(base, List.of("animation", "animation2", "animation3", "animation4", "animation5"));
    }

    /**
     * Builds seven clips, indexed 0 to 6, in list order. Index 5 is animation6 and index 6 is
     * animation7, which matrix and supportWeight treat specially. base is mutated in place.
     */
    static GalesWakeFirstPersonPose parseWithUltimate(JsonObject base, JsonObject remote, JsonObject ultimate) {
        if (!base.get("bones").equals(remote.get("bones")) || !base.get("bones").equals(ultimate.get("bones"))) {
            throw new IllegalArgumentException("First-person ultimate rig differs");
        }
        var animations = base.getAsJsonObject("animations");
        for (String name : List.of("animation4", "animation5")) animations.add(name, remote.getAsJsonObject("animations").get(name));
        for (String name : List.of("animation6", "animation7")) animations.add(name, ultimate.getAsJsonObject("animations").get(name));
        return parse(base, List.of("animation", "animation2", "animation3", "animation4", "animation5", "animation6", "animation7"));
    }

    static GalesWakeFirstPersonPose parse(JsonObject root) {
        return parse(root, List.of("animation", "animation2", "animation3"));
    }

    private static GalesWakeFirstPersonPose parse(JsonObject root, List<String> names) {
        var bones = new HashMap<String, Bone>();
        for (var entry : root.getAsJsonObject("bones").entrySet()) {
            var object = entry.getValue().getAsJsonObject();
            // A JSON null parent marks a root. origin and rotation each need three finite numbers.
            bones.put(entry.getKey(), new Bone(object.get("parent").isJsonNull() ? null : object.get("parent").getAsString(), vector(object.getAsJsonArray("origin")), vector(object.getAsJsonArray("rotation"))));
        }
        for (String required : List.of("playerArms", "rightArm", "leftArm", "righthand", "lefthand")) {
            if (!bones.containsKey(required)) throw new IllegalArgumentException("Missing bone " + required);
        }
        // Walks each bone's parent chain and fails on an unknown parent or a repeated name. For
        // example, a→b→a adds a, then b, then fails when a is seen again, so matrix() can recurse
        // without looping forever.
        for (String name : bones.keySet()) {
            var seen = new HashSet<String>();
            for (String parent = name; parent != null; parent = bones.get(parent).parent) {
                if (!bones.containsKey(parent) || !seen.add(parent)) throw new IllegalArgumentException("Invalid hierarchy " + name);
            }
        }
        var clips = new ArrayList<Clip>();
        for (String name : names) {
            var animation = root.getAsJsonObject("animations").getAsJsonObject(name);
            float length = animation.get("length").getAsFloat();
            // animation6 must last 0.41667 and every other clip 1.25, within 1e-5. Progress is
            // scaled by this length in sample.
            float expected = name.equals("animation6") ? 0.41667F : 1.25F;
            if (!Float.isFinite(length) || Math.abs(length - expected) > 1e-05) throw new IllegalArgumentException("Unexpected clip length: " + name);
            var tracks = new HashMap<String, List<Key>>();
            for (var entry : animation.getAsJsonObject("tracks").entrySet()) {
                if (!bones.containsKey(entry.getKey())) throw new IllegalArgumentException("Unknown track bone");
                for (var key : entry.getValue().getAsJsonObject().getAsJsonArray("keyframes")) {
                    var object = key.getAsJsonObject();
                    String channel = object.get("channel").getAsString();
                    if (!channel.equals("rotation") && !channel.equals("position")) throw new IllegalArgumentException("Unsupported channel");
                    String interpolation = object.get("interpolation").getAsString();
                    if (!List.of("catmullrom", "linear", "step").contains(interpolation)) throw new IllegalArgumentException("Unsupported interpolation");
                    // Only the first data point of each keyframe is read.
                    var point = object.getAsJsonArray("data_points").get(0).getAsJsonObject();
                    var value = new Vector3f(point.get("x").getAsFloat(), point.get("y").getAsFloat(), point.get("z").getAsFloat());
                    float time = object.get("time").getAsFloat();
                    // Key times must lie in [0, length], so progress 0 to 1 covers every key.
                    if (!value.isFinite() || !Float.isFinite(time) || time < 0 || time > length) throw new IllegalArgumentException("Invalid key");
                    tracks.computeIfAbsent(entry.getKey() + "/" + channel, ignored -> new ArrayList<>()).add(new Key(time, value, interpolation));
                }
            }
            for (var keys : tracks.values()) {
                // After sorting, an equal neighbouring time fails. This keeps the divisor (b.time
                // - a.time) in sample non-zero.
                keys.sort(Comparator.comparing(Key::time));
                for (int i = 1; i < keys.size(); i++) {
                    if (keys.get(i).time <= keys.get(i - 1).time) throw new IllegalArgumentException("Duplicate key time");
                }
            }
            clips.add(new Clip(length, tracks));
        }
        return new GalesWakeFirstPersonPose(bones, clips);
    }

    private static Vector3f vector(JsonArray array) {
        var result = new Vector3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
        if (!result.isFinite()) throw new IllegalArgumentException("Invalid vector");
        return result;
    }

    /**
     * Converts progress to clip time and interpolates between the keys around it. A channel with
     * no track yields a zero vector, so the bone keeps its rest values. For example, with length
     * 1.25 and progress 0.4, time is 0.5; with keys at 0.25 and 0.75 that gives u = 0.5.
     */
    Vector3f sample(String bone, String channel, int clipIndex, float progress) {
        var clip = clips.get(clipIndex);
        var keys = clip.channels.get(bone + "/" + channel);
        if (keys == null || keys.isEmpty()) return new Vector3f();
        float time = progress * clip.length;
        // Before the first key or after the last, the end value is held with no extrapolation.
        if (time <= keys.get(0).time) return new Vector3f(keys.get(0).value);
        if (time >= keys.get(keys.size() - 1).time) return new Vector3f(keys.get(keys.size() - 1).value);
        int i = 1;
        while (time > keys.get(i).time) i++;
        var a = keys.get(i - 1);
        var b = keys.get(i);
        float u = (time - a.time) / (b.time - a.time);
        // The mode of the earlier key decides step. Catmull-Rom is used if either key asks for it,
        // otherwise the value is linear.
        if (a.interpolation.equals("step")) return new Vector3f(a.value);
        if (!a.interpolation.equals("catmullrom") && !b.interpolation.equals("catmullrom")) return new Vector3f(a.value).lerp(b.value, u);
        // Neighbours are clamped at the ends by reusing the end key, so the curve still passes
        // through a and b.
        var p = keys.get(Math.max(0, i - 2)).value;
        var q = keys.get(Math.min(keys.size() - 1, i + 1)).value;
        return new Vector3f(cat(p.x, a.value.x, b.value.x, q.x, u), cat(p.y, a.value.y, b.value.y, q.y, u), cat(p.z, a.value.z, b.value.z, q.z, u));
    }

    /**
     * Uniform Catmull-Rom for one component. At u=0 it returns a and at u=1 it returns b.
     */
    private static float cat(float p, float a, float b, float q, float u) {
        return 0.5F * (2 * a + (-p + b) * u + (2 * p - 5 * a + 4 * b - q) * u * u + (-p + 3 * a - 3 * b + q) * u * u * u);
    }

    /**
     * The animated angle is added to the bone's rest rotation, converted from degrees, and applied
     * in Z-Y-X order.
     */
    private Quaternionf rotation(String bone, int clip, float progress) {
        var rotation = sample(bone, "rotation", clip, progress).add(bones.get(bone).rotation).mul((float) Math.PI / 180);
        return new Quaternionf().rotationZYX(rotation.z, rotation.y, rotation.x);
    }

    /**
     * Clip index and progress are clamped first, so out-of-range inputs pick the nearest clip or
     * end. The parent matrix is rebuilt recursively, and the origin is made relative to the
     * parent's origin. Each call walks the whole chain to the root.
     */
    public Matrix4f matrix(String bone, int clipIndex, float progress) {
        int clip = Math.max(0, Math.min(clips.size() - 1, clipIndex));
        progress = Math.max(0, Math.min(1, progress));
        var definition = bones.get(bone);
        var matrix = definition.parent == null ? new Matrix4f() : matrix(definition.parent, clip, progress);
        var origin = new Vector3f(definition.origin);
        if (definition.parent != null) origin.sub(bones.get(definition.parent).origin);
        var position = sample(bone, "position", clip, progress);
        var rotation = rotation(bone, clip, progress);
        // idleBlend is the weight toward clip 0 at progress 0. Clip 5 fades from 1 to 0 across the
        // whole clip, and clip 6 never blends. Other clips start at 1, reach 0 by 0.08, and return
        // to 1 from 0.88 on. For example, progress 0.5 gives 1-1+0 = 0, and progress 1 gives 1-1+1
        // = 1.
        float idleBlend = clip == 5 ? 1 - smooth(0, 1, progress) : clip == 6 ? 0 : 1 - smooth(0, 0.08F, progress) + smooth(0.88F, 1, progress);
        position.lerp(sample(bone, "position", 0, 0), idleBlend);
        rotation.slerp(rotation(bone, 0, 0), idleBlend);
        matrix.translate(origin.add(position)).rotate(rotation);
        return matrix;
    }

    public Matrix4f cameraMatrix(String bone, int clip, float progress, boolean mirrored) {
        // The offset (0, -0.75, -1.3) places the rig in front of the camera. The 1/16 scale turns
        // rig pixel units into blocks, and mirroring flips X before the bone matrix is applied.
        var matrix = new Matrix4f().translation(0, -0.75F, -1.3F).scale(1 / 16.0F);
        if (mirrored) matrix.scale(-1, 1, 1);
        return matrix.mul(matrix(bone, clip, progress));
    }

    public Vector3f supportGrip(int clip, float progress) {
        // The support grip is a point 4 rig units along the right-hand bone's local Z.
        return matrix("righthand", clip, progress).transformPosition(new Vector3f(0, 0, 4));
    }

    /**
     * Returns how far the left hand is pulled onto the support grip (1 means fully on it). Clip 5
     * fades out, and clip 6 is 0. Clips 2 and up start at 1, drop to 0 by 0.12 and rise again
     * after 0.88; for example, progress 0.5 gives 1-1*(1-0) = 0. Clip 1 uses the windows 0.08–0.24
     * and 0.65–0.9, and clip 0 stays at 1.
     */
    static float supportWeight(int clip, float progress) {
        if (clip == 5) return 1 - smooth(0, 1, progress);
        if (clip == 6) return 0;
        if (clip >= 3) return 1 - smooth(0, 0.12F, progress) * (1 - smooth(0.88F, 1, progress));
        if (clip == 2) return 1 - smooth(0, 0.12F, progress) * (1 - smooth(0.88F, 1, progress));
        if (clip == 1) return 1 - smooth(0.08F, 0.24F, progress) * (1 - smooth(0.65F, 0.9F, progress));
        return 1;
    }

    private static float smooth(float a, float b, float value) {
        // Clamped smoothstep: 0 at or below a, 1 at or above b, with an eased curve between.
        float t = Math.max(0, Math.min(1, (value - a) / (b - a)));
        return t * t * (3 - 2 * t);
    }

    /**
     * The hand bone's translation, with the left hand pulled toward supportGrip by supportWeight.
     * It is then mirrored and moved into the same camera space as cameraMatrix.
     */
    Vector3f palm(boolean leftHand, int clip, float progress, boolean mirrored) {
        var point = matrix(leftHand ? "lefthand" : "righthand", clip, progress).getTranslation(new Vector3f());
        if (leftHand) point.lerp(supportGrip(clip, progress), supportWeight(clip, progress));
        if (mirrored) point.x = -point.x;
        return point.div(16).add(0, -0.75F, -1.3F);
    }

    /**
     * rendererArm true reads the lefthand bone. The segment is placed at the palm and rotated so
     * its local +Y runs along the fixed-shoulder-to-hand direction. The hand bone's own
     * orientation, flipped by PI about X, sets the twist. With mirroring, the bone matrix is
     * wrapped in X flips on both sides, so the extracted rotation stays a proper rotation.
     */
    public Matrix4f skinMatrix(boolean rendererArm, int clip, float progress, boolean mirrored, float localX, boolean upper) {
        var hand = palm(rendererArm, clip, progress, mirrored);
        float side = (rendererArm ? -1 : 1) * (mirrored ? -1 : 1);
        var shoulder = new Vector3f(side * 1.25F, -1.7F, -0.45F);
        var direction = new Vector3f(hand).sub(shoulder);
        float distance = direction.length();
        direction.normalize();
        var basis = new Matrix4f();
        if (mirrored) basis.scale(-1, 1, 1);
        basis.mul(matrix(rendererArm ? "lefthand" : "righthand", clip, progress));
        if (mirrored) basis.scale(-1, 1, 1);
        var rotation = basis.getUnnormalizedRotation(new Quaternionf()).rotateX((float) Math.PI);
        var axis = new Vector3f(0, 1, 0).rotate(rotation);
        rotation = new Quaternionf().rotationTo(axis, direction).mul(rotation);
        var matrix = new Matrix4f().translation(hand).rotate(rotation);
        // The upper segment is shifted back 2/16 and stretched along Y to span the remaining
        // shoulder distance over an 8/16 base. For example, distance 0.625 gives (0.625-0.125)/0.5
        // = 1. The factor never falls below 0.01, and localX recentres the mesh.
        if (upper) matrix.translate(0, -2 / 16.0F, 0).scale(1, Math.max(0.01F, (distance - 2F / 16F) / (8F / 16F)), 1).translate(-localX / 16.0F, -6F / 16F, 0);
        else matrix.translate(-localX / 16.0F, -8F / 16F, 0);
        return matrix;
    }

    public Matrix4f bladeModelMatrix(int clip, float progress, boolean mirrored) {
        // The -0.5 shift centres a unit-cube item model on the blade matrix.
        return bladeMatrix(clip, progress, mirrored).translate(-0.5F, -0.5F, -0.5F);
    }

    public Matrix4f bladeMatrix(int clip, float progress, boolean mirrored) {
        // Scaling by 16 cancels cameraMatrix's 1/16, so item geometry stays block-sized at the
        // hand. The second X flip undoes the mirror on the item's own frame, then a quarter turn
        // about X and a fixed offset seat the blade in the grip.
        var matrix = cameraMatrix("righthand", clip, progress, mirrored).scale(16.0F);
        if (mirrored) matrix.scale(-1, 1, 1);
        return matrix.rotateX(-(float) Math.PI / 2).translate(0, 0.796875F, -0.00625F);
    }
}
