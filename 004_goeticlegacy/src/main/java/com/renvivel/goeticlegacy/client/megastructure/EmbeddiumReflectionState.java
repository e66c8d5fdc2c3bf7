/*
 * Captures a set of Embeddium world-renderer and section-manager fields so they can be written
 * back after a reflection pass has redrawn the world. The capture method reads every value once
 * through the two mixin accessor interfaces. The restore method writes each value back through
 * those same two accessor instances. Callers take a snapshot before the extra render and restore
 * it afterwards, so the main frame again sees its own viewport, camera, fog and section lists.
 */
package com.renvivel.goeticlegacy.client.megastructure;

import com.renvivel.goeticlegacy.mixin.embeddium.RenderSectionManagerAccessor;
import com.renvivel.goeticlegacy.mixin.embeddium.SodiumWorldRendererAccessor;

import java.util.ArrayDeque;
import java.util.Map;

import me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer;
import me.jellysquid.mods.sodium.client.render.chunk.ChunkUpdateType;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSectionManager;
import me.jellysquid.mods.sodium.client.render.chunk.lists.SortedRenderLists;
import me.jellysquid.mods.sodium.client.render.viewport.Viewport;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Snapshot of Embeddium renderer state that can be restored after drawing a reflection. */
public final class EmbeddiumReflectionState {
   /**
    * Kept so that restore writes into the same renderer and section manager the values were read
    * from.
    */
   private final SodiumWorldRendererAccessor rendererAccessor;
   private final RenderSectionManagerAccessor sectionAccessor;
   private final Viewport viewport;
   /**
    * Only the reference returned at capture is kept, and restore puts that same object back.
    */
   private final SortedRenderLists renderLists;
   private final Map<ChunkUpdateType, ArrayDeque<RenderSection>> rebuildLists;
   /**
    * These are the renderer's last recorded camera position and angles, returned to the main
    * view's values on restore.
    */
   private final double cameraX;
   private final double cameraY;
   private final double cameraZ;
   private final double cameraPitch;
   private final double cameraYaw;
   private final float fogDistance;
   /**
    * The frame counter and update flag of the section manager, so its pending-update state after
    * restore matches the state before the reflection pass.
    */
   private final int lastUpdatedFrame;
   private final boolean needsUpdate;
   private final BlockPos lastCameraPosition;
   private final Vec3 cameraPosition;

   /**
    * Returns null when no Sodium world renderer exists or it has no section manager, so callers
    * must check for null before calling restore.
    */
   static EmbeddiumReflectionState capture() {
      SodiumWorldRenderer renderer = SodiumWorldRenderer.instanceNullable();
      if (renderer == null) {
         return null;
      }

      // The cast depends on the mixin accessor interface being applied to SodiumWorldRenderer, and
      // the manager cast below depends on the same.
      SodiumWorldRendererAccessor rendererAccessor = (SodiumWorldRendererAccessor) renderer;
      RenderSectionManager manager = rendererAccessor.goeticlegacy$getRenderSectionManager();
      if (manager == null) {
         return null;
      }

      return new EmbeddiumReflectionState(
            renderer,
            rendererAccessor,
            (RenderSectionManagerAccessor) manager);
   }

   @SuppressWarnings("unchecked")
   private EmbeddiumReflectionState(
         SodiumWorldRenderer renderer,
         SodiumWorldRendererAccessor rendererAccessor,
         RenderSectionManagerAccessor sectionAccessor) {
      this.rendererAccessor = rendererAccessor;
      this.sectionAccessor = sectionAccessor;
      // Every value is read here at construction, so the snapshot reflects the renderer exactly at
      // the moment capture runs.
      this.viewport = rendererAccessor.goeticlegacy$getCurrentViewport();
      this.renderLists = sectionAccessor.goeticlegacy$getRenderLists();
      this.rebuildLists = sectionAccessor.goeticlegacy$getRebuildLists();
      this.cameraX = rendererAccessor.goeticlegacy$getLastCameraX();
      this.cameraY = rendererAccessor.goeticlegacy$getLastCameraY();
      this.cameraZ = rendererAccessor.goeticlegacy$getLastCameraZ();
      this.cameraPitch = rendererAccessor.goeticlegacy$getLastCameraPitch();
      this.cameraYaw = rendererAccessor.goeticlegacy$getLastCameraYaw();
      this.fogDistance = rendererAccessor.goeticlegacy$getLastFogDistance();
      this.lastUpdatedFrame = sectionAccessor.goeticlegacy$getLastUpdatedFrame();
      this.needsUpdate = sectionAccessor.goeticlegacy$getNeedsUpdate();
      this.lastCameraPosition = sectionAccessor.goeticlegacy$getLastCameraPosition();
      this.cameraPosition = sectionAccessor.goeticlegacy$getCameraPosition();
   }

   /**
    * Overwrites whatever the reflection draw left in these fields, so it must run only after that
    * draw has finished.
    */
   void restore() {
      rendererAccessor.goeticlegacy$setCurrentViewport(viewport);
      rendererAccessor.goeticlegacy$setLastCameraX(cameraX);
      rendererAccessor.goeticlegacy$setLastCameraY(cameraY);
      rendererAccessor.goeticlegacy$setLastCameraZ(cameraZ);
      rendererAccessor.goeticlegacy$setLastCameraPitch(cameraPitch);
      rendererAccessor.goeticlegacy$setLastCameraYaw(cameraYaw);
      rendererAccessor.goeticlegacy$setLastFogDistance(fogDistance);
      sectionAccessor.goeticlegacy$setRenderLists(renderLists);
      sectionAccessor.goeticlegacy$setRebuildLists(rebuildLists);
      sectionAccessor.goeticlegacy$setLastUpdatedFrame(lastUpdatedFrame);
      sectionAccessor.goeticlegacy$setNeedsUpdate(needsUpdate);
      sectionAccessor.goeticlegacy$setLastCameraPosition(lastCameraPosition);
      sectionAccessor.goeticlegacy$setCameraPosition(cameraPosition);
   }
}
