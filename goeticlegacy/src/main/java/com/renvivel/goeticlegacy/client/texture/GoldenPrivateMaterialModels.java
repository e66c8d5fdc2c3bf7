/*
 * Wraps selected goeticlegacy baked models at the end of model baking so golden items can be drawn
 * with render types from GoldenPrivateRenderTypes. A wrapper puts itself back wherever the
 * original would return itself, through overrides, display transforms and render passes. It swaps
 * render types only when the original is a plain SimpleBakedModel with one supported sprite, no
 * shader pack is detected, and its generation matches the latest bake. glow applies the same test
 * to pick an emissive type for callers. Each bake bumps the generation, clears the wrapper cache,
 * and queues a reset on the client thread.
 */
package com.renvivel.goeticlegacy.client.texture;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.model.BakedModelWrapper;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GoldenPrivateMaterialModels {
    /**
     * Maps an original model to its wrapper by identity and is locked on itself; wrap stops adding
     * entries at 128.
     */
    private static final Map<BakedModel, BakedModel> MODELS = new IdentityHashMap<>();
    /**
     * Holds originals that sprite() rejected; it is cleared on the client thread after each bake.
     */
    private static final Set<BakedModel> UNSUPPORTED = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Bumped by each bake; a Model with a different version counts as stale and leaves render
     * types unchanged.
     */
    private static volatile long generation;
    /**
     * shaderFrame and shaderActive memoize the shader query for one frame value; they are only
     * touched by shaderPackActive and are unsynchronized.
     */
    private static long shaderFrame = Long.MIN_VALUE;
    private static boolean shaderActive;

    private GoldenPrivateMaterialModels() {
    }

    /**
     * LOWEST priority makes this run after other listeners on the event, so it wraps whatever
     * models they left.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void baked(ModelEvent.ModifyBakingResult event) {
        // Bumping first makes wrappers from earlier bakes stale at once, before any new wrappers
        // are made.
        generation++;
        synchronized (MODELS) {
            MODELS.clear();
        }
        // The cache is cleared here under its lock, while the unsupported set and the render type
        // reset are queued to run later on the client thread.
        Minecraft.m_91087_().execute(() -> {
            UNSUPPORTED.clear();
            GoldenPrivateRenderTypes.reset();
        });
        // A model is wrapped only when its namespace is goeticlegacy and its path either contains
        // golden_library or rhongomynaid or equals a listed path; a path of item/golden_book
        // matches, while item/golden_sword does not.
        event.getModels().replaceAll((name, model) -> name.m_135827_().equals("goeticlegacy")
                && (name.m_135815_().contains("golden_library") || name.m_135815_().contains("rhongomynaid") || Set.of(
                "golden_scroll",
                "golden_book",
                "golden_book_open",
                "item/golden_book_open",
                "golden_book_gui",
                "item/golden_book_gui",
                "golden_book_open_gui",
                "item/golden_book_open_gui",
                "golden_scrow",
                "item/golden_book",
                "item/golden_scrow").contains(name.m_135815_())) ? wrap(model) : model);
    }

    private static BakedModel wrap(BakedModel model) {
        // Null and already wrapped models pass through unchanged, so the nested calls from
        // applyTransform and getRenderPasses never wrap twice.
        if (model == null || model instanceof Model) return model;
        synchronized (MODELS) {
            // The same original object always gets the same wrapper, stamped with the generation
            // at creation; once the cache holds 128 wrappers, new models come back unwrapped.
            return MODELS.size() < 128 ? MODELS.computeIfAbsent(model, key -> new Model(key, generation)) : model;
        }
    }

    /**
     * Callers may pass any model: every failed check returns the given type, and it only changes
     * when the wrapper admits the stack and emissive yields a type for its sprite.
     */
    public static RenderType glow(BakedModel model, ItemStack stack, RenderType original) {
        if (!(model instanceof Model wrapped)) return original;
        if (!wrapped.admitted(stack, false)) return original;
        TextureAtlasSprite sprite = wrapped.sprite();
        if (sprite == null || wrapped.version != generation) return original;
        RenderType type = GoldenPrivateRenderTypes.emissive(sprite);
        return type == null ? original : type;
    }

    private static final class Model extends BakedModelWrapper<BakedModel> {
        final long version;
        final ItemOverrides overrides;
        TextureAtlasSprite sprite;
        boolean inspected;

        Model(BakedModel original, long version) {
            super(original);
            this.version = version;
            // A resolved override equal to the original returns this wrapper, so override
            // resolution does not drop the wrapping; any other result is returned unwrapped.
            overrides = new ItemOverrides() {
                @Override
                public BakedModel m_173464_(BakedModel ignored, ItemStack stack, ClientLevel level, LivingEntity entity, int seed) {
                    BakedModel result = originalModel.m_7343_().m_173464_(originalModel, stack, level, entity, seed);
                    return result == originalModel ? Model.this : result;
                }
            };
        }

        // Only plain models whose quads all share one supported sprite qualify
        TextureAtlasSprite sprite() {
            if (inspected) return sprite;
            inspected = true;
            // This is an exact class check, so subclasses of SimpleBakedModel are rejected as
            // well.
            if (originalModel.getClass() != SimpleBakedModel.class) return null;
            TextureAtlasSprite found = null;
            int count = 0;
            // Covers the six sides plus null, which gives the quads without a cull face; each side
            // gets a fresh random seeded with 42.
            for (Direction side : Arrays.asList(Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST, null)) {
                for (BakedQuad quad : originalModel.m_213637_(null, side, RandomSource.m_216335_(42L))) {
                    TextureAtlasSprite candidate = quad.m_173410_();
                    // A negative index means GoldenPrivateMaterials does not support this texture,
                    // and one such quad rejects the whole model.
                    if (GoldenPrivateMaterials.index(candidate.m_245424_().m_246162_()) < 0) {
                        UNSUPPORTED.add(originalModel);
                        return null;
                    }
                    // Sprites are compared by identity, so a second distinct sprite object rejects
                    // the model.
                    if (found != null && candidate != found) {
                        UNSUPPORTED.add(originalModel);
                        return null;
                    }
                    found = candidate;
                    count++;
                }
            }
            // count is tested first, so found is non-null when its bounds are read; a model with
            // no quads or more than 1024 keeps a null sprite.
            if (count > 0 && count <= 1024 && found.m_118410_() > found.m_118409_() && found.m_118412_() > found.m_118411_()) sprite = found;
            return sprite;
        }

        @Override
        public ItemOverrides m_7343_() {
            return overrides;
        }

        @Override
        public BakedModel applyTransform(ItemDisplayContext context, PoseStack pose, boolean leftHand) {
            BakedModel result = originalModel.applyTransform(context, pose, leftHand);
            // A transform that yields a different model has it passed through wrap, which does no
            // name check but still respects the 128-entry cap.
            return result == originalModel ? this : wrap(result);
        }

        @Override
        public List<BakedModel> getRenderPasses(ItemStack stack, boolean direct) {
            return originalModel.getRenderPasses(stack, direct).stream().map(pass -> pass == originalModel ? this : wrap(pass)).toList();
        }

        @Override
        public List<RenderType> getRenderTypes(ItemStack stack, boolean direct) {
            List<RenderType> original = originalModel.getRenderTypes(stack, direct);
            // Either every type is swapped or none is; admitted has already ensured the sprite is
            // set and that each type maps to non-null.
            if (!admitted(stack, direct)) return original;
            return original.stream().map(type -> GoldenPrivateRenderTypes.map(type, sprite)).toList();
        }

        /**
         * Builds the original type list and checks the sprite, generation and shader state; any
         * one failure keeps all of the original types.
         */
        boolean admitted(ItemStack stack, boolean direct) {
            List<RenderType> original = originalModel.getRenderTypes(stack, direct);
            TextureAtlasSprite source = sprite();
            if (source == null || version != generation || shaderPackActive()) return false;
            for (RenderType type : original) {
                RenderType replacement = GoldenPrivateRenderTypes.map(type, source);
                if (replacement == null) return false;
            }
            return !original.isEmpty();
        }
    }

    // Cached once per frame
    private static boolean shaderPackActive() {
        // The reflective query runs at most once for each distinct value of
        // GoldenPrivateMaterials.frame().
        long frame = GoldenPrivateMaterials.frame();
        if (shaderFrame == frame) return shaderActive;
        shaderFrame = frame;
        shaderActive = queryShaderPack();
        return shaderActive;
    }

    /**
     * Tries the IrisApi class under its current package, then its older one, and asks whether a
     * shader pack is in use. If neither class exists, it uses whether a mod with id oculus or iris
     * is loaded. Any other reflection failure counts as active, which turns off the render type
     * swap.
     */
    private static boolean queryShaderPack() {
        try {
            Class<?> api;
            try {
                api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            } catch (ClassNotFoundException legacy) {
                api = Class.forName("net.coderbot.iris.api.v0.IrisApi");
            }
            Object instance = api.getMethod("getInstance").invoke(null);
            return (Boolean) api.getMethod("isShaderPackInUse").invoke(instance);
        } catch (ClassNotFoundException absent) {
            return ModList.get().isLoaded("oculus") || ModList.get().isLoaded("iris");
        } catch (ReflectiveOperationException unknown) {
            return true;
        }
    }
}
