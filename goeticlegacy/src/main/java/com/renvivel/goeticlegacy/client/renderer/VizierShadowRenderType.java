/*
 * Loads two custom shaders when shaders register and wraps translucent entity render types so they
 * draw with them. Wrappers are cached per texture in insertion-ordered maps capped at 128 entries.
 * Until a shader has loaded, the plain type is returned uncached. Both caches are cleared on
 * shader registration and on logout. isSkinType tests by identity whether a type is one of several
 * texture-keyed entity types.
 */
package com.renvivel.goeticlegacy.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class VizierShadowRenderType {
    /**
     * Insertion order makes the first key the oldest, so eviction is first-in-first-out; lookups
     * do not reorder entries.
     */
    private static final Map<ResourceLocation, RenderType> TYPES = new LinkedHashMap<>();
    private static final Map<ResourceLocation, RenderType> PLAYER_TYPES = new LinkedHashMap<>();
    private static ShaderInstance shadowShader;
    private static ShaderInstance playerShader;

    private VizierShadowRenderType() {
    }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        // Cleared so wrappers built before a reload are recreated on the next request.
        TYPES.clear();
        PLAYER_TYPES.clear();
        // The callback stores the loaded shader; Skin wrappers read the field through a supplier
        // at draw time.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                        ResourceLocation.fromNamespaceAndPath("goeticlegacy", "vizier_shadow_skin"),
                        DefaultVertexFormat.f_85812_),
                shader -> shadowShader = shader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                        ResourceLocation.fromNamespaceAndPath("goeticlegacy", "vizier_player_skin"),
                        DefaultVertexFormat.f_85812_),
                shader -> playerShader = shader);
    }

    public static RenderType skin(ResourceLocation texture) {
        RenderType original = RenderType.m_110473_(texture);
        // Null until the registration callback has run, so early callers get the unwrapped type
        // and nothing is cached.
        if (shadowShader == null) {
            return original;
        }
        RenderType cached = TYPES.get(texture);
        if (cached != null) {
            return cached;
        }
        // When the map is full, the 129th distinct texture evicts the earliest inserted one.
        if (TYPES.size() >= 128) {
            TYPES.remove(TYPES.keySet().iterator().next());
        }
        RenderType type = new Skin("goeticlegacy_vizier_shadow_skin", original, () -> shadowShader);
        TYPES.put(texture, type);
        return type;
    }

    public static RenderType playerSkin(ResourceLocation texture) {
        RenderType original = RenderType.m_110473_(texture);
        if (playerShader == null) {
            return original;
        }
        RenderType cached = PLAYER_TYPES.get(texture);
        if (cached != null) {
            return cached;
        }
        if (PLAYER_TYPES.size() >= 128) {
            PLAYER_TYPES.remove(PLAYER_TYPES.keySet().iterator().next());
        }
        RenderType type = new Skin("goeticlegacy_vizier_player_skin", original, () -> playerShader);
        PLAYER_TYPES.put(texture, type);
        return type;
    }

    public static boolean isSkinType(RenderType type, ResourceLocation texture) {
        // True only if type is the same instance one of these factories returns for texture; the
        // m_110448_ factory is checked with both flag values.
        return type == RenderType.m_110446_(texture)
                || type == RenderType.m_110452_(texture)
                || type == RenderType.m_110458_(texture)
                || type == RenderType.m_110448_(texture, true)
                || type == RenderType.m_110448_(texture, false)
                || type == RenderType.m_110473_(texture)
                || type == RenderType.m_110470_(texture)
                || type == RenderType.m_110467_(texture);
    }

    @Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class ConnectionCleanup {
        @SubscribeEvent
        public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
            // Only the caches are cleared; the loaded shaders stay for the next connection.
            TYPES.clear();
            PLAYER_TYPES.clear();
        }
    }

    /**
     * Copies the original's format, mode, buffer size and first flag, and passes true for the next
     * flag.
     */
    private static final class Skin extends RenderType {
        private final RenderType original;

        private Skin(String name, RenderType original, Supplier<ShaderInstance> shader) {
            super(name, original.m_110508_(), original.m_173186_(), original.m_110507_(),
                    original.m_110405_(), true, () -> {
                        // The original's setup runs first, and only the shader is replaced
                        // afterwards, so texture, blend and other state stay the original's;
                        // clearing is delegated to the original.
                        original.m_110185_();
                        RenderSystem.setShader(shader);
                    }, original::m_110188_);
            this.original = original;
        }

        @Override
        public Optional<RenderType> m_7280_() {
            // Delegated, so outline rendering resolves to the same type as the unwrapped original.
            return original.m_7280_();
        }
    }
}
