/*
 * Defines a shader-backed material: a builder collects named uniform parameters plus a texture
 * parameter with its slot and a factory that turns the texture location into a render type, and
 * build() freezes them. Callers get an empty parameter set tied to this material from
 * parameters(), fill it, and pass it to bind() together with an asset instance. bind() checks that
 * the set belongs to this material, sets the instance's render type from the texture, and pushes
 * every non-texture value into the shader's uniforms. The returned Binding is closed afterwards to
 * restore the texture slot's earlier value.
 */
package com.renvivel.goeticlegacy.client.visual.material;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.visual.asset.VisualAssetInstance;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

public final class VisualMaterial {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final String name;
    private final Supplier<ShaderInstance> shaderSupplier;
    /**
     * Keyed by parameter name in insertion order; the builder rejects duplicate names, so each
     * name maps to one parameter, and the texture parameter is included here as well.
     */
    private final Map<String, VisualParameter<?>> parameters;
    private final VisualParameter<ResourceLocation> textureParameter;
    private final int textureSlot;
    private final Function<ResourceLocation, RenderType> renderTypeFactory;

    private VisualMaterial(Builder builder) {
        this.name = builder.name;
        this.shaderSupplier = builder.shaderSupplier;
        // Copies the builder's map so later builder calls can't change this material, then wraps
        // it read-only; the LinkedHashMap keeps the order parameters were added, which is the
        // order bind() uploads them.
        this.parameters = Collections.unmodifiableMap(new LinkedHashMap<>(builder.parameters));
        this.textureParameter = builder.textureParameter;
        this.textureSlot = builder.textureSlot;
        this.renderTypeFactory = builder.renderTypeFactory;
    }

    public static Builder builder(String name, Supplier<ShaderInstance> shaderSupplier) {
        return new Builder(name, shaderSupplier);
    }

    public VisualParameterSet parameters() {
        // Each call returns a new, empty set whose schema is every parameter including the
        // texture. bind() and copyParameters() accept only sets whose owner is this exact
        // instance, compared by identity, so a set from another material with identical parameters
        // is still rejected.
        return new VisualParameterSet(this, Set.copyOf(parameters.values()));
    }

    public VisualParameterSet copyParameters(VisualParameterSet values) {
        Objects.requireNonNull(values, "values");
        // The ownership check runs before copying, so a foreign set is never duplicated.
        if (values.schemaOwner() != this) {
            throw new IllegalArgumentException("Parameter set belongs to a different material");
        }
        return values.copy();
    }

    /**
     * On any failure this throws and returns no Binding, so there is nothing for the caller to
     * close.
     */
    public Binding bind(VisualAssetInstance instance, VisualParameterSet values) {
        Objects.requireNonNull(instance, "instance");
        Objects.requireNonNull(values, "values");
        if (values.schemaOwner() != this) {
            throw new IllegalArgumentException("Parameter set belongs to a different material");
        }
        // The shader is fetched from the supplier on every bind rather than stored; a null result
        // is logged and thrown as a binding failure.
        ShaderInstance shader = shaderSupplier.get();
        if (shader == null) {
            throw failure("Shader is not available");
        }
        // The texture must have been set; require throws IllegalStateException if it is missing,
        // before any state is touched.
        ResourceLocation texture = (ResourceLocation) values.require(textureParameter);
        // Remembers the texture currently in the slot so the returned Binding can put it back when
        // closed.
        int previousTexture = RenderSystem.getShaderTexture(textureSlot);
        RenderType renderType = Objects.requireNonNull(
            renderTypeFactory.apply(texture),
            "renderTypeFactory returned null"
        );
        // The render type is set on the instance before the uniform loop runs, so a later missing
        // uniform or unset value still leaves this render type in place.
        instance.renderOptions().renderType(renderType);
        for (VisualParameter<?> parameter : parameters.values()) {
            // Texture parameters are skipped because the texture was already used to build the
            // render type.
            if (parameter.type() == VisualParameterType.TEXTURE) {
                continue;
            }
            // A null result for the parameter's name counts as a missing uniform; it is logged and
            // thrown as VisualMaterialBindingException, stopping at the first such parameter.
            Uniform uniform = shader.m_173348_(parameter.name());
            if (uniform == null) {
                throw failure("Required uniform is missing: " + parameter.name());
            }
            // Every non-texture parameter must have a value in the set, or require throws
            // IllegalStateException.
            Object value = values.require(parameter);
            // The casts hold because VisualParameterSet.set checked each value against the
            // parameter's value class: FLOAT passes one component, VEC2 two and VEC3 three.
            switch (parameter.type()) {
                case FLOAT -> uniform.m_5985_((Float) value);
                case VEC2 -> {
                    VisualVec2 vector = (VisualVec2) value;
                    uniform.m_7971_(vector.x(), vector.y());
                }
                case VEC3 -> {
                    VisualVec3 vector = (VisualVec3) value;
                    uniform.m_5889_(vector.x(), vector.y(), vector.z());
                }
                case TEXTURE -> throw new IllegalStateException("Texture handled before uniforms");
            }
        }
        return new Binding(textureSlot, previousTexture);
    }

    /**
     * Logs the full message at error level and returns the exception instead of throwing it, so
     * call sites write throw failure(...). For example, name "ember" with detail "Shader is not
     * available" gives "Visual material ember binding failed: Shader is not available".
     */
    private VisualMaterialBindingException failure(String detail) {
        String message = "Visual material " + name + " binding failed: " + detail;
        LOGGER.error(message);
        return new VisualMaterialBindingException(message);
    }

    /**
     * Implementing AutoCloseable lets callers use try-with-resources, so the slot is restored even
     * if rendering throws.
     */
    public static final class Binding implements AutoCloseable {
        private final int textureSlot;
        private final int previousTexture;
        private boolean closed;

        private Binding(int textureSlot, int previousTexture) {
            this.textureSlot = textureSlot;
            this.previousTexture = previousTexture;
        }

        @Override
        public void close() {
            // The closed flag makes close idempotent: a second call returns without writing the
            // slot again.
            if (closed) {
                return;
            }
            closed = true;
            // Writes the texture read when bind() ran back into the same slot.
            RenderSystem.setShaderTexture(textureSlot, previousTexture);
        }
    }

    public static final class Builder {
        private final String name;
        private final Supplier<ShaderInstance> shaderSupplier;
        private final Map<String, VisualParameter<?>> parameters = new LinkedHashMap<>();
        private VisualParameter<ResourceLocation> textureParameter;
        private int textureSlot;
        private Function<ResourceLocation, RenderType> renderTypeFactory;

        /**
         * A null name or supplier fails with NullPointerException before the blank check, so
         * isBlank() never sees null.
         */
        private Builder(String name, Supplier<ShaderInstance> shaderSupplier) {
            this.name = Objects.requireNonNull(name, "name");
            this.shaderSupplier = Objects.requireNonNull(shaderSupplier, "shaderSupplier");
            if (name.isBlank()) {
                throw new IllegalArgumentException("Material name is blank");
            }
        }

        public Builder parameter(VisualParameter<?> parameter) {
            Objects.requireNonNull(parameter, "parameter");
            // putIfAbsent inserts and detects a clash in one lookup. Only names are compared, so
            // two parameters with the same name but different types still count as duplicates.
            VisualParameter<?> previous = parameters.putIfAbsent(parameter.name(), parameter);
            if (previous != null) {
                throw new IllegalArgumentException("Duplicate parameter: " + parameter.name());
            }
            return this;
        }

        public Builder texture(
            VisualParameter<ResourceLocation> parameter,
            int slot,
            Function<ResourceLocation, RenderType> factory
        ) {
            // The parameter must be non-null; a null one fails here with NullPointerException.
            if (parameter.type() != VisualParameterType.TEXTURE) {
                throw new IllegalArgumentException("Texture binding requires a texture parameter");
            }
            // Only slot 0 is accepted, so every built material uses slot 0.
            if (slot != 0) {
                throw new IllegalArgumentException("MVP glTF material texture must use Sampler0/slot 0");
            }
            // Registered as an ordinary parameter as well, so it appears in the schema from
            // parameters(), and a second texture() call with the same name fails as a duplicate.
            parameter(parameter);
            this.textureParameter = parameter;
            this.textureSlot = slot;
            this.renderTypeFactory = Objects.requireNonNull(factory, "factory");
            return this;
        }

        public VisualMaterial build() {
            // textureSlot needs no check here because both its default and the only accepted value
            // are 0.
            if (textureParameter == null || renderTypeFactory == null) {
                throw new IllegalStateException("Material requires one texture binding");
            }
            return new VisualMaterial(this);
        }
    }
}
