package com.renvivel.goeticlegacy.client.render.model.mortar;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;

/**
 * Layer ids and geometry of the eruption turret and its three projectiles. All of them hang from
 * a part 24 units down, so model Y 24 is the ground (or the projectile's base).
 */
public final class AxisMortarLayers {
    public static final ModelLayerLocation MORTAR = create("axis_mortar");
    public static final ModelLayerLocation MOTHER_SHELL = create("axis_mother_shell");
    public static final ModelLayerLocation SUB_SHELL = create("axis_sub_shell");
    public static final ModelLayerLocation MISSILE = create("axis_missile");

    /**
     * Missile slot (children "1" to "4") and support (children "5" to "8") corners, in the order
     * AxisVolcanoPose.socket uses: slots 0 and 3 at +x, slots 0 and 1 at -z.
     */
    private static final float[][] CORNERS = {{5.5F, -5.5F}, {-5.5F, -5.5F}, {-5.5F, 5.5F}, {5.5F, 5.5F}};
    /** Sockets sit 22.5 units above the ground; the muzzle at 23. */
    private static final float SOCKET_HEIGHT = 22.5F;

    private AxisMortarLayers() {
    }

    private static ModelLayerLocation create(String name) {
        return new ModelLayerLocation(new ResourceLocation("goeticlegacy", name), "main");
    }

    /**
     * The turret: a stepped crystal volcano up to 21 units, two glowing shards in the crater up to
     * the muzzle, four missiles standing on four cradles at the sockets.
     */
    public static LayerDefinition mortar() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        PartDefinition volcano = root.m_171599_("volcano", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-8.0F, -6.0F, -8.0F, 16.0F, 6.0F, 16.0F)
                .m_171514_(0, 22).m_171481_(-6.0F, -14.0F, -6.0F, 12.0F, 8.0F, 12.0F)
                .m_171514_(0, 42).m_171481_(-4.0F, -21.0F, -4.0F, 8.0F, 7.0F, 8.0F),
                PartPose.m_171419_(0.0F, 24.0F, 0.0F));
        volcano.m_171599_("cube_r8", CubeListBuilder.m_171558_()
                .m_171514_(32, 42).m_171481_(-1.5F, -2.0F, -1.5F, 3.0F, 2.0F, 3.0F),
                PartPose.m_171423_(0.0F, -21.0F, 0.0F, 0.0F, 0.7854F, 0.0F));
        volcano.m_171599_("cube_r9", CubeListBuilder.m_171558_()
                .m_171514_(48, 42).m_171481_(-1.0F, -3.0F, -1.0F, 2.0F, 3.0F, 2.0F),
                PartPose.m_171423_(0.0F, -21.0F, 0.0F, 0.0F, 0.0F, 0.3927F));
        for (int slot = 0; slot < 4; slot++) {
            float x = CORNERS[slot][0];
            float z = CORNERS[slot][1];
            volcano.m_171599_(Integer.toString(slot + 1), CubeListBuilder.m_171558_()
                    .m_171514_(32, 48).m_171481_(-1.0F, -4.0F, -1.0F, 2.0F, 4.0F, 2.0F),
                    PartPose.m_171419_(x, -SOCKET_HEIGHT, z));
            volcano.m_171599_(Integer.toString(slot + 5), CubeListBuilder.m_171558_()
                    .m_171514_(44, 48).m_171481_(-1.5F, 0.0F, -1.5F, 3.0F, 2.0F, 3.0F),
                    PartPose.m_171419_(x, -SOCKET_HEIGHT, z));
        }
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /** A 7-unit cube centred 15.75 units up, the pivot the renderers lift by. */
    public static LayerDefinition motherShell() {
        MeshDefinition mesh = new MeshDefinition();
        mesh.m_171576_().m_171599_("bb_main", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-3.5F, -11.75F, -3.5F, 7.0F, 7.0F, 7.0F),
                PartPose.m_171419_(0.0F, 24.0F, 0.0F));
        return LayerDefinition.m_171565_(mesh, 32, 32);
    }

    /** A 4-unit cube centred 22 units down from the origin, 2 above the base. */
    public static LayerDefinition subShell() {
        MeshDefinition mesh = new MeshDefinition();
        mesh.m_171576_().m_171599_("bb_main", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-2.0F, -4.0F, -2.0F, 4.0F, 4.0F, 4.0F),
                PartPose.m_171419_(0.0F, 24.0F, 0.0F));
        return LayerDefinition.m_171565_(mesh, 32, 32);
    }

    /**
     * A 9-unit body centred 19.5 units down, with two crossed fins (cube_r4, cube_r5) that the
     * renderer draws in the glow pass.
     */
    public static LayerDefinition missile() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition main = mesh.m_171576_().m_171599_("bb_main", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-1.5F, -9.0F, -1.5F, 3.0F, 9.0F, 3.0F),
                PartPose.m_171419_(0.0F, 24.0F, 0.0F));
        main.m_171599_("cube_r4", CubeListBuilder.m_171558_()
                .m_171514_(12, 0).m_171481_(-2.5F, -3.0F, -0.5F, 5.0F, 6.0F, 1.0F),
                PartPose.m_171423_(0.0F, -4.5F, 0.0F, 0.0F, 0.7854F, 0.0F));
        main.m_171599_("cube_r5", CubeListBuilder.m_171558_()
                .m_171514_(12, 7).m_171481_(-2.5F, -3.0F, -0.5F, 5.0F, 6.0F, 1.0F),
                PartPose.m_171423_(0.0F, -4.5F, 0.0F, 0.0F, -0.7854F, 0.0F));
        return LayerDefinition.m_171565_(mesh, 32, 32);
    }
}
