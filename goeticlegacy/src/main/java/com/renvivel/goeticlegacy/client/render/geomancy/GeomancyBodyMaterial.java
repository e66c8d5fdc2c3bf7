/*
 * Turns ordinary entity render types into shader-driven body surfaces for deterioration,
 * crystallization and arcanization. It can also add glow shells that are recorded for
 * GeomancyBodyBloom. buffer falls back to the original type, or a gray deterioration type, when
 * shaders are missing or the type is unsupported. Otherwise it returns a cached Surface type whose
 * setup swaps in the body or emission shader and fills its uniforms. Glow shells receive the same
 * vertices as the base surface through a multi consumer, limited by the per-phase budget. Shader
 * reload clears the type cache and resets bloom state.
 */
package com.renvivel.goeticlegacy.client.render.geomancy;

import com.mojang.blaze3d.shaders.BlendMode;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexMultiConsumer;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.visual.galeswake.rift.RiftOuterShells;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SagePhase;
import com.renvivel.goeticlegacy.common.entity.sage.SageProjectionEntity;
import com.renvivel.goeticlegacy.registries.ModEffects;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy",
        value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GeomancyBodyMaterial {
    /**
     * Cache of created surface types, keyed by original type, state, cutout, sorted flag and shell
     * index.
     */
    private static final Map<Key, RenderType> TYPES = new LinkedHashMap<>();
    private static final BlendMode BASELINE_BLEND = new BlendMode();
    /**
     * Multiplies each shell's offset in setup.
     */
    public static final float BODY_SHELL_SCALE = 0.22F;
    private static final ResourceLocation NOISE = texture("electric_noises");
    private static final ResourceLocation CRACKS = texture("trail_cracked_hollow");
    /**
     * Null until registration succeeds; buffer falls back while body or emission is null, and
     * bloom render skips while composite is null.
     */
    private static ShaderInstance body;
    private static ShaderInstance emission;
    static ShaderInstance composite;

    private GeomancyBodyMaterial() {
    }

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("goeticlegacy",
                "textures/effect/rift_main/" + name + ".png");
    }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) {
        // Cached types and bloom targets are dropped so both are rebuilt against the newly loaded
        // shaders.
        TYPES.clear();
        GeomancyBodyBloom.reset();
        composite = null;
        emission = null;
        body = null;
        List<ShaderInstance> loaded = new ArrayList<>();
        // Shaders are registered only after all three construct. If any constructor throws, those
        // already made are closed and the fields stay null.
        try {
            ShaderInstance bodyShader = new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("goeticlegacy",
                            "geomancy_body"), DefaultVertexFormat.f_85812_);
            loaded.add(bodyShader);
            ShaderInstance emissionShader = new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("goeticlegacy",
                            "geomancy_body_emission"), DefaultVertexFormat.f_85812_);
            loaded.add(emissionShader);
            ShaderInstance compositeShader = new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("goeticlegacy",
                            "geomancy_body_bloom"), DefaultVertexFormat.f_85814_);
            loaded.add(compositeShader);
            // The static fields are set from the registration callbacks.
            event.registerShader(bodyShader, shader -> body = shader);
            event.registerShader(emissionShader, shader -> emission = shader);
            event.registerShader(compositeShader, shader -> composite = shader);
        } catch (IOException | RuntimeException failure) {
            loaded.forEach(ShaderInstance::close);
            LogUtils.getLogger()
                    .warn("Geomancy body shaders unavailable; keeping original/grayscale surfaces", failure);
        }
    }

    public static VertexConsumer buffer(MultiBufferSource source, RenderType original,
                                        ResourceLocation texture, LivingEntity entity, boolean hand) {
        return buffer(source, original, texture, state(entity), hand);
    }

    /** Samples body state once; projections follow their owner while sage state is phase-specific. */
    public static State state(LivingEntity entity) {
        // A projection with an owner takes its owner's effects and sage phase.
        if (entity instanceof SageProjectionEntity projection && projection.owner() != null) {
            entity = projection.owner();
        }
        MobEffectInstance effect = entity.m_21124_(ModEffects.ARCANIZATION.get());
        // The effect amplifier is offset by one, so amplifier 0 gives level 1; an absent effect
        // gives 0.
        int level = effect == null ? 0 : effect.m_19564_() + 1;
        boolean sageBody = entity instanceof SageEntity;
        // Only a sage passes its phase-two flag and health; every other entity uses false and zero
        // health.
        GeomancyArcAppearance appearance = entity instanceof SageEntity sage
                ? GeomancyArcAppearance.from(level, sage.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER,
                sage.phaseTwoHealth(), sage.phaseTwoMaxHealth())
                : GeomancyArcAppearance.from(level, false, 0.0F, 0.0F);
        return new State(entity.m_21023_(ModEffects.DETERIORATION.get()),
                entity.m_21023_(ModEffects.CRYSTALLIZATION.get()), effect != null,
                appearance.roseGold(), appearance.surge(), sageBody);
    }

    public static VertexConsumer buffer(MultiBufferSource source, RenderType original,
                                        ResourceLocation texture, State state, boolean hand) {
        // Without crystallization or arcanization, without both shaders, or for an unsupported
        // type, the call falls back to the gray surface when gray is set, or else to the original
        // type.
        if (!state.crystallized && !state.arcanized || body == null || emission == null || !supported(original, texture)) {
            return source.m_6299_(state.gray ? DeteriorationRenderTypes.surface(original, texture) : original);
        }
        // Every supported type except the first in supported's list is treated as cutout.
        boolean cutout = original != RenderType.m_110446_(texture);
        boolean sorted = original == RenderType.m_110473_(texture)
                || original == RenderType.m_110470_(texture)
                || original == RenderType.m_110467_(texture);
        // Shell index -1 marks the base surface, drawn with the body shader.
        VertexConsumer result = source.m_6299_(type(new Key(original, state, cutout, sorted, -1)));
        // All shells are reserved at once; a refusal leaves only the base surface. With 4 shells,
        // for example, 32 bodies per phase get glow.
        if (!GeomancyBodyBloom.reserve(RiftOuterShells.SHELLS.size(), hand)) {
            return result;
        }
        // A null glow means the bloom phase reached its 256-type limit or is disabled; that shell
        // is then skipped.
        for (int shell = RiftOuterShells.SHELLS.size() - 1; shell >= 0; shell--) {
            VertexConsumer glow = GeomancyBodyBloom.buffer(type(new Key(original, state, cutout, false, shell)), hand);
            if (glow != null) {
                // Each vertex written to result is also written to every glow buffer.
                result = VertexMultiConsumer.m_86168_(result, glow);
            }
        }
        return result;
    }

    /**
     * Only these entity types for the given texture are replaced; identity comparison relies on
     * the render type factories returning the same instance for equal arguments.
     */
    private static boolean supported(RenderType original, ResourceLocation texture) {
        return original == RenderType.m_110446_(texture)
                || original == RenderType.m_110452_(texture)
                || original == RenderType.m_110458_(texture)
                || original == RenderType.m_110443_(texture, false)
                || original == RenderType.m_110448_(texture, true)
                || original == RenderType.m_110448_(texture, false)
                || original == RenderType.m_110473_(texture)
                || original == RenderType.m_110470_(texture)
                || original == RenderType.m_110467_(texture);
    }

    private static RenderType type(Key key) {
        RenderType found = TYPES.get(key);
        if (found != null) return found;
        // Insertion order is kept and lookups do not reorder it, so the oldest-created type is
        // evicted first once 256 exist.
        if (TYPES.size() >= 256) TYPES.remove(TYPES.keySet().iterator().next());
        RenderType created = new Surface(key);
        TYPES.put(key, created);
        return created;
    }

    /**
     * Applies the baseline blend mode, runs the original type's setup, then overrides the shader
     * and its uniforms.
     */
    private static void setup(Key key) {
        BASELINE_BLEND.m_85526_();
        key.original.m_110185_();
        // Glow shells use the emission shader; the base surface uses the body shader.
        ShaderInstance shader = key.shell >= 0
                ? emission : body;
        shader.m_173356_("Deterioration").m_5985_(key.state.gray ? 1.0F : 0.0F);
        shader.m_173356_("Crystallization").m_5985_(key.state.crystallized ? 1.0F : 0.0F);
        shader.m_173356_("Arcanization").m_5985_(key.state.arcanized ? 1.0F : 0.0F);
        shader.m_173356_("RoseGold").m_5985_(key.state.roseGold ? 1.0F : 0.0F);
        shader.m_173356_("Surge").m_5985_(key.state.surge ? 1.0F : 0.0F);
        shader.m_173356_("SageBody").m_5985_(key.state.sageBody ? 1.0F : 0.0F);
        shader.m_173356_("Cutout").m_5985_(key.cutout ? 1.0F : 0.0F);
        shader.m_173356_("EmissionOnly").m_5985_(key.shell >= 0 ? 1.0F : 0.0F);
        if (key.shell >= 0) {
            RiftOuterShells.Shell shell = RiftOuterShells.SHELLS.get(key.shell);
            // Shell values come from the shared shell table, with the offset scaled down by
            // BODY_SHELL_SCALE.
            shader.m_173356_("ShellOffset").m_5985_(shell.offset() * BODY_SHELL_SCALE);
            shader.m_173356_("ShellAlpha").m_5985_(shell.alpha());
            shader.m_173356_("ShellRim").m_5985_(shell.rim());
            shader.m_173356_("ShellTexScale").m_5985_(shell.scale());
            shader.m_173356_("ShellCrackMix").m_5985_(shell.cracks());
        } else {
            // Defaults for the base surface: no offset, full alpha, no rim, unit texture scale and
            // a 0.34 crack mix.
            shader.m_173356_("ShellOffset").m_5985_(0.0F);
            shader.m_173356_("ShellAlpha").m_5985_(1.0F);
            shader.m_173356_("ShellRim").m_5985_(0.0F);
            shader.m_173356_("ShellTexScale").m_5985_(1.0F);
            shader.m_173356_("ShellCrackMix").m_5985_(0.34F);
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Game time plus partial tick, times 0.05; for example, tick 200 at partial 0.5 gives
        // 10.025, and 0 when there is no level.
        shader.m_173356_("Time").m_5985_(minecraft.f_91073_ == null ? 0.0F
                : (minecraft.f_91073_.m_46467_() + minecraft.m_91296_()) * 0.05F);
        shader.m_173350_("Noise", minecraft.m_91097_().m_118506_(NOISE).m_117963_());
        shader.m_173350_("Cracks", minecraft.m_91097_().m_118506_(CRACKS).m_117963_());
        RenderSystem.setShader(() -> shader);
        // Glow is drawn into the bloom emission target without writing depth.
        if (key.shell >= 0) {
            GeomancyBodyBloom.bindEmission();
            RenderSystem.depthMask(false);
        }
    }

    /**
     * Boolean flags sampled from an entity and compared by value as part of Key.
     */
    public record State(boolean gray, boolean crystallized, boolean arcanized,
                        boolean roseGold, boolean surge, boolean sageBody) {
        /**
         * The short form leaves rose gold, surge and sage body false.
         */
        public State(boolean gray, boolean crystallized, boolean arcanized) {
            this(gray, crystallized, arcanized, false, false, false);
        }
    }

    /**
     * The value identity of a cached surface type; shell is -1 for the base surface or an index
     * into the shell table.
     */
    private record Key(RenderType original, State state, boolean cutout, boolean sorted, int shell) {
    }

    private static final class Surface extends RenderType {
        private final RenderType original;

        /**
         * Copies format, mode, buffer size and the next boolean from the original type, taking the
         * sorted flag from the key.
         */
        private Surface(Key key) {
            super("goeticlegacy_geomancy_body", key.original.m_110508_(), key.original.m_173186_(),
                    key.original.m_110507_(), key.original.m_110405_(), key.sorted,
                    () -> GeomancyBodyMaterial.setup(key), () -> {
                // The clear state restores the baseline blend, runs the original's clear and, for
                // a shell, restores the depth mask and rebinds the main target that setup
                // replaced.
                GeomancyBodyMaterial.BASELINE_BLEND.m_85526_();
                key.original.m_110188_();
                if (key.shell >= 0) {
                    RenderSystem.depthMask(true);
                    Minecraft.m_91087_().m_91385_().m_83947_(true);
                }
            });
            original = key.original;
        }

        /**
         * The outline type is taken from the original type.
         */
        @Override
        public Optional<RenderType> m_7280_() {
            return original.m_7280_();
        }
    }
}
