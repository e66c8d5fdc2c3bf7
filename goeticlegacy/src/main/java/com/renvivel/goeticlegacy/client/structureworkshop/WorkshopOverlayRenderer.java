/*
 * Draws the structure workshop tool's state as translucent world geometry and as HUD text, using
 * the stack returned by WorkshopRadialScreen.findTool and reading every value through
 * WorkshopToolState, so the class keeps no state of its own. Once per frame at the AFTER_LEVEL
 * stage, the world handler does one of two things. In slice view it draws a rotated validation
 * footprint. Otherwise it draws the selection box edges plus mode-dependent layers: a face
 * highlight, a 32-block plane grid, an anchor pillar, room slot markers and connector markers.
 * Each layer begins its own QUADS buffer on the shared Tesselator builder and uploads it before
 * the next layer begins, all between one prepareMatrices and restoreMatrices pair with blending
 * on, culling off and depth writes off. The HUD handler runs after the vanilla hotbar and draws
 * the mode name, a next-step hint and an optional composition progress line.
 */
package com.renvivel.goeticlegacy.client.structureworkshop;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.gui.structureworkshop.WorkshopCatalogClientCache;
import com.renvivel.goeticlegacy.client.gui.structureworkshop.WorkshopRadialScreen;
import com.renvivel.goeticlegacy.client.prefab.CreateSelectionRenderer;
import com.renvivel.goeticlegacy.client.prefab.WorldBoxRenderer;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform;
import com.renvivel.goeticlegacy.common.structureworkshop.item.WorkshopToolState;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Renders the editor box in the world and the current-mode HUD.
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT)
public final class WorkshopOverlayRenderer {
    /**
     * Private constructor, because the class only carries static event handlers registered through
     * the annotation.
     */
    private WorkshopOverlayRenderer() {
    }

    /**
     * Each early return below leaves the render state untouched, because the matrices and blend
     * settings are only changed after every check has passed.
     */
    @SubscribeEvent
    public static void world(RenderLevelStageEvent event) {
        // The level stage event fires for several stages per frame, so without this filter the
        // geometry would be drawn once per stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        ItemStack stack = WorkshopRadialScreen.findTool();
        if (stack.isEmpty()) {
            return;
        }
        // A null bounds value means there is no box to outline, and every layer below is
        // positioned from this box.
        AABB box = WorkshopToolState.bounds(stack);
        if (box == null) {
            return;
        }
        CompoundTag status = WorkshopToolState.runtimeStatus(stack);
        String dimension = Minecraft.getInstance().level.dimension().location().toString();
        // Slice view counts only when the stored validation dimension equals the current one. A
        // missing key reads as an empty string, which never equals a dimension id.
        boolean slice = WorkshopToolState.mode(stack) == WorkshopToolState.Mode.SLICE_VIEW
                && dimension.equals(status.getString("ValidationDimension"));
        // The validation footprint replaces the normal overlay entirely, so the method returns
        // instead of also drawing the selection box.
        if (slice && status.contains("ValidationTarget", Tag.TAG_COMPOUND)) {
            renderValidation(event, stack, status);
            return;
        }
        // When a source dimension is recorded and differs from the current one, nothing is drawn.
        // When the key is absent, the box is drawn in any dimension.
        if (status.contains("SourceDimension", Tag.TAG_STRING)
                && !dimension.equals(status.getString("SourceDimension"))) {
            return;
        }

        // The render state changes made here are reversed at the end of the method in the opposite
        // order, and the matrix context must be handed back to restoreMatrices. Depth writes are
        // off so the translucent planes and highlights do not hide one another.
        WorldBoxRenderer.MatrixContext context = WorldBoxRenderer.prepareMatrices(event);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);

        BufferBuilder builder = Tesselator.getInstance().getBuilder();
        // The edge colour is cyan-like in slice view and violet-like in the other modes, and the
        // plane grid below reuses the same colour.
        float red = WorkshopToolState.mode(stack) == WorkshopToolState.Mode.SLICE_VIEW ? 0.15F : 0.65F;
        float green = WorkshopToolState.mode(stack) == WorkshopToolState.Mode.SLICE_VIEW ? 0.85F : 0.25F;
        float blue = 0.95F;
        builder.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        // The box is grown by 0.01 on every side so the edges sit just outside the block faces
        // instead of flickering against them.
        WorldBoxRenderer.renderThickBoxEdges(builder, box.minX - 0.01, box.minY - 0.01, box.minZ - 0.01,
                box.maxX + 0.01, box.maxY + 0.01, box.maxZ + 0.01, red, green, blue, 1.0F, 0.045D);
        BufferUploader.drawWithShader(builder.end());

        // The face highlight appears only in SELECT mode, once the second corner exists and before
        // the selection is confirmed.
        if (WorkshopToolState.mode(stack) == WorkshopToolState.Mode.SELECT
                && WorkshopToolState.pos2(stack) != null
                && !WorkshopToolState.selectionConfirmed(stack)) {
            LocalPlayer player = Minecraft.getInstance().player;
            // First the face hit by the look ray is tried, then the face closest by angle. A
            // result that is still negative means no face is highlighted.
            int face = CreateSelectionRenderer.findNearestFace(box, player.getEyePosition(), player.getLookAngle());
            if (face < 0) {
                face = CreateSelectionRenderer.findNearestFaceByAngle(box, player.getEyePosition(), player.getLookAngle());
            }
            if (face >= 0) {
                builder.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
                highlightFace(builder, box, face);
                BufferUploader.drawWithShader(builder.end());
            }
        }

        if (WorkshopToolState.mode(stack) == WorkshopToolState.Mode.SLICE_VIEW) {
            builder.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            // Planes are placed every 32 blocks from the minimum corner, and the strict comparison
            // keeps them off the outer faces. For example, minX 0 and maxX 80 give planes at x 32
            // and 64, while a box 32 or fewer blocks wide gets none on that axis.
            for (double x = box.minX + 32.0D; x < box.maxX; x += 32.0D) {
                planeX(builder, x, box, red, green, blue);
            }
            for (double y = box.minY + 32.0D; y < box.maxY; y += 32.0D) {
                planeY(builder, y, box, red, green, blue);
            }
            for (double z = box.minZ + 32.0D; z < box.maxZ; z += 32.0D) {
                planeZ(builder, z, box, red, green, blue);
            }
            BufferUploader.drawWithShader(builder.end());
        }

        // The anchor is drawn as a pillar 0.6 wide and 2.5 tall, standing on the anchor block and
        // inset 0.2 from its sides.
        BlockPos anchor = WorkshopToolState.anchor(stack);
        if (anchor != null) {
            builder.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            WorldBoxRenderer.renderThickBoxEdges(builder,
                    anchor.getX() + 0.2D, anchor.getY(), anchor.getZ() + 0.2D,
                    anchor.getX() + 0.8D, anchor.getY() + 2.5D, anchor.getZ() + 0.8D,
                    1.0F, 0.75F, 0.1F, 1.0F, 0.035D);
            BufferUploader.drawWithShader(builder.end());
        }
        // The selected room anchor is read here, but it is used only inside the ROOM_SLOT branch.
        BlockPos roomAnchor = WorkshopToolState.roomSlotAnchor(stack);
        if (WorkshopToolState.mode(stack) == WorkshopToolState.Mode.ROOM_SLOT) {
            builder.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            ListTag slots = WorkshopToolState.roomSummary(stack).getList("Slots", Tag.TAG_COMPOUND);
            // Slot anchors are stored relative to the box's minimum corner. With a minimum of
            // (100, 64, -20) and a slot Anchor of (3, 0, 5), the marker lands at (103, 64, -15).
            BlockPos sourceMin = new BlockPos((int) box.minX, (int) box.minY, (int) box.minZ);
            for (int i = 0; i < slots.size(); i++) {
                CompoundTag slot = slots.getCompound(i);
                // Slots without an Anchor compound are skipped, both here and in the fallback
                // check below.
                if (!slot.contains("Anchor", Tag.TAG_COMPOUND)) {
                    continue;
                }
                BlockPos value = sourceMin.offset(NbtUtils.readBlockPos(slot.getCompound("Anchor")));
                // The slot matching the tool's chosen room anchor is drawn with thicker edges and
                // a different colour from the others.
                boolean selected = value.equals(roomAnchor);
                WorldBoxRenderer.renderThickBoxEdges(builder,
                        value.getX() + 0.1D, value.getY() + 0.1D, value.getZ() + 0.1D,
                        value.getX() + 0.9D, value.getY() + 0.9D, value.getZ() + 0.9D,
                        selected ? 1.0F : 0.75F, selected ? 0.25F : 0.35F, selected ? 0.8F : 1.0F,
                        1.0F, selected ? 0.06D : 0.035D);
            }
            // When the chosen room anchor matches no listed slot, it is still drawn in the
            // selected style, so the current choice stays visible even when it is not in the
            // summary.
            if (roomAnchor != null && slots.stream().noneMatch(value -> value instanceof CompoundTag slot
                    && slot.contains("Anchor", Tag.TAG_COMPOUND)
                    && sourceMin.offset(NbtUtils.readBlockPos(slot.getCompound("Anchor"))).equals(roomAnchor))) {
                WorldBoxRenderer.renderThickBoxEdges(builder,
                        roomAnchor.getX() + 0.1D, roomAnchor.getY() + 0.1D, roomAnchor.getZ() + 0.1D,
                        roomAnchor.getX() + 0.9D, roomAnchor.getY() + 0.9D, roomAnchor.getZ() + 0.9D,
                        1.0F, 0.25F, 0.8F, 1.0F, 0.06D);
            }
            BufferUploader.drawWithShader(builder.end());
        }
        if (WorkshopToolState.mode(stack) == WorkshopToolState.Mode.CONNECTOR) {
            builder.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            // Connectors come from the client cache of project details. With no project id or no
            // cached detail, the list is empty and only the selected-target fallback below can
            // draw.
            UUID projectId = WorkshopToolState.projectId(stack);
            CompoundTag detail = projectId == null ? null : WorkshopCatalogClientCache.detail(projectId);
            ListTag connectors = detail == null
                    ? new ListTag()
                    : detail.getCompound("Module").getList("Connectors", Tag.TAG_COMPOUND);
            BlockPos sourceMin = new BlockPos((int) box.minX, (int) box.minY, (int) box.minZ);
            BlockPos selected = WorkshopToolState.connectorTarget(stack);
            for (int i = 0; i < connectors.size(); i++) {
                CompoundTag connector = connectors.getCompound(i);
                if (!connector.contains("Position", Tag.TAG_COMPOUND)) {
                    continue;
                }
                BlockPos value = sourceMin.offset(NbtUtils.readBlockPos(connector.getCompound("Position")));
                // Direction.byName returns null for an unknown name, so connectors with an
                // unreadable facing are skipped.
                Direction facing = Direction.byName(connector.getString("Facing"));
                if (facing != null) {
                    boolean active = value.equals(selected);
                    renderConnector(builder, value, facing, active);
                }
            }
            // This is the same fallback as for room slots. It draws the selected connector target
            // with the facing stored on the tool when no listed connector sits at that position.
            if (selected != null && connectors.stream().noneMatch(value -> value instanceof CompoundTag connector
                    && connector.contains("Position", Tag.TAG_COMPOUND)
                    && sourceMin.offset(NbtUtils.readBlockPos(connector.getCompound("Position"))).equals(selected))) {
                Direction facing = WorkshopToolState.connectorFacing(stack);
                if (facing != null) {
                    renderConnector(builder, selected, facing, true);
                }
            }
            BufferUploader.drawWithShader(builder.end());
        }

        // These calls restore the depth, cull and blend state set before drawing, in reverse
        // order, and then the matrices.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        WorldBoxRenderer.restoreMatrices(context);
    }

    /**
     * Draws the footprint of a structure of the stored Size, placed so that LocalAnchor maps
     * through the stored rotation toward ValidationTarget, with cell boundary planes inside it. A
     * Size array without exactly three entries, a missing LocalAnchor, or a Rotation string that
     * is not an enum constant name (valueOf throws, including on an empty string) draws nothing.
     */
    private static void renderValidation(RenderLevelStageEvent event, ItemStack stack, CompoundTag status) {
        int[] raw = status.getIntArray("Size");
        if (raw.length != 3 || !status.contains("LocalAnchor", Tag.TAG_COMPOUND)) {
            return;
        }
        Vec3i size = new Vec3i(raw[0], raw[1], raw[2]);
        BlockPos anchor = NbtUtils.readBlockPos(status.getCompound("LocalAnchor"));
        BlockPos target = NbtUtils.readBlockPos(status.getCompound("ValidationTarget"));
        Rotation rotation;
        try {
            rotation = Rotation.valueOf(status.getString("Rotation"));
        } catch (Exception exception) {
            return;
        }
        StructureTransform transform = new StructureTransform(
                target.subtract(anchor),
                Rotation.NONE,
                rotation,
                Mirror.NONE,
                new Vec3(anchor.getX(), anchor.getY(), anchor.getZ()),
                size);
        // The opposite corners of the local volume are transformed, and either one may become the
        // minimum after rotation, so min and max are taken per axis. Adding 1 covers the far
        // block. For example, corners mapped to x 10 and 7 give a box from x 7 to 11.
        BlockPos first = transform.transformBlock(BlockPos.ZERO);
        BlockPos second = transform.transformBlock(new BlockPos(size.getX() - 1, size.getY() - 1, size.getZ() - 1));
        AABB box = new AABB(
                Math.min(first.getX(), second.getX()), Math.min(first.getY(), second.getY()), Math.min(first.getZ(), second.getZ()),
                Math.max(first.getX(), second.getX()) + 1.0D, Math.max(first.getY(), second.getY()) + 1.0D,
                Math.max(first.getZ(), second.getZ()) + 1.0D);

        WorldBoxRenderer.MatrixContext context = WorldBoxRenderer.prepareMatrices(event);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        BufferBuilder builder = Tesselator.getInstance().getBuilder();
        builder.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        float red = 0.15F;
        float green = 0.85F;
        float blue = 0.95F;
        WorldBoxRenderer.renderThickBoxEdges(builder, box.minX - 0.01D, box.minY - 0.01D, box.minZ - 0.01D,
                box.maxX + 0.01D, box.maxY + 0.01D, box.maxZ + 0.01D, red, green, blue, 0.9F, 0.035D);
        // Boundaries fall at multiples of the cell size in local coordinates, and the strict
        // comparison keeps them off the outer faces. For example, a local X size of 40 with cell
        // 16 gives boundaries between blocks 15/16 and 31/32.
        int cell = WorkshopToolState.cellSize(stack);
        for (int x = cell; x < size.getX(); x += cell) {
            // The two local blocks on either side of each boundary are passed in, so boundaryPlane
            // can find the world axis the boundary lands on after rotation.
            boundaryPlane(builder, transform, new BlockPos(x - 1, 0, 0), new BlockPos(x, 0, 0), box, red, green, blue);
        }
        for (int y = cell; y < size.getY(); y += cell) {
            boundaryPlane(builder, transform, new BlockPos(0, y - 1, 0), new BlockPos(0, y, 0), box, red, green, blue);
        }
        for (int z = cell; z < size.getZ(); z += cell) {
            boundaryPlane(builder, transform, new BlockPos(0, 0, z - 1), new BlockPos(0, 0, z), box, red, green, blue);
        }
        BufferUploader.drawWithShader(builder.end());
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        WorldBoxRenderer.restoreMatrices(context);
    }

    /**
     * Transforms both neighbouring blocks and draws the plane on whichever world axis their
     * positions differ on, because a rotation can turn a local X boundary into a world Z boundary.
     * The plane sits at the smaller coordinate plus one, the shared face. For example, world z
     * values of 22 and 21 give a plane at z 22.
     */
    private static void boundaryPlane(BufferBuilder builder, StructureTransform transform,
                                      BlockPos before, BlockPos after, AABB box,
                                      float red, float green, float blue) {
        BlockPos first = transform.transformBlock(before);
        BlockPos second = transform.transformBlock(after);
        if (first.getX() != second.getX()) {
            planeX(builder, Math.min(first.getX(), second.getX()) + 1.0D, box, red, green, blue);
        } else if (first.getY() != second.getY()) {
            planeY(builder, Math.min(first.getY(), second.getY()) + 1.0D, box, red, green, blue);
        } else {
            planeZ(builder, Math.min(first.getZ(), second.getZ()) + 1.0D, box, red, green, blue);
        }
    }

    /**
     * Emits one plane corner with a fixed low alpha of 0.13, so overlapping grid planes stay
     * see-through.
     */
    private static void vertex(BufferBuilder builder, double x, double y, double z,
                               float red, float green, float blue) {
        builder.vertex(x, y, z).color(red, green, blue, 0.13F).endVertex();
    }

    /**
     * Draws an inset cube outline in the block plus a bar running 1.15 from the block centre along
     * the facing, built as the thick edges of a thin elongated box. Facing east from (5, 64, 2),
     * the bar spans x 5.445 to 6.705 and y 64.445 to 64.555.
     */
    private static void renderConnector(BufferBuilder builder, BlockPos pos, Direction facing, boolean selected) {
        float red = selected ? 1.0F : 0.25F;
        float green = selected ? 0.75F : 0.85F;
        float blue = selected ? 0.15F : 1.0F;
        double width = selected ? 0.07D : 0.04D;
        WorldBoxRenderer.renderThickBoxEdges(builder,
                pos.getX() + 0.12D, pos.getY() + 0.12D, pos.getZ() + 0.12D,
                pos.getX() + 0.88D, pos.getY() + 0.88D, pos.getZ() + 0.88D,
                red, green, blue, 1.0F, width);
        double cx = pos.getX() + 0.5D;
        double cy = pos.getY() + 0.5D;
        double cz = pos.getZ() + 0.5D;
        double ex = cx + facing.getStepX() * 1.15D;
        double ey = cy + facing.getStepY() * 1.15D;
        double ez = cz + facing.getStepZ() * 1.15D;
        WorldBoxRenderer.renderThickBoxEdges(builder,
                Math.min(cx, ex) - 0.055D, Math.min(cy, ey) - 0.055D, Math.min(cz, ez) - 0.055D,
                Math.max(cx, ex) + 0.055D, Math.max(cy, ey) + 0.055D, Math.max(cz, ez) + 0.055D,
                red, green, blue, 1.0F, width);
    }

    /**
     * Emits a single quad over one box face. In this numbering 0 is min X, 1 is max X, 2 is min Y,
     * 3 is max Y and 4 is min Z, and any other value falls to max Z. Culling is off in the caller,
     * so the winding order does not hide any face.
     */
    private static void highlightFace(BufferBuilder builder, AABB box, int face) {
        float red = 0.25F;
        float green = 0.9F;
        float blue = 1.0F;
        float alpha = 0.28F;
        switch (face) {
            case 0 -> {
                highlightVertex(builder, box.minX, box.minY, box.minZ, red, green, blue, alpha);
                highlightVertex(builder, box.minX, box.maxY, box.minZ, red, green, blue, alpha);
                highlightVertex(builder, box.minX, box.maxY, box.maxZ, red, green, blue, alpha);
                highlightVertex(builder, box.minX, box.minY, box.maxZ, red, green, blue, alpha);
            }
            case 1 -> {
                highlightVertex(builder, box.maxX, box.minY, box.maxZ, red, green, blue, alpha);
                highlightVertex(builder, box.maxX, box.maxY, box.maxZ, red, green, blue, alpha);
                highlightVertex(builder, box.maxX, box.maxY, box.minZ, red, green, blue, alpha);
                highlightVertex(builder, box.maxX, box.minY, box.minZ, red, green, blue, alpha);
            }
            case 2 -> {
                highlightVertex(builder, box.minX, box.minY, box.maxZ, red, green, blue, alpha);
                highlightVertex(builder, box.maxX, box.minY, box.maxZ, red, green, blue, alpha);
                highlightVertex(builder, box.maxX, box.minY, box.minZ, red, green, blue, alpha);
                highlightVertex(builder, box.minX, box.minY, box.minZ, red, green, blue, alpha);
            }
            case 3 -> {
                highlightVertex(builder, box.minX, box.maxY, box.minZ, red, green, blue, alpha);
                highlightVertex(builder, box.maxX, box.maxY, box.minZ, red, green, blue, alpha);
                highlightVertex(builder, box.maxX, box.maxY, box.maxZ, red, green, blue, alpha);
                highlightVertex(builder, box.minX, box.maxY, box.maxZ, red, green, blue, alpha);
            }
            case 4 -> {
                highlightVertex(builder, box.maxX, box.minY, box.minZ, red, green, blue, alpha);
                highlightVertex(builder, box.maxX, box.maxY, box.minZ, red, green, blue, alpha);
                highlightVertex(builder, box.minX, box.maxY, box.minZ, red, green, blue, alpha);
                highlightVertex(builder, box.minX, box.minY, box.minZ, red, green, blue, alpha);
            }
            default -> {
                highlightVertex(builder, box.minX, box.minY, box.maxZ, red, green, blue, alpha);
                highlightVertex(builder, box.minX, box.maxY, box.maxZ, red, green, blue, alpha);
                highlightVertex(builder, box.maxX, box.maxY, box.maxZ, red, green, blue, alpha);
                highlightVertex(builder, box.maxX, box.minY, box.maxZ, red, green, blue, alpha);
            }
        }
    }

    /**
     * Like vertex, but with the alpha passed in, which the face highlight uses to be more opaque
     * than the grid planes.
     */
    private static void highlightVertex(BufferBuilder builder, double x, double y, double z,
                                        float red, float green, float blue, float alpha) {
        builder.vertex(x, y, z).color(red, green, blue, alpha).endVertex();
    }

    /**
     * Emits one quad at the given X, spanning the box's full Y and Z extent. planeY and planeZ do
     * the same on their axes.
     */
    private static void planeX(BufferBuilder builder, double x, AABB box, float red, float green, float blue) {
        vertex(builder, x, box.minY, box.minZ, red, green, blue);
        vertex(builder, x, box.maxY, box.minZ, red, green, blue);
        vertex(builder, x, box.maxY, box.maxZ, red, green, blue);
        vertex(builder, x, box.minY, box.maxZ, red, green, blue);
    }

    private static void planeY(BufferBuilder builder, double y, AABB box, float red, float green, float blue) {
        vertex(builder, box.minX, y, box.minZ, red, green, blue);
        vertex(builder, box.minX, y, box.maxZ, red, green, blue);
        vertex(builder, box.maxX, y, box.maxZ, red, green, blue);
        vertex(builder, box.maxX, y, box.minZ, red, green, blue);
    }

    private static void planeZ(BufferBuilder builder, double z, AABB box, float red, float green, float blue) {
        vertex(builder, box.minX, box.minY, z, red, green, blue);
        vertex(builder, box.maxX, box.minY, z, red, green, blue);
        vertex(builder, box.maxX, box.maxY, z, red, green, blue);
        vertex(builder, box.minX, box.maxY, z, red, green, blue);
    }

    /**
     * Hooks after the vanilla hotbar overlay, so the text is drawn above the hotbar on each HUD
     * frame. The three lines sit 58, 47 and 36 scaled pixels above the bottom edge, centred
     * horizontally.
     */
    @SubscribeEvent
    public static void hud(RenderGuiOverlayEvent.Post event) {
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) {
            return;
        }
        ItemStack stack = WorkshopRadialScreen.findTool();
        if (stack.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // The mode's enum name, lower-cased with the root locale, completes the translation key;
        // for example, SLICE_VIEW becomes mode.slice_view.
        String key = WorkshopToolState.mode(stack).name().toLowerCase(Locale.ROOT);
        Component mode = Component.translatable("gui.goeticlegacy.structure_workshop.mode." + key);
        int y = event.getWindow().getGuiScaledHeight() - 58;
        event.getGuiGraphics().drawCenteredString(minecraft.font, mode, event.getWindow().getGuiScaledWidth() / 2, y, 0x7FEFFF);
        AABB box = WorkshopToolState.bounds(stack);
        Component hint;
        // The hint shows the first unfinished step in this order: first corner, second corner,
        // confirmation, anchor. After that it shows the mode-specific prompt, and otherwise the
        // box size.
        if (WorkshopToolState.pos1(stack) == null) {
            hint = Component.translatable("hud.goeticlegacy.structure_workshop.select_first");
        } else if (WorkshopToolState.pos2(stack) == null) {
            hint = Component.translatable("hud.goeticlegacy.structure_workshop.select_second");
        } else if (!WorkshopToolState.selectionConfirmed(stack)) {
            hint = Component.translatable("hud.goeticlegacy.structure_workshop.adjust_selection");
        } else if (WorkshopToolState.anchor(stack) == null) {
            hint = Component.translatable("hud.goeticlegacy.structure_workshop.select_anchor");
        } else if (WorkshopToolState.mode(stack) == WorkshopToolState.Mode.ROOM_SLOT) {
            hint = Component.translatable("hud.goeticlegacy.structure_workshop.select_room_socket");
        } else if (WorkshopToolState.mode(stack) == WorkshopToolState.Mode.CONNECTOR) {
            hint = Component.translatable("hud.goeticlegacy.structure_workshop.select_connector");
        } else {
            // The size is reached only after both corners are set, and the int casts truncate the
            // box extents to whole blocks.
            hint = Component.translatable("hud.goeticlegacy.structure_workshop.size",
                    (int) box.getXsize(), (int) box.getYsize(), (int) box.getZsize());
        }
        event.getGuiGraphics().drawCenteredString(minecraft.font, hint, event.getWindow().getGuiScaledWidth() / 2, y + 11, 0xFFFFFF);
        // The composition line appears only when Phase is non-blank. A missing Phase reads as
        // empty, so the line is skipped. It turns red whenever the conflict count is non-zero.
        CompoundTag preview = WorkshopToolState.compositionPreview(stack);
        String previewPhase = preview.getString("Phase");
        if (!previewPhase.isBlank()) {
            event.getGuiGraphics().drawCenteredString(minecraft.font,
                    Component.translatable("hud.goeticlegacy.structure_workshop.composition",
                            previewPhase, preview.getInt("Current"), preview.getInt("Total"), preview.getInt("Conflicts")),
                    event.getWindow().getGuiScaledWidth() / 2, y + 22,
                    preview.getInt("Conflicts") == 0 ? 0xD7A8FF : 0xFF6B6B);
        }
    }
}
