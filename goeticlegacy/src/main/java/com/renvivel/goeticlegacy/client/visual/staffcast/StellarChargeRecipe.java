package com.renvivel.goeticlegacy.client.visual.staffcast;

import com.renvivel.goeticlegacy.client.visual.runtime.EffectDefinition;
import com.renvivel.goeticlegacy.client.visual.runtime.EffectInstance;
import com.renvivel.goeticlegacy.client.visual.runtime.RuntimeParameters;
import com.renvivel.goeticlegacy.client.visual.runtime.ScalarCurve;
import com.renvivel.goeticlegacy.common.axis.AxisStellarFormation;

import java.util.ArrayList;

/** Derives the stellar charge effect from the staff-cast root effect. */
public final class StellarChargeRecipe {
    private StellarChargeRecipe() {
    }

    /**
     * Copies the source effect with two changes. Layer 0's scale follows stellarCoreSize linearly
     * from 0 to 1. PathPacket bindings above 0.5 become 2 with an empty parameter name. The source
     * lists are not modified.
     */
    public static EffectDefinition adapt(EffectDefinition source) {
        ArrayList<EffectDefinition.Layer> layers = new ArrayList<>();
        for (int i = 0; i < source.layers().size(); i++) {
            var layer = source.layers().get(i);
            ArrayList<EffectDefinition.FloatBinding> floats = new ArrayList<>();
            for (var binding : layer.floats()) {
                if (binding.uniform().name().equals("PathPacket") && binding.value() > .5F) {
                    binding = new EffectDefinition.FloatBinding(binding.uniform(), 2, "",
                            binding.curve(), binding.curveInput(), binding.retireCurve());
                }
                floats.add(binding);
            }
            layers.add(new EffectDefinition.Layer(layer.mesh(), layer.material(), layer.sampler(),
                    layer.texture(), layer.transform(), layer.scaleZParameter(),
                    i == 0 ? ScalarCurve.linear(0, 1) : layer.scale(), floats, layer.vectors(),
                    layer.vectors2(), layer.rotation(), layer.timing(),
                    i == 0 ? "stellarCoreSize" : layer.scaleCurveInput(),
                    layer.retireScaleCurve()));
        }
        return new EffectDefinition(source.id(), source.lifetimeTicks(), layers,
                source.budgetGroup());
    }

    public static void sample(EffectInstance effect, EffectDefinition definition, float age) {
        RuntimeParameters p = effect.parameters();
        // warmup ramps from 0 to 1 over the first 26 ticks of age.
        p.scalar("warmup", Math.min(1, Math.max(0, age / 26)))
                .scalar("authoredChargeClock", AxisStellarFormation.flowClock(age))
                .scalar("stellarCoreSize", age < 4 ? 0
                        : age < 10 ? (age - 4) / 6 : age < 28 ? 1 : 1 - .12F * Math.min(1, (age - 28) / 2));
        // Per-layer visibility windows over the star's age.
        for (int i = 0; i < definition.layers().size(); i++) {
            // Layer 0 and layers past 6 show from tick 4. Layers 1 to 4 show from tick 4 until 26,
            // and layers 5 and 6 show only before 26.
            boolean visible = switch (i) {
                case 0 -> age >= 4;
                case 1, 2, 3, 4 -> age >= 4 && age < 26;
                case 5, 6 -> age < 26;
                default -> age >= 4;
            };
            // Visibility is keyed by mesh name, so layers sharing a mesh take the last value
            // written.
            p.scalar("visible:" + definition.layers().get(i).mesh(), visible ? 1 : 0);
        }
    }
}
