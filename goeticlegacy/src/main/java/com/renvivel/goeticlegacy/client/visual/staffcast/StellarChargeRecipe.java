/*
 * Rewrites an effect definition for the stellar charge and drives its per-frame parameters. adapt
 * copies every layer: it sets "PathPacket" float bindings above .5 to 2, and it gives layer 0 a
 * linear scale curve read through the "stellarCoreSize" input. sample writes that input, along
 * with the warmup, the charge clock and per-mesh visibility, from the star's age, so it must
 * target a definition whose layer 0 came from adapt.
 */
package com.renvivel.goeticlegacy.client.visual.staffcast;

import com.renvivel.goeticlegacy.client.visual.runtime.EffectDefinition;
import com.renvivel.goeticlegacy.client.visual.runtime.EffectInstance;
import com.renvivel.goeticlegacy.client.visual.runtime.ScalarCurve;
import com.renvivel.goeticlegacy.common.axis.AxisStellarFormation;

import java.util.ArrayList;

public final class StellarChargeRecipe {
    private StellarChargeRecipe() {}

    public static EffectDefinition adapt(EffectDefinition source) {
        return adapt(source, 1f);
    }

    public static EffectDefinition adapt(EffectDefinition source, float coreScale) {
        // Rejects NaN, infinite, zero and negative scales before any layer is copied.
        if (!Float.isFinite(coreScale) || coreScale <= 0f) throw new IllegalArgumentException("Invalid core scale");
        var layers = new ArrayList<EffectDefinition.Layer>();
        for (int i = 0; i < source.layers().size(); i++) {
            var layer = source.layers().get(i);
            var floats = new ArrayList<EffectDefinition.FloatBinding>();
            for (var binding : layer.floats()) {
                // Only bindings of the "PathPacket" uniform whose value exceeds .5 are rebuilt, as
                // 2 with "" as the third argument; their curve, input and retire curve are kept,
                // and every other binding passes through unchanged.
                if (binding.uniform().name().equals("PathPacket") && binding.value() > .5f) {
                    binding = new EffectDefinition.FloatBinding(binding.uniform(), 2f, "", binding.curve(), binding.curveInput(), binding.retireCurve());
                }
                floats.add(binding);
            }
            // Layer order and count are preserved, so the index-based visibility in sample still
            // matches. Layer 0 alone swaps its scale for linear(0, coreScale), keyed to
            // "stellarCoreSize".
            layers.add(new EffectDefinition.Layer(layer.mesh(), layer.material(), layer.sampler(), layer.texture(),
                    layer.transform(), layer.scaleZParameter(), i == 0 ? ScalarCurve.linear(0f, coreScale) : layer.scale(),
                    floats, layer.vectors(), layer.vectors2(), layer.rotation(), layer.timing(),
                    i == 0 ? "stellarCoreSize" : layer.scaleCurveInput(), layer.retireScaleCurve()));
        }
        return new EffectDefinition(source.id(), source.lifetimeTicks(), layers, source.budgetGroup());
    }

    public static void sample(EffectInstance effect, EffectDefinition definition, float age) {
        var parameters = effect.parameters();
        // Warmup is age/26 clamped to [0,1], so age 13 gives .5. Core size is 0 before age 4,
        // ramps to 1 by age 10 (age 7 gives .5), holds until 28, then shrinks by up to 12% over
        // two ticks (age 29 gives .94, and 30 or later gives .88).
        parameters.scalar("warmup", Math.min(1f, Math.max(0f, age / 26f)))
                .scalar("authoredChargeClock", AxisStellarFormation.flowClock(age))
                .scalar("stellarCoreSize", age < 4f ? 0f : age < 10f ? (age - 4f) / 6f : age < 28f ? 1f : 1f - .12f * Math.min(1f, (age - 28f) / 2f));
        for (int i = 0; i < definition.layers().size(); i++) {
            var mesh = definition.layers().get(i).mesh();
            // Layer 0 and any index from 7 up appear from age 4 onward. Layers 1 to 4 show only
            // between 4 and 26, and layers 5 and 6 show only before 26.
            boolean visible = switch (i) {
                case 0 -> age >= 4f;
                case 1, 2, 3, 4 -> age >= 4f && age < 26f;
                case 5, 6 -> age < 26f;
                default -> age >= 4f;
            };
            // The key is built from the mesh, so layers sharing a mesh write the same key and the
            // highest index wins.
            parameters.scalar("visible:" + mesh, visible ? 1f : 0f);
        }
    }
}
