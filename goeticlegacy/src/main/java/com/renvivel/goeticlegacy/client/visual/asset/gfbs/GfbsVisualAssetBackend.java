/*
 * Implements the visual asset backend on the GFBS glTF client API, keeping GltfAsset descriptions
 * in a GenerationAssetStore. Procedural ids are built in memory as arc or assembly assets, while
 * other ids are loaded through the GltfModelManager. The manager's invalidate is called for each
 * id that reload or close drops from the cache. createInstance wraps a fresh GltfInstance in an
 * instance adapter, and the node, animation and render-option adapters forward each call to the
 * matching GFBS object.
 */
package com.renvivel.goeticlegacy.client.visual.asset.gfbs;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.visual.animation.VisualAnimationClip;
import com.renvivel.goeticlegacy.client.visual.animation.VisualAnimationController;
import com.renvivel.goeticlegacy.client.visual.animation.VisualAnimationPlayback;
import com.renvivel.goeticlegacy.client.visual.asset.GenerationAssetStore;
import com.renvivel.goeticlegacy.client.visual.asset.VisualAssetBackend;
import com.renvivel.goeticlegacy.client.visual.asset.VisualAssetDiagnostics;
import com.renvivel.goeticlegacy.client.visual.asset.VisualAssetHandle;
import com.renvivel.goeticlegacy.client.visual.asset.VisualAssetInstance;
import com.renvivel.goeticlegacy.client.visual.node.VisualNodeHandle;
import com.renvivel.goeticlegacy.client.visual.render.VisualRenderOptions;
import com.renvivel.goeticlegacy.client.visual.render.VisualWorldRenderContext;
import com.renvivel.goeticlegacy.client.visual.runtime.ProceduralGeometry;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.lytharalab.gfbs.gltf.api.animation.LoopMode;
import org.lytharalab.gfbs.gltf.api.animation.PlaybackOptions;
import org.lytharalab.gfbs.gltf.api.client.ClientGltfApi;
import org.lytharalab.gfbs.gltf.api.client.GltfInstance;
import org.lytharalab.gfbs.gltf.api.client.GltfModelManager;
import org.lytharalab.gfbs.gltf.api.client.GltfRenderContext;
import org.lytharalab.gfbs.gltf.api.client.GltfRenderOptions;
import org.lytharalab.gfbs.gltf.api.client.GltfRenderer;
import org.lytharalab.gfbs.gltf.api.client.node.GltfNodeState;
import org.lytharalab.gfbs.gltf.api.model.GltfAsset;

public final class GfbsVisualAssetBackend implements VisualAssetBackend {
    private final GenerationAssetStore<GltfAsset> assets;

    /**
     * Uses the shared model manager from ClientGltfApi, while the package-private constructor
     * accepts any manager.
     */
    public GfbsVisualAssetBackend() {
        this(ClientGltfApi.models());
    }

    GfbsVisualAssetBackend(GltfModelManager models) {
        // Procedural ids get an already completed future, so their entries become READY during
        // acquire itself. All other ids settle whenever the future from models.load does.
        assets = new GenerationAssetStore<>(id -> ProceduralGeometry.owns(id)
            ? CompletableFuture.completedFuture(ProceduralGeometry.isAssembly(id)
                ? GfbsAssemblyAsset.create(id, ProceduralGeometry.assembly(id))
                : GfbsArcAsset.create(id, ProceduralGeometry.require(id))) : models.load(id), models::invalidate);
    }

    @Override public VisualAssetHandle load(ResourceLocation assetId) { return assets.acquire(assetId); }
    @Override public VisualAssetInstance createInstance(VisualAssetHandle handle) {
        // requireAsset throws unless the handle is an open, READY lease from this store, so
        // callers wait on handle.ready() first. Each call creates a new GltfInstance over the
        // shared asset.
        return new GfbsInstance(handle.assetId(), new GltfInstance(assets.requireAsset(handle)));
    }
    @Override public void reload() { assets.reload(); }
    @Override public VisualAssetDiagnostics diagnostics() { return assets.diagnostics(); }
    @Override public void close() { assets.close(); }

    private static final class GfbsInstance implements VisualAssetInstance {
        private final ResourceLocation assetId;
        private final GltfInstance delegate;
        private final VisualRenderOptions renderOptions;
        private final VisualAnimationController animations;

        private GfbsInstance(ResourceLocation assetId, GltfInstance delegate) {
            this.assetId = assetId;
            this.delegate = delegate;
            // Both adapters are built once per instance and wrap this instance's delegate, so
            // option and animation changes affect only this instance.
            this.renderOptions = new GfbsRenderOptions(delegate.renderOptions());
            this.animations = new GfbsAnimationController(delegate);
        }

        @Override public ResourceLocation assetId() { return assetId; }
        @Override public VisualNodeHandle requireNodePath(String path) {
            return new GfbsNodeHandle(delegate.nodes().requirePath(path));
        }
        @Override public VisualAnimationController animations() { return animations; }
        @Override public VisualRenderOptions renderOptions() { return renderOptions; }
        @Override public void render(PoseStack pose, int packedLight, int packedOverlay) {
            GltfRenderer.render(delegate, pose, packedLight, packedOverlay);
        }
        @Override public void renderWorld(PoseStack pose, int packedLight, int packedOverlay, VisualWorldRenderContext context) {
            // A new GltfRenderContext is built on every call from the world context's projection,
            // frustum and camera position.
            GltfRenderContext gfbsContext = new GltfRenderContext(context.projection(), context.frustum(), context.cameraX(), context.cameraY(), context.cameraZ());
            GltfRenderer.render(delegate, pose, packedLight, packedOverlay, gfbsContext);
        }
        /**
         * Closing releases only the GltfInstance. The lease that supplied the asset stays open
         * until it is closed itself.
         */
        @Override public void close() { delegate.close(); }
    }

    private record GfbsNodeHandle(GltfNodeState delegate) implements VisualNodeHandle {
        @Override public String path() { return delegate.path(); }
        @Override public void setTranslation(float x, float y, float z) { delegate.translation(x, y, z); }
        @Override public void setRotation(float x, float y, float z, float w) { delegate.rotation(x, y, z, w); }
        @Override public void setScale(float x, float y, float z) { delegate.scale(x, y, z); }
        /**
         * Visibility maps to the node's own selfVisible flag.
         */
        @Override public void setVisible(boolean visible) { delegate.selfVisible(visible); }
        @Override public void setMorphWeights(float... weights) { delegate.morphWeights(weights); }
        @Override public void clearMorphWeights() { delegate.clearMorphWeights(); }
        @Override public void clearTransformOverrides() { delegate.clearTransformOverrides(); }
    }

    private record GfbsAnimationController(GltfInstance instance) implements VisualAnimationController {
        @Override public List<VisualAnimationClip> clips() {
            // A new list of name and duration pairs is built on every call.
            return instance.asset().animations().stream()
                    .map(clip -> new VisualAnimationClip(clip.name(), clip.duration()))
                    .toList();
        }
        @Override public void play(String clipName, VisualAnimationPlayback playback) {
            // This switch has no default branch, so adding a loop mode to the playback type breaks
            // compilation until the new mode is mapped here.
            LoopMode loopMode = switch (playback.loopMode()) {
                case ONCE -> LoopMode.ONCE;
                case LOOP -> LoopMode.LOOP;
                case HOLD -> LoopMode.HOLD;
            };
            // The PlaybackOptions arguments are, in order, speed, loop mode, transition seconds
            // and initial time seconds.
            instance.animations().play(clipName, new PlaybackOptions(playback.speed(), loopMode,
                    playback.transitionSeconds(), playback.initialTimeSeconds()));
        }
        /**
         * Time advances through instance.update, while every other control goes through
         * instance.animations().
         */
        @Override public void update(float deltaSeconds) { instance.update(deltaSeconds); }
        @Override public void seek(float seconds) { instance.animations().seek(seconds); }
        @Override public void pause() { instance.animations().pause(); }
        @Override public void resume() { instance.animations().resume(); }
        @Override public void stop(boolean resetPose) { instance.animations().stop(resetPose); }
        @Override public float time() { return instance.animations().time(); }
        @Override public boolean isPlaying() { return instance.animations().isPlaying(); }
        @Override public Optional<VisualAnimationClip> currentClip() {
            return instance.animations().currentClip()
                    .map(clip -> new VisualAnimationClip(clip.name(), clip.duration()));
        }
    }

    private record GfbsRenderOptions(GltfRenderOptions delegate) implements VisualRenderOptions {
        /**
         * Each setter mutates the instance's GltfRenderOptions and returns this for chaining.
         */
        @Override public VisualRenderOptions renderType(RenderType renderType) {
            delegate.renderType(renderType);
            return this;
        }
        @Override public VisualRenderOptions fullBright(boolean fullBright) {
            // true selects FULLBRIGHT lighting and false goes back to WORLD lighting.
            delegate.light(fullBright ? GltfRenderOptions.LightMode.FULLBRIGHT : GltfRenderOptions.LightMode.WORLD);
            return this;
        }
        @Override public VisualRenderOptions frustumCulling(boolean enabled) {
            delegate.frustumCulling(enabled);
            return this;
        }
        @Override public VisualRenderOptions castShadows(boolean enabled) {
            delegate.castShadows(enabled);
            return this;
        }
    }
}
