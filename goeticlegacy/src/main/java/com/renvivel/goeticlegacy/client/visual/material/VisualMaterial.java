/*
 * Describes a shader material made of named uniform parameters plus exactly one texture parameter
 * on slot 0, with a factory that turns the texture location into a RenderType. The Builder
 * collects and validates the parameters, and the material hands out parameter sets tagged with
 * itself as schema owner. bindDirect checks that a set belongs to this material, resolves the
 * texture to a render type, and writes every non-texture value into the shader uniform of the same
 * name. It returns a Binding that remembers the texture previously held by the slot and puts it
 * back on close; bind also stores the render type on an asset instance.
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
	 * Keyed by parameter name, in the order the builder added them; the texture parameter is
	 * included because texture() registers it through parameter().
	 */
	private final Map<String, VisualParameter<?>> parameters;
	private final VisualParameter<ResourceLocation> textureParameter;
	private final int textureSlot;
	private final Function<ResourceLocation, RenderType> renderTypeFactory;

	private VisualMaterial(Builder builder) {
		this.name = builder.name;
		this.shaderSupplier = builder.shaderSupplier;
		// Copied into a new LinkedHashMap so later builder calls cannot change the material, and
		// declaration order is kept as the order uniforms are written.
		this.parameters = Collections.unmodifiableMap(new LinkedHashMap<>(builder.parameters));
		this.textureParameter = builder.textureParameter;
		this.textureSlot = builder.textureSlot;
		this.renderTypeFactory = builder.renderTypeFactory;
	}

	public static Builder builder(String name, Supplier<ShaderInstance> shaderSupplier) {
		return new Builder(name, shaderSupplier);
	}

	public VisualParameterSet parameters() {
		// Each call gives a fresh set owned by this material; Set.copyOf drops the declaration
		// order.
		return new VisualParameterSet(this, Set.copyOf(parameters.values()));
	}

	public VisualParameterSet copyParameters(VisualParameterSet values) {
		Objects.requireNonNull(values, "values");
		// Identity comparison: a set from another material is rejected even when it declares the
		// same parameter names.
		if (values.schemaOwner() != this) {
			throw new IllegalArgumentException("Parameter set belongs to a different material");
		}
		return values.copy();
	}

	public Binding bind(VisualAssetInstance instance, VisualParameterSet values) {
		Objects.requireNonNull(instance, "instance");
		// Validation and uniform writes run first, so a failure leaves the instance's render
		// options untouched.
		Binding binding = bindDirect(values);
		instance.renderOptions().renderType(binding.renderType());
		return binding;
	}

	public Binding bindDirect(VisualParameterSet values) {
		Objects.requireNonNull(values, "values");
		if (values.schemaOwner() != this) {
			throw new IllegalArgumentException("Parameter set belongs to a different material");
		}
		// The supplier is queried on every bind rather than cached, so the current shader is
		// always used; a null result becomes a logged failure.
		ShaderInstance shader = shaderSupplier.get();
		if (shader == null) {
			throw failure("Shader is not available");
		}
		ResourceLocation texture = (ResourceLocation) values.require(textureParameter);
		// The slot's current texture is captured before anything else changes, and Binding.close
		// restores it.
		int previousTexture = RenderSystem.getShaderTexture(textureSlot);
		RenderType renderType = Objects.requireNonNull(
				renderTypeFactory.apply(texture),
				"renderTypeFactory returned null");
		// A missing uniform aborts the loop, so uniforms earlier in declaration order are already
		// written and no Binding is returned.
		for (VisualParameter<?> parameter : parameters.values()) {
			if (parameter.type() == VisualParameterType.TEXTURE) {
				// The texture parameter reaches rendering only through the render type built
				// above, never as a uniform.
				continue;
			}
			Uniform uniform = shader.m_173348_(parameter.name());
			if (uniform == null) {
				throw failure("Required uniform is missing: " + parameter.name());
			}
			Object value = values.require(parameter);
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
				// Not reachable, because texture parameters are skipped by the continue above.
				case TEXTURE -> throw new IllegalStateException("Texture handled before uniforms");
				default -> {
				}
			}
		}
		return new Binding(textureSlot, previousTexture, renderType);
	}

	/**
	 * Logs and returns the exception instead of throwing it, so the throw stays at the call site.
	 */
	private VisualMaterialBindingException failure(String detail) {
		String message = "Visual material " + name + " binding failed: " + detail;
		LOGGER.error(message);
		return new VisualMaterialBindingException(message);
	}

	/**
	 * Meant for try-with-resources around the draw that uses the material.
	 */
	public static final class Binding implements AutoCloseable {
		private final int textureSlot;
		private final int previousTexture;
		private final RenderType renderType;
		private boolean closed;

		private Binding(int textureSlot, int previousTexture, RenderType renderType) {
			this.textureSlot = textureSlot;
			this.previousTexture = previousTexture;
			this.renderType = renderType;
		}

		public RenderType renderType() {
			return renderType;
		}

		@Override
		public void close() {
			// The closed flag makes a second close a no-op, so a texture set after the first close
			// is not overwritten.
			if (closed) {
				return;
			}
			closed = true;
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

		private Builder(String name, Supplier<ShaderInstance> shaderSupplier) {
			this.name = Objects.requireNonNull(name, "name");
			this.shaderSupplier = Objects.requireNonNull(shaderSupplier, "shaderSupplier");
			// Checked after the null checks; a name such as "  " is rejected.
			if (name.isBlank()) {
				throw new IllegalArgumentException("Material name is blank");
			}
		}

		public Builder parameter(VisualParameter<?> parameter) {
			Objects.requireNonNull(parameter, "parameter");
			// putIfAbsent keeps the first registration, and a second parameter with the same name
			// throws rather than replacing it.
			VisualParameter<?> previous = parameters.putIfAbsent(parameter.name(), parameter);
			if (previous != null) {
				throw new IllegalArgumentException("Duplicate parameter: " + parameter.name());
			}
			return this;
		}

		public Builder texture(
				VisualParameter<ResourceLocation> parameter,
				int slot,
				Function<ResourceLocation, RenderType> factory) {
			// A null parameter fails here with a NullPointerException from type().
			if (parameter.type() != VisualParameterType.TEXTURE) {
				throw new IllegalArgumentException("Texture binding requires a texture parameter");
			}
			// Only slot 0 is accepted, so textureSlot is always 0 in a built material.
			if (slot != 0) {
				throw new IllegalArgumentException("MVP glTF material texture must use Sampler0/slot 0");
			}
			// Registering through parameter() means a texture name already in use throws; calling
			// texture() again with another parameter replaces the binding but leaves the earlier
			// parameter registered.
			parameter(parameter);
			this.textureParameter = parameter;
			this.textureSlot = slot;
			this.renderTypeFactory = Objects.requireNonNull(factory, "factory");
			return this;
		}

		public VisualMaterial build() {
			// Ensures texture() was called at least once before building.
			if (textureParameter == null || renderTypeFactory == null) {
				throw new IllegalStateException("Material requires one texture binding");
			}
			return new VisualMaterial(this);
		}
	}
}
