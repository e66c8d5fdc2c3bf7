/*
 * Swaps one attribute profile on a living entity for another, given as two callbacks that set base
 * values. Only the difference between the two profiles is applied to the five listed attributes.
 * Health is kept as the same fraction of maximum health.
 */
package com.renvivel.goeticlegacy.common.entity.statue;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class StatueEnhancement {
    private StatueEnhancement() {
    }

    // Replaces the previous profile's base-attribute changes with the next profile's,
    // keeping any other base changes and the current health fraction.
    public static void reconfigure(LivingEntity entity, Runnable previousProfile, Runnable nextProfile) {
        List<Attribute> attributes = List.of(
                Attributes.f_22276_,
                Attributes.f_22284_,
                Attributes.f_22285_,
                Attributes.f_22279_,
                Attributes.f_22281_);
        // The real array keeps the base values from before either profile runs. The previousBases
        // array keeps what the previous profile writes.
        double[] real = new double[attributes.size()];
        double[] previousBases = new double[attributes.size()];
        float ratio = entity.m_21233_() > 0.0F ? entity.m_21223_() / entity.m_21233_() : 0.0F;
        for (int i = 0; i < attributes.size(); i++) {
            AttributeInstance instance = entity.m_21051_(attributes.get(i));
            if (instance != null) real[i] = instance.m_22115_();
        }
        // The previous profile is run only to learn its values, because the next profile
        // overwrites them.
        previousProfile.run();
        for (int i = 0; i < attributes.size(); i++) {
            AttributeInstance instance = entity.m_21051_(attributes.get(i));
            if (instance != null) previousBases[i] = instance.m_22115_();
        }
        nextProfile.run();
        for (int i = 0; i < attributes.size(); i++) {
            AttributeInstance instance = entity.m_21051_(attributes.get(i));
            // New base = real + next − previous. For example, 30 real, previous profile 20 and
            // next profile 40 give 50. An attribute the entity lacks is skipped.
            if (instance != null) instance.m_22100_(real[i] + instance.m_22115_() - previousBases[i]);
        }
        // The saved fraction is clamped to 0 to 1 and applied to the new maximum health. For
        // example, 10 of 20 health becomes 20 of a new maximum of 40.
        entity.m_21153_(entity.m_21233_() * Math.max(0.0F, Math.min(1.0F, ratio)));
    }
}
