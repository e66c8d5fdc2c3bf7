// Stand-in for net.minecraft.client.animation.KeyframeAnimations (host/library type; only what the mod uses).
package net.minecraft.client.animation;

import java.util.List;
import java.util.Map;
import net.minecraft.client.model.HierarchicalModel;
import org.joml.Vector3f;

/** Applies an animation at a point in time to a model's parts, and builds keyframe values. */
public class KeyframeAnimations {
    public static void m_232319_(HierarchicalModel<?> model, AnimationDefinition definition, long accumulatedTimeMs,
                                 float scale, Vector3f cache) {
        float seconds = accumulatedTimeMs / 1000.0F;
        // Wraps only for a positive length; the game wraps whenever looping is set.
        float elapsed = definition.f_232256_() && definition.f_232255_() > 0.0F
                ? seconds % definition.f_232255_() : seconds;
        for (Map.Entry<String, List<AnimationChannel>> bone : definition.f_232257_().entrySet()) {
            model.m_233393_(bone.getKey()).ifPresent(part -> bone.getValue().forEach(channel -> {
                Keyframe[] keyframes = channel.f_232212_();
                int current = 0;
                // At an exact keyframe time past the first, this starts from that keyframe at
                // alpha 0; the game starts one keyframe earlier at alpha 1.
                for (int i = 0; i < keyframes.length; i++) {
                    if (keyframes[i].f_232283_() <= elapsed) {
                        current = i;
                    }
                }
                int target = Math.min(keyframes.length - 1, current + 1);
                float span = keyframes[target].f_232283_() - keyframes[current].f_232283_();
                float alpha = span > 0.0F
                        ? Math.max(0.0F, Math.min(1.0F, (elapsed - keyframes[current].f_232283_()) / span)) : 0.0F;
                keyframes[target].f_232285_().m_232222_(cache, alpha, keyframes, current, target, scale);
                channel.f_232211_().m_232247_(part, cache);
            }));
        }
    }

    public static Vector3f m_253126_(float x, float y, float z) {
        return new Vector3f(x, -y, z);
    }

    public static Vector3f m_253186_(float x, float y, float z) {
        return new Vector3f(x * ((float) Math.PI / 180F), y * ((float) Math.PI / 180F), z * ((float) Math.PI / 180F));
    }

    public static Vector3f m_253004_(double x, double y, double z) {
        return new Vector3f((float) (x - 1.0D), (float) (y - 1.0D), (float) (z - 1.0D));
    }
}
