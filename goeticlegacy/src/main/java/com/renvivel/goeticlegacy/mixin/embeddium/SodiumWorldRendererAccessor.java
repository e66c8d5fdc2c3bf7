/*
 * Mixin accessor interface over Embeddium's SodiumWorldRenderer. It exposes the current viewport,
 * the RenderSectionManager, the last camera position and rotation, and the last fog distance.
 * Every field has both a getter and a setter except renderSectionManager, which is read-only.
 * @Pseudo and remap = false let it target the class by name with literal field names.
 */
package com.renvivel.goeticlegacy.mixin.embeddium;

import me.jellysquid.mods.sodium.client.render.chunk.RenderSectionManager;
import me.jellysquid.mods.sodium.client.render.viewport.Viewport;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

@Pseudo
@Mixin(targets = "me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer", remap = false)
public interface SodiumWorldRendererAccessor {
    @Accessor("currentViewport")
    Viewport goeticlegacy$getCurrentViewport();

    @Accessor("currentViewport")
    void goeticlegacy$setCurrentViewport(Viewport currentViewport);

    @Accessor("renderSectionManager")
    RenderSectionManager goeticlegacy$getRenderSectionManager();

    /**
     * The last camera position and rotation are five separate double fields, so setting one leaves
     * the others as they were.
     */
    @Accessor("lastCameraX")
    double goeticlegacy$getLastCameraX();

    @Accessor("lastCameraX")
    void goeticlegacy$setLastCameraX(double lastCameraX);

    @Accessor("lastCameraY")
    double goeticlegacy$getLastCameraY();

    @Accessor("lastCameraY")
    void goeticlegacy$setLastCameraY(double lastCameraY);

    @Accessor("lastCameraZ")
    double goeticlegacy$getLastCameraZ();

    @Accessor("lastCameraZ")
    void goeticlegacy$setLastCameraZ(double lastCameraZ);

    @Accessor("lastCameraPitch")
    double goeticlegacy$getLastCameraPitch();

    @Accessor("lastCameraPitch")
    void goeticlegacy$setLastCameraPitch(double lastCameraPitch);

    @Accessor("lastCameraYaw")
    double goeticlegacy$getLastCameraYaw();

    @Accessor("lastCameraYaw")
    void goeticlegacy$setLastCameraYaw(double lastCameraYaw);

    @Accessor("lastFogDistance")
    float goeticlegacy$getLastFogDistance();

    @Accessor("lastFogDistance")
    void goeticlegacy$setLastFogDistance(float lastFogDistance);
}
