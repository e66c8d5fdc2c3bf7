/*
 * Extends Goety's TotemicWallRenderer so that monoliths flagged as axis barriers use obsidian
 * monolith textures from the goety namespace, while all others keep the parent's textures. isAxis
 * decides this from AxisBarrierCarrier and its axis$isBarrier flag. During render a per-renderer
 * flag records whether the entity being drawn is a barrier. cracknessLocation therefore returns
 * the crack texture map only while a barrier's render call is running and returns null at every
 * other time.
 */
package com.renvivel.goeticlegacy.client.renderer;

import com.Polarice3.Goety.client.render.TotemicWallRenderer;
import com.Polarice3.Goety.common.entities.neutral.AbstractMonolith;
import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.common.axis.AxisBarrierCarrier;

import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public final class AxisAwareTotemicWallRenderer extends TotemicWallRenderer<AbstractMonolith> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "goety", "textures/entity/monolith/obsidian_monolith.png");
    private static final RenderType GLOW = RenderType.m_110488_(ResourceLocation.fromNamespaceAndPath(
            "goety", "textures/entity/monolith/obsidian_monolith_glow.png"));
    /**
     * Three entries map LOW, MEDIUM and HIGH to crack textures 1 to 3; Map.get returns null for
     * any other Crackiness value.
     */
    private static final Map<AbstractMonolith.Crackiness, ResourceLocation> CRACKS = Map.of(
            AbstractMonolith.Crackiness.LOW, ResourceLocation.fromNamespaceAndPath("goety",
                    "textures/entity/monolith/obsidian_monolith_crack_1.png"),
            AbstractMonolith.Crackiness.MEDIUM, ResourceLocation.fromNamespaceAndPath("goety",
                    "textures/entity/monolith/obsidian_monolith_crack_2.png"),
            AbstractMonolith.Crackiness.HIGH, ResourceLocation.fromNamespaceAndPath("goety",
                    "textures/entity/monolith/obsidian_monolith_crack_3.png"));
    /**
     * One field serves every entity this renderer draws, so it holds a meaningful value only while
     * render runs.
     */
    private boolean renderingAxisBarrier;

    public AxisAwareTotemicWallRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(AbstractMonolith entity, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight) {
        this.renderingAxisBarrier = isAxis(entity);
        try {
            super.render(entity, yaw, partialTick, pose, buffers, packedLight);
        } finally {
            // Clearing in finally means an exception thrown inside the parent render cannot leave
            // the flag set for the next entity.
            this.renderingAxisBarrier = false;
        }
    }

    @Override
    public ResourceLocation getTextureLocation(AbstractMonolith entity) {
        // Decided from the entity itself, not from the flag, so the result is the same inside and
        // outside render.
        return isAxis(entity) ? TEXTURE : super.getTextureLocation(entity);
    }

    @Override
    public RenderType getActivatedTextureLocation(AbstractMonolith entity) {
        return isAxis(entity) ? GLOW : super.getActivatedTextureLocation(entity);
    }

    public Map<AbstractMonolith.Crackiness, ResourceLocation> cracknessLocation() {
        // Returns null for non-barrier entities and whenever no render call is running.
        return renderingAxisBarrier ? CRACKS : null;
    }

    private static boolean isAxis(AbstractMonolith entity) {
        // Entities that do not implement AxisBarrierCarrier are never treated as barriers.
        return entity instanceof AxisBarrierCarrier carrier && carrier.axis$isBarrier();
    }
}
