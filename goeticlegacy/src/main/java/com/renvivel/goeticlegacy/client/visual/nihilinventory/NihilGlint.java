/*
 * Replaces seven listed render types with copies that bind a mod-owned shader, for item stacks
 * that pass two checks. Each replacement is built once in a static identity map. forItem wraps a
 * buffer source in Source, whose lookup goes through remap and, on a BufferSource, registers a
 * fixed buffer for the replacement before requesting it. The shaders handler must fill both shader
 * fields before anything is swapped; until then, and from the start of each reload, types pass
 * through unchanged.
 */
package com.renvivel.goeticlegacy.client.visual.nihilinventory;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.mixin.render.NihilGlintBufferAccessor;

import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Swaps the vanilla enchantment glint render types for Nihil glint variants on accepted items.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class NihilGlint
{
    private static ShaderInstance itemShader;
    private static ShaderInstance armorShader;
    /**
     * Keyed by object identity, so only the exact instances created in the static block match; any
     * other type falls back to itself in remap.
     */
    private static final Map<RenderType, RenderType> TYPES = new IdentityHashMap<>();
    /**
     * Limits the unsupported-source warning to one per shader registration; shaders resets it.
     */
    private static boolean reportedUnknownSource;

    static
    {
        for (RenderType type : new RenderType[] {
                RenderType.m_110481_(),
                RenderType.m_110484_(),
                RenderType.m_110490_(),
                RenderType.m_110493_(),
                RenderType.m_110487_(),
                RenderType.m_110496_(),
                RenderType.m_110499_()
        })
        {
            // The first two listed types get the armor shader, the other five the item shader.
            boolean armor = type == RenderType.m_110481_() || type == RenderType.m_110484_();
            TYPES.put(type, new GlintType(type, armor));
        }
    }

    private NihilGlint() {}

    public static RenderType remap(RenderType type)
    {
        // Both shaders must be loaded; if either is null the original comes back, which makes
        // Source delegate unchanged.
        return itemShader == null || armorShader == null ? type : TYPES.getOrDefault(type, type);
    }

    public static MultiBufferSource forItem(ItemStack stack, MultiBufferSource source)
    {
        // Unwraps nested Source layers so repeated calls never stack wrappers, and the check runs
        // against the innermost source.
        while (source instanceof Source parent)
        {
            source = parent.delegate;
        }
        return NihilInventoryRenderer.accepts(stack) && stack.m_41790_()
                ? new Source(source)
                : source;
    }

    private static final class GlintType extends RenderType
    {
        private GlintType(RenderType original, boolean armor)
        {
            // Copies four properties of the original and passes false for the next flag; the name
            // embeds the original's string form, and the clear step reuses the original's.
            super(
                    "goeticlegacy:nihil_" + original,
                    original.m_110508_(),
                    original.m_173186_(),
                    original.m_110507_(),
                    original.m_110405_(),
                    false,
                    () ->
                    {
                        original.m_110185_();
                        ShaderInstance shader = armor ? armorShader : itemShader;
                        // The shader is read when setup runs, so while a reload has it null the
                        // shader set by the original's setup stays bound.
                        if (shader != null)
                        {
                            RenderSystem.setShader(() -> shader);
                        }
                    },
                    ((RenderStateShard) original)::m_110188_
            );
        }
    }

    @SubscribeEvent
    public static void shaders(RegisterShadersEvent event) throws IOException
    {
        // Cleared first so remap returns originals until the callbacks below deliver both new
        // shaders.
        itemShader = null;
        armorShader = null;
        reportedUnknownSource = false;
        event.registerShader(
                new ShaderInstance(
                        event.getResourceProvider(),
                        ResourceLocation.fromNamespaceAndPath("goeticlegacy", "nihil_glint"),
                        DefaultVertexFormat.f_85817_
                ),
                shader -> itemShader = shader
        );
        event.registerShader(
                new ShaderInstance(
                        event.getResourceProvider(),
                        ResourceLocation.fromNamespaceAndPath("goeticlegacy", "nihil_armor_glint"),
                        DefaultVertexFormat.f_85817_
                ),
                shader -> armorShader = shader
        );
    }

    private record Source(MultiBufferSource delegate) implements MultiBufferSource
    {
        @Override
        public VertexConsumer m_6299_(RenderType type)
        {
            RenderType selected = remap(type);
            if (selected == type)
            {
                return delegate.m_6299_(type);
            }

            if (delegate instanceof MultiBufferSource.BufferSource source)
            {
                NihilGlintBufferAccessor access = (NihilGlintBufferAccessor) source;
                // Give the remapped type its own fixed buffer on first use.
                if (!access.goeticlegacy$fixedBuffers().containsKey(selected))
                {
                    // Builds a copy with the new entry appended after the existing ones in order,
                    // then installs it through the accessor instead of changing the current map;
                    // 256 is the initial buffer capacity.
                    LinkedHashMap<RenderType, BufferBuilder> fixed = new LinkedHashMap<>(access.goeticlegacy$fixedBuffers());
                    fixed.put(selected, new BufferBuilder(256));
                    access.goeticlegacy$fixedBuffers(fixed);
                }
                // Once the entry exists, the BufferSource serves the fixed buffer for the
                // replacement type.
                return source.m_6299_(selected);
            }

            if (!reportedUnknownSource)
            {
                reportedUnknownSource = true;
                LogUtils.getLogger().warn(
                        "[NihilGlint] Keeping host glint for unsupported buffer source {}",
                        delegate.getClass().getName()
                );
            }
            // Other source kinds get no fixed buffer, so the original type is used.
            return delegate.m_6299_(type);
        }
    }
}
