// Stand-in for net.minecraft.client.renderer.GameRenderer (host/library type; only what the mod uses).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import org.joml.Matrix4f;

/**
 * Frame setup: the main camera, the light texture, render distance and the projection, and the frame
 * drawn with them. The built-in shaders are whatever the host registered under each getter's name
 * (none by default).
 */
public class GameRenderer {
    private static final Map<String, ShaderInstance> SHADERS = new ConcurrentHashMap<>();

    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();
    private float renderDistance;
    private float darkenWorldAmount;
    private double fov = 70.0D;
    private int windowWidth = 1;
    private int windowHeight = 1;
    private ItemInHandRenderer itemInHandRenderer;

    public static void registerShader(String getterName, ShaderInstance shader) {
        SHADERS.put(getterName, shader);
    }

    public static ShaderInstance m_172664_() {
        return SHADERS.get("m_172664_");
    }

    public static ShaderInstance m_172679_() {
        return SHADERS.get("m_172679_");
    }

    public static ShaderInstance m_172700_() {
        return SHADERS.get("m_172700_");
    }

    public static ShaderInstance m_172808_() {
        return SHADERS.get("m_172808_");
    }

    public static ShaderInstance m_172811_() {
        return SHADERS.get("m_172811_");
    }

    public static ShaderInstance m_172814_() {
        return SHADERS.get("m_172814_");
    }

    public static ShaderInstance m_172817_() {
        return SHADERS.get("m_172817_");
    }

    public static ShaderInstance m_172820_() {
        return SHADERS.get("m_172820_");
    }

    public static ShaderInstance m_234223_() {
        return SHADERS.get("m_234223_");
    }

    public static ShaderInstance getPositionColorShader() {
        return SHADERS.get("getPositionColorShader");
    }

    public static ShaderInstance getPositionTexShader() {
        return SHADERS.get("getPositionTexShader");
    }

    public void setView(float renderDistance, double fov, int windowWidth, int windowHeight) {
        this.renderDistance = renderDistance;
        this.fov = fov;
        this.windowWidth = Math.max(1, windowWidth);
        this.windowHeight = Math.max(1, windowHeight);
    }

    public Camera m_109153_() {
        return mainCamera;
    }

    public Camera getMainCamera() {
        return m_109153_();
    }

    public LightTexture m_109154_() {
        return lightTexture;
    }

    public float m_109152_() {
        return renderDistance;
    }

    public float m_172790_() {
        return renderDistance * 4.0F;
    }

    public float m_109131_(float partialTick) {
        return darkenWorldAmount;
    }

    /** The field of view of the view, as Forge's ComputeFov leaves it. */
    private double getFov(Camera camera, float partialTicks, boolean useFovSetting) {
        ViewportEvent.ComputeFov event = new ViewportEvent.ComputeFov(this, camera, partialTicks, fov, useFovSetting);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getFOV();
    }

    /**
     * pick: what the crosshair is on, from the camera entity's eyes along its view at the partial tick. The
     * block the view meets within the player's block reach (a miss at the reach's end when none), unless a
     * pickable entity (not a spectator) is met before it within the player's entity reach: the nearest such,
     * which is then the crosshair's entity too.
     */
    public void m_109087_(float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        Entity camera = minecraft.m_91288_() == null ? minecraft.f_91074_ : minecraft.m_91288_();
        LocalPlayer player = minecraft.f_91074_;
        if (camera == null || player == null || minecraft.f_91073_ == null) {
            return;
        }
        Vec3 eye = camera.m_20299_(partialTick);
        Vec3 view = camera.m_20252_(partialTick);
        Vec3 blockEnd = eye.m_82549_(view.m_82490_(player.getBlockReach()));
        BlockHitResult block = minecraft.f_91073_.m_45547_(new ClipContext(eye, blockEnd, ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, camera));
        double reach = block.m_6662_() == HitResult.Type.BLOCK
                ? Math.min(player.getEntityReach(), eye.m_82554_(block.m_82450_())) : player.getEntityReach();
        Vec3 ray = view.m_82490_(reach);
        EntityHitResult entity = ProjectileUtil.m_37287_(camera, eye, eye.m_82549_(ray),
                camera.m_20191_().m_82369_(ray).m_82400_(1.0D), target -> !target.m_5833_() && target.m_6087_(), reach * reach);
        minecraft.f_91077_ = entity == null ? block : entity;
        minecraft.f_91076_ = entity == null ? null : entity.m_82443_();
    }

    /**
     * One frame: with a level, the level (renderLevel) and then the HUD (the Gui's render); then the open
     * screen through Forge's drawScreen at the mouse's place in GUI coordinates (the window's cursor scaled
     * to the GUI); all with one graphics, drawn at the end.
     */
    public void m_109093_(float partialTick, long nanoTime, boolean renderLevel) {
        Minecraft minecraft = Minecraft.m_91087_();
        GuiGraphics graphics = new GuiGraphics(minecraft, minecraft.m_91269_().m_110104_());
        if (renderLevel && minecraft.f_91073_ != null) {
            m_109089_(partialTick, nanoTime, new PoseStack());
            minecraft.f_91065_.m_280421_(graphics, partialTick);
        }
        if (minecraft.f_91080_ != null) {
            com.mojang.blaze3d.platform.Window window = minecraft.m_91268_();
            int mouseX = (int) (minecraft.f_91067_.m_91589_() * window.m_85445_() / window.m_85443_());
            int mouseY = (int) (minecraft.f_91067_.m_91594_() * window.m_85446_() / window.m_85444_());
            net.minecraftforge.client.ForgeHooksClient.drawScreen(minecraft.f_91080_, graphics, mouseX, mouseY,
                    minecraft.m_91297_());
        }
        graphics.m_280262_();
    }

    /**
     * The level's part of a frame: what the crosshair is on (pick), the projection of the field of view; the main camera set at the camera
     * entity (detached and turned as the options' camera type says), then Forge's ComputeCameraAngles,
     * whose yaw and pitch turn the camera and whose roll, with them, the pose; the level renderer's cull
     * frustum and level render; then, in first person, the hands in the light at the camera.
     */
    public void m_109089_(float partialTick, long nanoTime, PoseStack pose) {
        Minecraft minecraft = Minecraft.m_91087_();
        m_109087_(partialTick);
        double fov = getFov(mainCamera, partialTick, true);
        Matrix4f projection = m_253088_(fov);
        m_252879_(projection);
        mainCamera.m_90575_(minecraft.f_91073_, minecraft.m_91288_() == null ? minecraft.f_91074_ : minecraft.m_91288_(),
                !minecraft.f_91066_.m_92176_().m_90612_(), minecraft.f_91066_.m_92176_().m_90613_(), partialTick);
        ViewportEvent.ComputeCameraAngles angles = new ViewportEvent.ComputeCameraAngles(this, mainCamera, partialTick,
                mainCamera.m_90590_(), mainCamera.m_90589_(), 0.0F);
        MinecraftForge.EVENT_BUS.post(angles);
        mainCamera.m_90572_(angles.getYaw(), angles.getPitch());
        pose.m_252781_(Axis.f_252403_.m_252977_(angles.getRoll()));
        pose.m_252781_(Axis.f_252529_.m_252977_(mainCamera.m_90589_()));
        pose.m_252781_(Axis.f_252436_.m_252977_(mainCamera.m_90590_() + 180.0F));
        minecraft.f_91060_.m_253210_(pose, mainCamera.m_90583_(), projection);
        minecraft.f_91060_.m_109599_(pose, partialTick, nanoTime, false, mainCamera, this, lightTexture, projection);
        if (minecraft.f_91066_.m_92176_().m_90612_() && minecraft.f_91074_ != null) {
            if (itemInHandRenderer == null) {
                itemInHandRenderer = new ItemInHandRenderer(minecraft, minecraft.m_91291_());
            }
            itemInHandRenderer.m_109314_(partialTick, new PoseStack(), minecraft.m_91269_().m_110104_(), minecraft.f_91074_,
                    LevelRenderer.m_109541_(minecraft.f_91073_, mainCamera.m_90588_()));
        }
    }

    public Matrix4f m_253088_(double fov) {
        return new Matrix4f().perspective((float) Math.toRadians(fov), (float) windowWidth / windowHeight, 0.05F,
                m_172790_());
    }

    public void m_252879_(Matrix4f projection) {
        com.mojang.blaze3d.systems.RenderSystem.setProjectionMatrix(projection,
                com.mojang.blaze3d.vertex.VertexSorting.f_276633_);
    }
}
