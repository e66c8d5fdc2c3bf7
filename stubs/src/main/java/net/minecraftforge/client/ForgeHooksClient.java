// Stand-in for Forge's net.minecraftforge.client.ForgeHooksClient (host type; only what the mod uses).
package net.minecraftforge.client;

import org.joml.Vector3f;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.model.IQuadTransformer;
import net.minecraftforge.common.MinecraftForge;

public class ForgeHooksClient {
    /**
     * The frame's drawing of the open screen: ScreenEvent.Render.Pre (cancelling it skips the screen),
     * the screen, then ScreenEvent.Render.Post.
     */
    public static void drawScreen(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.m_280168_().m_85836_();
        if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, guiGraphics, mouseX, mouseY, partialTick))) {
            screen.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        }
        guiGraphics.m_280168_().m_85849_();
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, guiGraphics, mouseX, mouseY, partialTick));
    }

    /** Applies the model's transform for the display context to the pose and returns the model to draw. */
    public static BakedModel handleCameraTransforms(PoseStack poseStack, BakedModel model, ItemDisplayContext cameraTransformType, boolean applyLeftHandTransform) {
        return model.applyTransform(cameraTransformType, poseStack, applyLeftHandTransform);
    }

    /** Writes the face normal, worked out from the quad's corners, into each vertex. */
    public static void fillNormal(int[] faceData, Direction facing) {
        Vector3f v0 = position(faceData, 0);
        Vector3f v1 = position(faceData, 1);
        Vector3f v2 = position(faceData, 2);
        Vector3f v3 = position(faceData, 3);
        Vector3f normal = new Vector3f(v2).sub(v0).cross(new Vector3f(v3).sub(v1));
        if (normal.lengthSquared() == 0) return;
        normal.normalize();
        int packed = ((int) (normal.x * 127.0F) & 0xFF)
                | (((int) (normal.y * 127.0F) & 0xFF) << 8)
                | (((int) (normal.z * 127.0F) & 0xFF) << 16);
        for (int i = 0; i < 4; i++) {
            faceData[i * IQuadTransformer.STRIDE + IQuadTransformer.NORMAL] = packed;
        }
    }

    /** Forge's own shaders; none are loaded here. */
    public static class ClientEvents {
        private static ShaderInstance entityTranslucentUnlitShader;

        /** The entity translucent unlit shader, or null while none is loaded. */
        public static ShaderInstance getEntityTranslucentUnlitShader() {
            return entityTranslucentUnlitShader;
        }
    }

    private static Vector3f position(int[] data, int vertex) {
        int offset = vertex * IQuadTransformer.STRIDE + IQuadTransformer.POSITION;
        return new Vector3f(Float.intBitsToFloat(data[offset]), Float.intBitsToFloat(data[offset + 1]), Float.intBitsToFloat(data[offset + 2]));
    }
}
