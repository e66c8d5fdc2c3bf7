/*
 * Replaces Goety's renderer for the corrupted beam entity on the client by registering this
 * subclass in the mod-bus renderer event. Rendering goes through the inherited Goety code unless
 * the beam shader exists and the beam is eligible for enhanced visuals, in which case this
 * renderer draws nothing.
 */
package com.renvivel.goeticlegacy.client.visual.beam;

import com.Polarice3.Goety.client.render.CorruptedBeamRenderer;
import com.Polarice3.Goety.common.entities.ModEntityType;
import com.Polarice3.Goety.common.entities.projectiles.CorruptedBeam;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CorruptionBeamRenderer extends CorruptedBeamRenderer<CorruptedBeam> {

    public CorruptionBeamRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(CorruptedBeam beam, float yaw, float partialTick,
            PoseStack pose, MultiBufferSource buffers, int light) {
        // Enhanced beams are drawn by the custom shader path instead of Goety's renderer.
        if (BeamShaders.beam == null || !BeamVisualEligibility.enhanced(beam)) {
            super.render(beam, yaw, partialTick, pose, buffers, light);
        }
    }

    /**
     * Lowest priority makes this handler run after others for the event, so its registration for
     * the corrupted beam type is the last one made.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntityType.CORRUPTED_BEAM.get(),
                CorruptionBeamRenderer::new);
    }
}
