/*
 * Draws the golden library screen each frame in layers: the panel background, then the shelf and
 * open book inside a clip rectangle from the scene layout, then a second glow pass of the same two
 * through GoldenBookBloom, then the panel top and the player inventory. GoldenBookSceneLayout
 * supplies the scene transforms. GoldenBookPose turns the screen's age in ticks into reveal, raise
 * and open amounts. GoldenBookInput is started fresh each frame and fed the shelf, book-slot and
 * inventory-slot areas as they are drawn, so later hit tests match what is on screen.
 */
package com.renvivel.goeticlegacy.client.goldenbook;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.common.goldenbook.GoldenBookCollection;
import com.renvivel.goeticlegacy.common.goldenbook.GoldenBookMenu;
import com.renvivel.goeticlegacy.common.goldenbook.GoldenBookShelfSlot;
import com.renvivel.goeticlegacy.common.goldenbook.GoldenHouseLayout;
import com.renvivel.goeticlegacy.registries.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class GoldenBookSceneRenderer {
    /**
     * Shared stack passed to the shelf and open-book model draws; it is built when the class
     * loads, so the registered item must exist by then.
     */
    private static final ItemStack BOOK_PREVIEW = new ItemStack(ModItems.GOLDEN_LIBRARY.get());
    private static final float SHELF_EXPORT_SCALE = 0.95f;
    /**
     * Books are squeezed to 13/16 of a block in depth and centred at z 0.484375 inside the shelf's
     * unit cell.
     */
    private static final float SHELF_BOOK_DEPTH_SCALE = 13.0f / 16.0f;
    private static final float SHELF_BOOK_DEPTH_CENTER = 0.484375f;
    private static final ResourceLocation PANEL_BACKGROUND = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/gui/golden_library_gui_background.png");
    private static final ResourceLocation PANEL_TOP = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/gui/golden_library_gui_top.png");

    private GoldenBookSceneRenderer() {
    }

    /**
     * age is ticks since first open, and age / 20 gives seconds for the book. The glow pass
     * repeats both draws with glow set, which skips stacks and input capture.
     */
    static void render(GuiGraphics graphics, GoldenBookScreen screen, int mouseX, int mouseY, float partial) {
        GoldenBookMenu menu = screen.m_6262_();
        GoldenBookSceneLayout layout = screen.sceneLayout();
        float age = (float) screen.visualAgeTicks(partial);
        GoldenBookPose.Sample pose = GoldenBookPose.sample(age);
        GoldenBookInput.beginFrame();
        drawPanelLayer(graphics, layout, PANEL_BACKGROUND);

        // Bounds are rounded inward, ceil on left and top and floor on right and bottom, so the
        // clip never passes the layout window by a partial pixel; the finally block releases it
        // even if drawing throws.
        graphics.m_280588_(
                (int) Math.ceil(layout.clipLeft),
                (int) Math.ceil(layout.clipTop),
                (int) Math.floor(layout.clipRight),
                (int) Math.floor(layout.clipBottom));
        try {
            drawShelf(graphics, menu, layout, screen.shelfSeconds(), screen.shelfYaw(), GoldenBookPose.reveal(age), false);
            drawBook(graphics, layout, age / 20.0d, screen.f_96544_, pose.raise(), pose.open(), false);
            graphics.m_280262_();
            GoldenBookBloom.render(graphics, () -> {
                drawShelf(graphics, menu, layout, screen.shelfSeconds(), screen.shelfYaw(), GoldenBookPose.reveal(age), true);
                drawBook(graphics, layout, age / 20.0d, screen.f_96544_, pose.raise(), pose.open(), true);
            });
        } finally {
            graphics.m_280618_();
        }

        // Drawn after the clip is released, so the panel top frames the scene and the inventory
        // goes over it.
        drawPanelLayer(graphics, layout, PANEL_TOP);
        drawInventory(graphics, screen, menu, layout, mouseX, mouseY);
        graphics.m_280262_();
    }

    /**
     * Precondition: the matrix has a uniform, nonzero scale. Its 3x3 part, divided by its x scale,
     * is multiplied into the pose's second matrix, which therefore gains the rotation without the
     * scale.
     */
    private static void applyMatrix(PoseStack pose, Matrix4f matrix) {
        pose.m_252931_(matrix);
        float uniformScale = matrix.getScale(new Vector3f()).x;
        pose.m_85850_().m_252943_().mul(new Matrix3f(matrix).scale(1.0f / uniformScale));
    }

    /**
     * Skipped until reveal passes 0.001. Input is captured only on a non-glow frame with reveal at
     * least 0.99 and a positive m22, meaning the transformed z axis still points toward +z.
     */
    private static void drawShelf(GuiGraphics graphics, GoldenBookMenu menu, GoldenBookSceneLayout layout, double seconds,
            float shelfYaw, float reveal, boolean glow) {
        if (reveal <= 0.001f) {
            return;
        }
        graphics.m_280262_();
        PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        Matrix4f shelfMatrix = layout.shelfAtYaw(seconds, reveal, shelfYaw);
        applyMatrix(pose, shelfMatrix);
        boolean interactiveFrame = !glow && reveal >= 0.99f && shelfMatrix.m22() > 0.0f;
        if (interactiveFrame) {
            GoldenBookInput.captureShelfFrame(pose.m_85850_().m_252922_());
        }
        MultiBufferSource.BufferSource bufferSource = graphics.m_280091_();
        // bloom is 0 outside the sweep window, so the glow alpha rests at 0.34 and peaks at 0.52.
        float bloom = sweep(seconds);
        pose.m_85836_();
        // The rescale is done about the cell centre, so the model grows in place by 1 / 0.95,
        // about 1.053.
        pose.m_85837_(0.5d, 0.5d, 0.5d);
        // Undo the scale the shelf model was exported with
        float shelfScale = 1.0f / SHELF_EXPORT_SCALE;
        pose.m_85841_(shelfScale, shelfScale, shelfScale);
        pose.m_85837_(-0.5d, -0.5d, -0.5d);
        if (glow) {
            GoldenBookItemRenderer.drawGlow("item/golden_bookshelf_formal", BOOK_PREVIEW, pose, bufferSource,
                    15728880, OverlayTexture.f_118083_, 1.0f, 0.68f, 0.18f, 0.34f + 0.18f * bloom);
        } else {
            GoldenBookItemRenderer.draw("item/golden_bookshelf_formal", BOOK_PREVIEW, pose, bufferSource,
                    15728880, OverlayTexture.f_118083_);
        }
        pose.m_85849_();

        for (GoldenBookShelfSlot slot : GoldenHouseLayout.SLOTS) {
            Vec3 source = slot.position();
            pose.m_85836_();
            // Shifted 1/16 right of the slot position. After the depth scale and the -0.5 step,
            // the unit model's z range 0..1 maps to 0.078125..0.890625, centred on 0.484375.
            pose.m_85837_(source.f_82479_ + 0.0625d, source.f_82480_, SHELF_BOOK_DEPTH_CENTER);
            pose.m_85841_(1.0f, 1.0f, SHELF_BOOK_DEPTH_SCALE);
            pose.m_252880_(0.0f, 0.0f, -0.5f);
            if (interactiveFrame) {
                // Captured before any item-specific offset, so a slot has the same hit area
                // whether or not it holds a stack.
                GoldenBookInput.captureBook(slot.index(), pose.m_85850_().m_252922_(), layout);
            }
            ItemStack stack = menu.m_38853_(slot.index()).m_7993_();
            // Empty slots and the glow pass draw nothing here, but their hit areas were still
            // captured above.
            if (!stack.m_41619_() && !glow) {
                if (hasShelfModel(stack, slot.index())) {
                    // Moves to the centre of the slot cell before the stack is drawn with its own
                    // model.
                    pose.m_252880_(0.5f, 0.5f, 0.5f);
                    Minecraft.m_91087_().m_91291_().m_269128_(stack, ItemDisplayContext.NONE,
                            15728880, OverlayTexture.f_118083_, pose, bufferSource,
                            Minecraft.m_91087_().f_91073_, slot.index());
                } else {
                    // Books without their own shelf model alternate between two generic models by
                    // slot index parity, 0 or 1.
                    GoldenBookItemRenderer.draw("item/golden_bookshelf_book_" + (slot.index() % 2), stack, pose,
                            bufferSource, 15728880, OverlayTexture.f_118083_);
                }
            }
            pose.m_85849_();
        }
        pose.m_85849_();
        graphics.m_280262_();
    }

    /**
     * GoldenBookCollection must accept the item id and the string under the patchouli:book key,
     * which is empty when the m_41782_ check fails. The model resolved with seed as its seed and
     * then transformed for NONE must differ from the model manager's m_119409_ model and report
     * m_7539_ true.
     */
    private static boolean hasShelfModel(ItemStack stack, int seed) {
        ResourceLocation identity = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        String patchouli = stack.m_41782_() ? stack.m_41783_().m_128461_("patchouli:book") : "";
        if (!GoldenBookCollection.supportsCustomShelfModel(identity, patchouli)) {
            return false;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        BakedModel model = minecraft.m_91291_().m_174264_(stack, minecraft.f_91073_, minecraft.f_91074_, seed)
                .applyTransform(ItemDisplayContext.NONE, new PoseStack(), false);
        return model != minecraft.m_91304_().m_119409_() && model.m_7539_();
    }

    /**
     * Skipped until open passes 0.001. The layout places the book from seconds, raise and screen
     * height, and open is passed on to the model draw; the glow alpha rests at 0.46 and peaks at
     * 0.64.
     */
    private static void drawBook(GuiGraphics graphics, GoldenBookSceneLayout layout, double seconds, int screenHeight,
            float raise, float open, boolean glow) {
        if (open <= 0.001f) {
            return;
        }
        graphics.m_280262_();
        PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        applyMatrix(pose, layout.book(seconds, raise, screenHeight));
        if (glow) {
            GoldenBookItemRenderer.drawOpenGlow(BOOK_PREVIEW, open, pose, graphics.m_280091_(),
                    15728880, OverlayTexture.f_118083_, 1.0f, 0.72f, 0.22f,
                    0.46f + 0.18f * sweep(seconds));
        } else {
            GoldenBookItemRenderer.drawOpen(BOOK_PREVIEW, open, pose, graphics.m_280091_(),
                    15728880, OverlayTexture.f_118083_);
        }
        pose.m_85849_();
        graphics.m_280262_();
    }

    /**
     * Draws the 176x227 region of a 256x256 texture at the panel origin and scale with depth test
     * off and blending on. The finally block turns depth test back on, turns blending off and pops
     * the pose, even if the draw throws.
     */
    private static void drawPanelLayer(GuiGraphics graphics, GoldenBookSceneLayout layout, ResourceLocation texture) {
        graphics.m_280168_().m_85836_();
        RenderSystem.disableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        try {
            graphics.m_280168_().m_252880_(layout.panelX, layout.panelY, 0.0f);
            graphics.m_280168_().m_85841_(layout.panelScale, layout.panelScale, 1.0f);
            graphics.m_280163_(texture, 0, 0, 0.0f, 0.0f, 176, 227, 256, 256);
            graphics.m_280262_();
        } finally {
            RenderSystem.disableBlend();
            RenderSystem.enableDepthTest();
            graphics.m_280168_().m_85849_();
        }
    }

    /**
     * Layout is in panel units. Entries 0-26 fill three rows at y 145, 163 and 181 and map to
     * protocol slots 9-35; entries 27-35 form the row at y 203 and map to protocol slots 0-8.
     * Example: entry 30 gives column 3, x 62, y 203, protocol slot 3.
     */
    private static void drawInventory(GuiGraphics graphics, GoldenBookScreen screen, GoldenBookMenu menu,
            GoldenBookSceneLayout layout, int mouseX, int mouseY) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(layout.panelX, layout.panelY, 0.0f);
        graphics.m_280168_().m_85841_(layout.panelScale, layout.panelScale, 1.0f);
        Minecraft minecraft = Minecraft.m_91087_();

        for (int entry = 0; entry < 36; entry++) {
            int row = entry < 27 ? entry / 9 : 3;
            int column = entry < 27 ? entry % 9 : entry - 27;
            int x = 8 + column * 18;
            int y = row == 3 ? 203 : 145 + row * 18;
            int protocolSlot = entry < 27 ? entry + 9 : entry - 27;
            // The slot's top-left corner goes to screen space, and the hit box is 16 panel units
            // times panelScale; coordinates are truncated to int.
            Vector3f target = graphics.m_280168_().m_85850_().m_252922_().transformPosition(new Vector3f(x, y, 0.0f));
            GoldenBookInput.capture(true, protocolSlot, (int) target.x, (int) target.y,
                    (int) (target.x + 16.0f * layout.panelScale),
                    (int) (target.y + 16.0f * layout.panelScale));
            ItemStack stack = menu.m_38853_(GoldenBookMenu.inventoryMenuIndex(protocolSlot)).m_7993_();
            if (!stack.m_41619_()) {
                graphics.m_280480_(stack, x, y);
                graphics.m_280370_(minecraft.f_91062_, stack, x, y);
            }
        }

        int hoveredMenuSlot = GoldenBookInput.hit(mouseX, mouseY, screen.f_96543_, screen.f_96544_);
        // Menu slots after the first 12 belong to the player inventory
        int hoveredInventorySlot = hoveredMenuSlot - 12;
        // Uses the same row and column formula as the loop above, so the two must change together.
        // Example: menu slot 42 gives inventory slot 30, so x 62, y 203.
        if (hoveredInventorySlot >= 0 && hoveredInventorySlot < 36
                && menu.m_38853_(hoveredMenuSlot).m_6659_()) {
            int row = hoveredInventorySlot < 27 ? hoveredInventorySlot / 9 : 3;
            int column = hoveredInventorySlot < 27 ? hoveredInventorySlot % 9 : hoveredInventorySlot - 27;
            int x = 8 + column * 18;
            int y = row == 3 ? 203 : 145 + row * 18;
            AbstractContainerScreen.renderSlotHighlight(graphics, x, y, 0, screen.getSlotColor(hoveredMenuSlot));
        }
        graphics.m_280168_().m_85849_();
    }

    /**
     * Repeats every 9 seconds and is 0 except between 1 and 2.5 s into a cycle, where a squared
     * triangle peaks at 1 at 1.75 s. Example: 1.375 s gives progress 0.25, pulse 0.5, result 0.25.
     * Negative seconds give 0.
     */
    private static float sweep(double seconds) {
        double cycle = seconds % 9.0d;
        double progress = (cycle - 1.0d) / 1.5d;
        if (progress <= 0.0d || progress >= 1.0d) {
            return 0.0f;
        }
        double pulse = 1.0d - Math.min(1.0d, Math.abs(progress - 0.5d) * 2.0d);
        return (float) (pulse * pulse);
    }
}
