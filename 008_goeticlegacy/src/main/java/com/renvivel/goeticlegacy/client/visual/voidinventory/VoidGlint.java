/*
 * Swaps the vanilla enchantment-glint render types for copies that draw with this mod's own glint
 * shaders, but only for items that VoidInventoryRenderer accepts and that pass the stack's
 * m_41790_ check. forItem wraps the caller's MultiBufferSource in a Source, and each buffer
 * request then goes through remap. A BufferSource gets a fixed buffer added for the new type, and
 * any other source keeps the host glint. The two shaders load on the mod bus. Until both have
 * loaded, remap hands back every type unchanged.
 */
package com.renvivel.goeticlegacy.client.visual.voidinventory;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.mixin.render.VoidGlintBufferAccessor;

import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class VoidGlint {
    private static ShaderInstance itemShader;
    private static ShaderInstance armorShader;
    /**
     * Keyed by reference, so only these exact RenderType instances are remapped. Any other object,
     * even an equal one, falls through getOrDefault unchanged.
     */
    private static final Map<RenderType, RenderType> TYPES = new IdentityHashMap<>();
    /**
     * Keeps the unsupported-source warning to once per shader load. shaders resets it.
     */
    private static boolean reportedUnknownSource;

    static {
        // The first two glint types are the armor variants.
        for (RenderType type : new RenderType[] {
                RenderType.m_110481_(), RenderType.m_110484_(), RenderType.m_110490_(), RenderType.m_110493_(),
                RenderType.m_110487_(), RenderType.m_110496_(), RenderType.m_110499_()
        }) {
            // The flag is fixed per wrapper and picks which shader its setup lambda installs.
            boolean armor = type == RenderType.m_110481_() || type == RenderType.m_110484_();
            TYPES.put(type, new GlintType(type, armor));
        }
    }

    private VoidGlint() {}

    public static RenderType remap(RenderType type) {
        // If either shader is still null, every type comes back as itself, so Source passes all
        // requests straight through.
        return itemShader == null || armorShader == null ? type : TYPES.getOrDefault(type, type);
    }

    public static MultiBufferSource forItem(ItemStack stack, MultiBufferSource source) {
        while (source instanceof Source parent) source = parent.delegate;
        return VoidInventoryRenderer.accepts(stack) && stack.m_41790_() ? new Source(source) : source;
    }

    private record Source(MultiBufferSource delegate) implements MultiBufferSource {

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            RenderType selected = remap(type);
            // A reference comparison: an unchanged type means it is not a glint type, or the
            // shaders are not ready.
            if (selected == type) return delegate.m_6299_(type);
            if (delegate instanceof MultiBufferSource.BufferSource source) {
                VoidGlintBufferAccessor access = (VoidGlintBufferAccessor) source;
                // Give the remapped type its own fixed buffer so it is batched like the host glint.
                if (!access.goeticlegacy$fixedBuffers().containsKey(selected)) {
                    // The map is copied, extended and written back through the accessor instead of
                    // being edited in place. After one insert, containsKey skips this for that
                    // type on the same source.
                    var fixed = new LinkedHashMap<RenderType, BufferBuilder>(access.goeticlegacy$fixedBuffers());
                    fixed.put(selected, new BufferBuilder(256));
                    access.goeticlegacy$fixedBuffers(fixed);
                }
                return source.m_6299_(selected);
            }
            // Sources that are not BufferSource get no extra buffer, so the original glint type is
            // drawn there.
            if (!reportedUnknownSource) {
                reportedUnknownSource = true;
                LogUtils.getLogger().warn("[VoidGlint] Keeping host glint for unsupported buffer source {}", delegate.getClass().getName());
            }
            return delegate.m_6299_(type);
        }
    }

    private static final class GlintType extends RenderType {
        /**
         * Takes its name from the original's string form and copies the original's other
         * constructor arguments, so only the setup step differs.
         */
        private GlintType(RenderType original, boolean armor) {
            super("goeticlegacy:void_" + original, original.m_110508_(), original.m_173186_(), original.m_110507_(),
                    original.m_110405_(), false, () -> {
                        original.m_110185_();
                        ShaderInstance shader = armor ? armorShader : itemShader;
                        // Runs after the original setup, so the chosen shader replaces whatever
                        // that setup installed. If the shader has not loaded, the original's
                        // shader stays.
                        if (shader != null) RenderSystem.setShader(() -> shader);
                    }, original::m_110188_);
        }
    }

    @SubscribeEvent
    public static void shaders(RegisterShadersEvent event) throws IOException {
        // Clearing both shaders first makes remap pass types through until both registration
        // callbacks have stored new instances.
        itemShader = null;
        armorShader = null;
        reportedUnknownSource = false;
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "void_glint"), DefaultVertexFormat.f_85817_),
                shader -> itemShader = shader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "void_armor_glint"), DefaultVertexFormat.f_85817_),
                shader -> armorShader = shader);
    }
}
