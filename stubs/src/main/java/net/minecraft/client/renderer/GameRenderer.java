// Stand-in for net.minecraft.client.renderer.GameRenderer (host/library type; only what the mod uses).
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.Camera;
import org.joml.Matrix4f;

/**
 * Frame setup: the main camera, the light texture, render distance and the projection. The
 * built-in shaders are whatever the host registered under each getter's name (none by default).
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

    private double getFov(Camera camera, float partialTicks, boolean useFovSetting) {
        return fov;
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
