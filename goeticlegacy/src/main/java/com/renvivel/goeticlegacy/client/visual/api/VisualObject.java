/*
 * Immutable description of a visual to spawn: which asset, in which scope, where, for how many
 * ticks, how far it renders, callbacks for setup, per-update work, visibility and ticking, and an
 * optional material with parameters. The canonical constructor validates every component and
 * routes parameters through the material's copyParameters. The shorter constructors fill in an
 * always-true visibility test and a no-op tick, and the shortest also leaves out the material.
 * Builder is reachable only through world and feeds the canonical constructor, so its values meet
 * the same checks at build time.
 */
package com.renvivel.goeticlegacy.client.visual.api;

import com.renvivel.goeticlegacy.client.visual.asset.VisualAssetInstance;
import com.renvivel.goeticlegacy.client.visual.material.VisualMaterial;
import com.renvivel.goeticlegacy.client.visual.material.VisualParameterSet;

import java.util.Objects;
import java.util.function.DoubleConsumer;
import java.util.function.DoublePredicate;

import net.minecraft.resources.ResourceLocation;

public record VisualObject(
        ResourceLocation assetId,
        VisualScope scope,
        VisualTransform initialTransform,
        int lifetimeTicks,
        double maxRenderDistance,
        VisualObject.InstanceSetup setup,
        VisualObject.InstanceUpdate update,
        VisualMaterial material,
        VisualParameterSet initialParameters,
        DoublePredicate visible,
        DoubleConsumer tick
) {
    /**
     * This is the only way to get a Builder, since its constructor is private, and it fixes the
     * scope to WORLD; SCREEN objects must use a constructor directly.
     */
    public static Builder world(ResourceLocation assetId) {
        return new Builder(assetId, VisualScope.WORLD);
    }

    public VisualObject(
            ResourceLocation assetId,
            VisualScope scope,
            VisualTransform initialTransform,
            int lifetimeTicks,
            double maxRenderDistance,
            InstanceSetup setup,
            InstanceUpdate update,
            VisualMaterial material,
            VisualParameterSet initialParameters
    ) {
        // Supplies a visibility test that always returns true and a tick that does nothing, so the
        // null checks on those two components pass.
        this(
                assetId,
                scope,
                initialTransform,
                lifetimeTicks,
                maxRenderDistance,
                setup,
                update,
                material,
                initialParameters,
                age -> true,
                age -> {
                }
        );
    }

    public VisualObject(
            ResourceLocation assetId,
            VisualScope scope,
            VisualTransform initialTransform,
            int lifetimeTicks,
            double maxRenderDistance,
            InstanceSetup setup,
            InstanceUpdate update) {
        // Passes material and parameters as null together, which satisfies the paired-null rule in
        // the canonical constructor.
        this(assetId, scope, initialTransform, lifetimeTicks, maxRenderDistance, setup, update, null, null);
    }

    public VisualObject {
        Objects.requireNonNull(assetId, "assetId");
        Objects.requireNonNull(scope, "scope");
        Objects.requireNonNull(initialTransform, "initialTransform");
        Objects.requireNonNull(setup, "setup");
        Objects.requireNonNull(update, "update");
        Objects.requireNonNull(visible, "visible");
        Objects.requireNonNull(tick, "tick");
        // Material and parameters must both be present or both absent; supplying only one throws.
        if ((material == null) != (initialParameters == null)) {
            throw new IllegalArgumentException("Material and initial parameters must be provided together");
        }
        if (material != null) {
            // Reassigning the component parameter here means the record stores whatever
            // copyParameters returns, not the set the caller passed in.
            initialParameters = material.copyParameters(initialParameters);
        }
        // The material check runs first, so a mismatched material pair is reported before a bad
        // lifetime; zero or negative lifetimes throw.
        if (lifetimeTicks <= 0) {
            throw new IllegalArgumentException("lifetimeTicks must be positive");
        }
        // Rejects NaN, infinity, zero and negative distances.
        if (!Double.isFinite(maxRenderDistance) || maxRenderDistance <= 0.0) {
            throw new IllegalArgumentException("maxRenderDistance must be finite and positive");
        }
    }

    /**
     * Overrides the generated accessor: returns null when no material was given, otherwise the
     * result of copy() on the stored set rather than the stored set itself.
     */
    public VisualParameterSet initialParameters() {
        return initialParameters == null ? null : initialParameters.copy();
    }

    @FunctionalInterface
    public interface InstanceSetup {
        void initialize(VisualAssetInstance instance);
    }

    @FunctionalInterface
    public interface InstanceUpdate {
        void update(VisualHandle handle, VisualAssetInstance instance, float ageTicks);
    }

    /**
     * Setters other than material do no checking, so a null or out-of-range value is only caught
     * when build runs the canonical constructor.
     */
    public static final class Builder {
        private final ResourceLocation assetId;
        private final VisualScope scope;
        /**
         * Defaults are the identity transform, 1200 ticks of lifetime, a render distance of 128.0,
         * no-op setup, update and tick callbacks, always visible, and no material.
         */
        private VisualTransform transform = VisualTransform.IDENTITY;
        private int lifetimeTicks = 1200;
        private double maxRenderDistance = 128.0;
        private InstanceSetup setup = instance -> {
        };
        private InstanceUpdate update = (handle, instance, age) -> {
        };
        private VisualMaterial material;
        private VisualParameterSet parameters;
        private DoublePredicate visible = age -> true;
        private DoubleConsumer tick = age -> {
        };

        private Builder(ResourceLocation assetId, VisualScope scope) {
            this.assetId = assetId;
            this.scope = scope;
        }

        public Builder transform(VisualTransform transform) {
            this.transform = transform;
            return this;
        }

        public Builder lifetimeTicks(int lifetimeTicks) {
            this.lifetimeTicks = lifetimeTicks;
            return this;
        }

        public Builder maxRenderDistance(double distance) {
            this.maxRenderDistance = distance;
            return this;
        }

        public Builder setup(InstanceSetup setup) {
            this.setup = setup;
            return this;
        }

        public Builder update(InstanceUpdate update) {
            this.update = update;
            return this;
        }

        /**
         * Takes material and parameters in one call and rejects a null in either, so the builder
         * never holds only half of the pair.
         */
        public Builder material(VisualMaterial material, VisualParameterSet parameters) {
            this.material = Objects.requireNonNull(material, "material");
            this.parameters = Objects.requireNonNull(parameters, "parameters");
            return this;
        }

        public Builder visible(DoublePredicate visible) {
            this.visible = visible;
            return this;
        }

        public Builder tick(DoubleConsumer tick) {
            this.tick = tick;
            return this;
        }

        /**
         * All validation happens here; for example, lifetimeTicks(0) is accepted by the setter,
         * but build then throws IllegalArgumentException.
         */
        public VisualObject build() {
            return new VisualObject(assetId, scope, transform, lifetimeTicks, maxRenderDistance, setup, update,
                    material, parameters, visible, tick);
        }
    }
}
