/*
 * Draws the golden book screen each frame as layers: a background panel, a clipped 3D area holding
 * the shelf and the opening book, a bloom pass over that area, a top panel, and the player
 * inventory. render is the only entry point; it resets GoldenBookInput at the start of the frame,
 * and the shelf and inventory steps then record hit regions for that frame. drawShelf and drawBook
 * each run twice, once plainly and once inside GoldenBookBloom with the glow flag set. Only the
 * plain shelf pass records book hit regions or draws stored items.
 */
package com.renvivel.goeticlegacy.client.goldenbook;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.common.goldenbook.GoldenBookMenu;
import com.renvivel.goeticlegacy.common.goldenbook.GoldenBookShelfSlot;
import com.renvivel.goeticlegacy.common.goldenbook.GoldenHouseLayout;
import com.renvivel.goeticlegacy.registries.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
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

public final class GoldenBookSceneRenderer
{
    private static final ItemStack BOOK_PREVIEW = new ItemStack(ModItems.GOLDEN_LIBRARY.get());
    private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/gui/golden_libary_background.png");
    private static final ResourceLocation TOP = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/gui/golden_libary_top.png");

    private GoldenBookSceneRenderer()
    {
    }

    static void render(GuiGraphics graphics, GoldenBookScreen screen, float partialTick)
    {
        GoldenBookMenu menu = screen.m_6262_();
        GoldenBookSceneLayout layout = screen.sceneLayout();
        // Age is in ticks, at 20 per second, so age / 20.0 gives the seconds that drawBook
        // expects.
        final float age = (float)screen.visualAgeTicks(partialTick);
        GoldenBookPose.Sample pose = GoldenBookPose.sample(age);

        // Reset the captured hit regions for this frame.
        GoldenBookInput.beginFrame();
        drawPanel(graphics, layout, BACKGROUND);

        graphics.m_280262_();

        // Keep the 3D wall/page content inside the background's open cavity.
        // The background texture and inventory layer deliberately draw outside this clip.
        graphics.m_280588_(
                (int)Math.ceil(layout.clipLeft), (int)Math.ceil(layout.clipTop),
                (int)Math.floor(layout.clipRight), (int)Math.floor(layout.clipBottom));

        try
        {
            // The plain pass runs first. The same two draws are repeated below inside the bloom
            // callback with the glow flag set.
            drawShelf(graphics, menu, layout, screen.shelfSeconds(), screen.f_96544_, GoldenBookPose.reveal(age), false);
            drawBook(graphics, layout, age / 20.0, screen.f_96544_, pose.raise(), pose.open(), false);
            graphics.m_280262_();

            GoldenBookBloom.render(graphics, () -> {
                drawShelf(graphics, menu, layout, screen.shelfSeconds(), screen.f_96544_, GoldenBookPose.reveal(age), true);
                drawBook(graphics, layout, age / 20.0, screen.f_96544_, pose.raise(), pose.open(), true);
            });
        }
        finally
        {
            // This runs even when a shelf or book draw throws, so the clip opened above never
            // outlives this block.
            graphics.m_280618_();
        }

        // The top panel and inventory come after the clip ends, so they draw over the 3D content
        // and can extend past the cavity.
        drawPanel(graphics, layout, TOP);
        drawInventory(graphics, menu, layout);
        graphics.m_280262_();
    }

    /**
     * Multiplies the pose by the matrix, then corrects the normal matrix by the matrix's x scale
     * so normals keep unit length. For example, a matrix with scale 16 has its 3x3 part multiplied
     * by 1/16 before it is applied to normals. Only the x component is read, so a uniform scale is
     * assumed.
     */
    private static void applyMatrix(PoseStack pose, Matrix4f matrix)
    {
        pose.m_252931_(matrix);
        float scale = matrix.getScale(new Vector3f()).x;
        pose.m_85850_().m_252943_().mul(new Matrix3f(matrix).scale(1.0F / scale));
    }

    private static void drawShelf(GuiGraphics graphics, GoldenBookMenu menu, GoldenBookSceneLayout layout, double seconds, int height, float reveal, boolean chamber)
    {
        // A reveal near zero means the shelf is not visible yet, so nothing is drawn and no hit
        // regions are recorded.
        if (reveal <= 0.001F)
        {
            return;
        }

        // Flush pending GUI draws before entering world units.
        graphics.m_280262_();

        PoseStack world = graphics.m_280168_();
        world.m_85836_();
        applyMatrix(world, layout.shelf(seconds, reveal, height));
        MultiBufferSource.BufferSource buffer = graphics.m_280091_();

        // The breath value is 0 for most of each 9-second cycle, so the glow's last argument stays
        // at 0.34 and peaks at 0.52.
        float breath = sweep(seconds);

        // The glow pass draws a tinted overlay of the shelf; the normal pass draws it plainly.
        if (chamber)
        {
            GoldenBookItemRenderer.drawGlow(
                "item/golden_bookshelf_formal",
                BOOK_PREVIEW,
                world,
                buffer,
                15728880,
                OverlayTexture.f_118083_,
                1.0F,
                0.68F,
                0.18F,
                0.34F + 0.18F * breath);
        }
        else
        {
            GoldenBookItemRenderer.draw(
                "item/golden_bookshelf_formal",
                BOOK_PREVIEW,
                world,
                buffer,
                15728880,
                OverlayTexture.f_118083_);
        }

        for (GoldenBookShelfSlot slot : GoldenHouseLayout.SLOTS)
        {
            Vec3 pos = slot.position();
            world.m_85836_();
            // Each slot is shifted by a fixed offset from its layout position, and all slots share
            // the depth 0.75 - 0.5625 = 0.1875.
            world.m_85837_(pos.f_82479_ + 0.0625, pos.f_82480_ - 0.125, 0.75 - 0.5625);
            // Hit regions are recorded only in the plain pass, so each book is captured once per
            // frame. They are recorded only once reveal reaches 0.99, so they match the book's
            // final position rather than a position during the animation.
            if (!chamber && reveal >= 0.99F)
            {
                GoldenBookInput.captureBook(slot.index(), world.m_85850_().m_252922_(), layout);
            }

            ItemStack stack = menu.m_38853_(slot.index()).m_7993_();
            // Stored items are drawn only in the plain pass, so the glow pass does not draw them a
            // second time.
            if (!stack.m_41619_() && !chamber)
            {
                if (hasShelfModel(stack, slot.index()))
                {
                    world.m_252880_(0.5F, 0.5F, 0.5F);
                    Minecraft.m_91087_().m_91291_().m_269128_(stack, ItemDisplayContext.NONE, 15728880, OverlayTexture.f_118083_, world, buffer, Minecraft.m_91087_().f_91073_, slot.index());
                }
                else
                {
                    // Items without their own shelf model fall back to a generic book chosen by
                    // slot parity: even slots use _book_0 and odd slots use _book_1.
                    GoldenBookItemRenderer.draw(
                        "item/golden_bookshelf_book_" + (slot.index() % 2),
                        stack,
                        world,
                        buffer,
                        15728880,
                        OverlayTexture.f_118083_);
                }
            }
            world.m_85849_();
        }

        world.m_85849_();
        graphics.m_280262_();
    }

    /**
     * Returns false at once for items outside the three listed namespaces, and also when the
     * registry has no key for the item. For the rest, it resolves the item's model, applies the
     * NONE display transform, and accepts the result only if it differs from the model manager's
     * m_119409_ model and m_7539_ reports true.
     */
    private static boolean hasShelfModel(ItemStack stack, int slot)
    {
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        String namespace = itemId == null ? "" : itemId.m_135827_();
        if (!namespace.equals("goeticlegacy") && !namespace.equals("enigmaticlegacy") && !namespace.equals("enigmaticaddons"))
        {
            return false;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        BakedModel model = minecraft.m_91291_().m_174264_(stack, minecraft.f_91073_, minecraft.f_91074_, slot)
            .applyTransform(ItemDisplayContext.NONE, new PoseStack(), false);
        return model != minecraft.m_91304_().m_119409_() && model.m_7539_();
    }

    private static void drawBook(GuiGraphics graphics, GoldenBookSceneLayout layout, double seconds, int height, float raise, float open, boolean bloom)
    {
        // An open value near zero means the book has not started opening, so both passes skip it.
        if (open <= 0.001F)
        {
            return;
        }

        // Flush pending GUI draws before entering world units.
        graphics.m_280262_();

        PoseStack world = graphics.m_280168_();
        world.m_85836_();
        applyMatrix(world, layout.book(seconds, raise, height));
        if (bloom)
        {
            GoldenBookItemRenderer.drawOpenGlow(
                BOOK_PREVIEW,
                open,
                world,
                graphics.m_280091_(),
                15728880,
                OverlayTexture.f_118083_,
                1.0F,
                0.72F,
                0.22F,
                0.46F + 0.18F * sweep(seconds));
        }
        else
        {
            GoldenBookItemRenderer.drawOpen(
                BOOK_PREVIEW,
                open,
                world,
                graphics.m_280091_(),
                15728880,
                OverlayTexture.f_118083_);
        }

        world.m_85849_();
        graphics.m_280262_();
    }

    private static void drawPanel(GuiGraphics graphics, GoldenBookSceneLayout layout, ResourceLocation texture)
    {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(layout.panelX, layout.panelY, 0.0F);
        graphics.m_280168_().m_85841_(layout.panelScale, layout.panelScale, 1.0F);
        // Copies the 176x227 region at the top-left of a 256x256 texture, placed at the panel
        // origin and scaled by panelScale.
        graphics.m_280163_(texture, 0, 0, 0.0F, 0.0F, 176, 227, 256, 256);
        graphics.m_280168_().m_85849_();

        graphics.m_280262_();
    }

    private static void drawInventory(GuiGraphics graphics, GoldenBookMenu menu, GoldenBookSceneLayout layout)
    {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(layout.panelX, layout.panelY, 0.0F);
        graphics.m_280168_().m_85841_(layout.panelScale, layout.panelScale, 1.0F);

        Minecraft minecraft = Minecraft.m_91087_();
        // Indices 0 to 26 fill three rows of nine starting at y 145 and map to inventory slots 9
        // to 35. Indices 27 to 35 form the hotbar row at y 203 and map to slots 0 to 8. For
        // example, i = 10 gives row 1, column 1, position (26, 163) and slot 19, while i = 30
        // gives position (62, 203) and slot 3.
        for (int i = 0; i < 36; ++i)
        {
            final int row = i < 27 ? i / 9 : 3;
            final int col = i < 27 ? i % 9 : i - 27;
            final int x = 8 + col * 18;
            final int y = row == 3 ? 203 : 145 + row * 18;
            final int slot = i < 27 ? i + 9 : i - 27;
            // Panel coordinates are transformed to screen space so the hit box, 16 * panelScale on
            // each side, matches where the scaled icon appears.
            Vector3f position = graphics.m_280168_().m_85850_().m_252922_().transformPosition(new Vector3f(x, y, 0.0F));
            GoldenBookInput.capture(true, slot, (int)position.x, (int)position.y, (int)(position.x + 16.0F * layout.panelScale), (int)(position.y + 16.0F * layout.panelScale));
            ItemStack stack = menu.m_38853_(GoldenBookMenu.inventoryMenuIndex(slot)).m_7993_();
            if (!stack.m_41619_())
            {
                graphics.m_280480_(stack, x, y);
                graphics.m_280370_(minecraft.f_91062_, stack, x, y);
            }
        }
        graphics.m_280168_().m_85849_();
    }

    /**
     * Returns a pulse that is nonzero only while seconds % 9 lies between 1 and 2.5. It rises to 1
     * at 1.75 and falls back to 0. For example, at 1.375 the position is 0.25, the shoulder is 1 -
     * 0.5 = 0.5, and the result is 0.25.
     */
    private static float sweep(double seconds)
    {
        double value = seconds % 9.0;
        double position = (value - 1.0) / 1.5;
        if (position <= 0.0 || position >= 1.0) return 0.0F;
        double shoulder = 1.0 - Math.min(1.0, Math.abs(position - 0.5) * 2.0);
        return (float)(shoulder * shoulder);
    }
}
