/*
 * Replaces selected baked models of this mod with wrappers that can swap each render type for one
 * tied to a single atlas sprite. On every model-baking pass, baked() raises a generation counter,
 * empties the wrapper cache and wraps matching models; any wrapper whose version differs from the
 * current generation is no longer admitted. A wrapper is admitted only when its base is exactly a
 * SimpleBakedModel whose quads all share one sprite known to GoldenPrivateMaterials, every render
 * type has a replacement and the shader-pack check is false. Overrides, transforms and render
 * passes hand back wrappers so the swap survives item model resolution.
 */
package com.renvivel.goeticlegacy.client.texture;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.common.cards.GoldenCardItem;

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

/** Wraps golden item models so their render types can use the private golden material. */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GoldenPrivateMaterialModels {
    /**
     * Keyed by object identity, not equals; every access synchronizes on this map, and wrap() caps
     * it at 128 entries.
     */
    private static final Map<BakedModel, BakedModel> MODELS = new IdentityHashMap<>();
    /**
     * Collects base models rejected by sprite() because a quad used a sprite without a material
     * index or a second, different sprite.
     */
    private static final Set<BakedModel> UNSUPPORTED = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Volatile because baked() writes it and rendering code compares each Model.version against
     * it.
     */
    private static volatile long generation;
    /**
     * Per-frame cache for the shader-pack query; the first call queries unless frame() returns
     * Long.MIN_VALUE.
     */
    private static long shaderFrame = Long.MIN_VALUE;
    private static boolean shaderActive;

    private GoldenPrivateMaterialModels() {}

    /**
     * LOWEST priority runs this after listeners at higher priorities, so it wraps whatever models
     * they left in the map.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void baked(ModelEvent.ModifyBakingResult event) {
        // Raised before clearing, so wrappers from the previous bake fail the version check in
        // admitted() and glow().
        ++generation;
        synchronized (MODELS) { MODELS.clear(); }
        // Queued on the client executor, so these clears run after the event rather than inside
        // it.
        Minecraft.m_91087_().execute(() -> { UNSUPPORTED.clear(); GoldenPrivateRenderTypes.reset(); });
        // Example: an id with the goeticlegacy check passing and m_135815_()
        // "item/golden_card_ace" contains "golden_card_" and is wrapped; "item/golden_scroll"
        // matches no fragment and is not in the exact set, so it stays unwrapped.
        event.getModels().replaceAll((name, model) -> name.m_135827_().equals("goeticlegacy")
                && (name.m_135815_().contains("golden_library")
                || name.m_135815_().contains("rhongomynaid")
                || name.m_135815_().contains("golden_card_")
                || Set.of("golden_scroll", "golden_book", "golden_book_open",
                        "item/golden_book_open", "golden_book_gui",
                        "item/golden_book_gui", "golden_book_open_gui",
                        "item/golden_book_open_gui", "golden_scrow",
                        "item/golden_book", "item/golden_scrow")
                        .contains(name.m_135815_())) ? wrap(model) : model);
    }

    private static BakedModel wrap(BakedModel model) {
        // Null passes through, and an existing wrapper is returned as is so models never get
        // wrapped twice.
        if (model == null || model instanceof Model) return model;
        synchronized (MODELS) {
            // Once 128 wrappers exist, further models are returned unwrapped and render with their
            // normal types.
            if (MODELS.size() >= 128) return model;
            // The same model instance always yields the same wrapper within a bake; the wrapper
            // records the generation current at creation.
            return MODELS.computeIfAbsent(model, key -> new Model(key, generation));
        }
    }

    /** Emissive render type for an admitted golden model, otherwise the original type. */
    public static RenderType glow(BakedModel model, ItemStack stack, RenderType original) {
        // Non-wrappers and non-admitted stacks keep the type the caller already chose.
        if (!(model instanceof Model wrapped)) return original;
        if (!wrapped.admitted(stack, false)) return original;
        TextureAtlasSprite sprite = wrapped.sprite();
        if (sprite == null || wrapped.version != generation) return original;
        // A null result from emissive() also falls back to the original type.
        RenderType type = GoldenPrivateRenderTypes.emissive(sprite);
        return type == null ? original : type;
    }

    /**
     * Delegating wrapper that stamps its bake generation and lazily finds the one sprite its quads
     * share.
     */
    private static final class Model extends BakedModelWrapper<BakedModel> {
        final long version;
        final ItemOverrides overrides;
        /**
         * sprite and inspected cache the scan once, including a null outcome, so sprite() never
         * rescans.
         */
        TextureAtlasSprite sprite;
        boolean inspected;

        Model(BakedModel original, long version) {
            super(original);
            this.version = version;
            // Delegates to the base model's overrides; a result equal to the base maps back to
            // this wrapper, and other results are wrapped only for GoldenCardItem stacks.
            overrides = new ItemOverrides() {
                @Override
                public BakedModel m_173464_(BakedModel ignored, ItemStack stack, ClientLevel level, LivingEntity entity, int seed) {
                    BakedModel result = originalModel.m_7343_().m_173464_(originalModel, stack, level, entity, seed);
                    return result == originalModel ? Model.this
                            : stack.m_41720_() instanceof GoldenCardItem
                            ? GoldenPrivateMaterialModels.wrap(result) : result;
                }
            };
        }

        /**
         * Example: quads that all use sprite S give S; if any quad uses a different sprite T, or a
         * sprite with no material index, the base is recorded as unsupported and null is cached.
         */
        TextureAtlasSprite sprite() {
            if (inspected) return sprite;
            inspected = true;
            // Exact class match, so subclasses of SimpleBakedModel are never scanned.
            if (originalModel.getClass() != SimpleBakedModel.class) return null;
            TextureAtlasSprite found = null;
            int count = 0;
            for (Direction side : Arrays.asList(Direction.DOWN, Direction.UP, Direction.NORTH,
                    Direction.SOUTH, Direction.WEST, Direction.EAST, null)) {
                // Six faces plus null for unculled quads, each with a fixed seed.
                for (BakedQuad quad : originalModel.m_213637_(
                        null, side, RandomSource.m_216335_(42L))) {
                    TextureAtlasSprite candidate = quad.m_173410_();
                    if (GoldenPrivateMaterials.index(candidate.m_245424_().m_246162_()) < 0
                            || (found != null && candidate != found)) {
                        UNSUPPORTED.add(originalModel);
                        return null;
                    }
                    found = candidate;
                    ++count;
                }
            }
            // Accepts 1 to 1024 quads and a sprite whose two coordinate pairs both strictly
            // increase; otherwise sprite stays null.
            if (count > 0 && count <= 1024 && found.m_118410_() > found.m_118409_()
                    && found.m_118412_() > found.m_118411_()) sprite = found;
            return sprite;
        }

        /**
         * Returning the custom overrides makes item override resolution pass through this wrapper.
         */
        @Override public ItemOverrides m_7343_() { return overrides; }

        @Override
        public BakedModel applyTransform(ItemDisplayContext context, PoseStack pose, boolean leftHand) {
            BakedModel result = originalModel.applyTransform(context, pose, leftHand);
            // Keeps the wrapper in place after transforms; a different returned model is wrapped
            // too.
            return result == originalModel ? this : GoldenPrivateMaterialModels.wrap(result);
        }

        @Override
        public List<BakedModel> getRenderPasses(ItemStack stack, boolean direct) {
            // Each pass is mapped the same way, so multi-pass rendering still sees wrappers.
            return originalModel.getRenderPasses(stack, direct).stream()
                    .map(pass -> pass == originalModel ? this : GoldenPrivateMaterialModels.wrap(pass)).toList();
        }

        @Override
        public List<RenderType> getRenderTypes(ItemStack stack, boolean direct) {
            List<RenderType> original = originalModel.getRenderTypes(stack, direct);
            if (!admitted(stack, direct)) return original;
            // Reads the sprite field directly; admitted() has just called sprite(), which filled
            // it.
            return original.stream().map(type -> GoldenPrivateRenderTypes.map(type, sprite)).toList();
        }

        /**
         * Rejects on missing sprite, stale generation or an active shader pack, then on any render
         * type without a replacement; an empty type list also yields false.
         */
        boolean admitted(ItemStack stack, boolean direct) {
            List<RenderType> original = originalModel.getRenderTypes(stack, direct);
            TextureAtlasSprite source = sprite();
            if (source == null || version != generation
                    || GoldenPrivateMaterialModels.shaderPackActive()) return false;
            for (RenderType type : original) {
                RenderType replacement = GoldenPrivateRenderTypes.map(type, source);
                if (replacement == null) return false;
            }
            return !original.isEmpty();
        }
    }
    /**
     * Queries at most once per frame value from GoldenPrivateMaterials.frame().
     */
    private static boolean shaderPackActive() {
        long frame = GoldenPrivateMaterials.frame();
        if (shaderFrame == frame) return shaderActive;
        shaderFrame = frame;
        shaderActive = queryShaderPack();
        return shaderActive;
    }

    /**
     * Tries the current API class name, then the older package; if neither class exists, falls
     * back to the two listed mod ids, and any other reflective failure counts as active, which
     * disables the material.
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
