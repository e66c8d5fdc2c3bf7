/*
 * Draws a decorative tooltip panel for phylactery and lantern items, with a swaying, tinted model
 * of the entity held inside. render checks the item and the panel size, picks a colour scheme,
 * then layers everything by depth: the background at the tooltip z, the clipped model at z+0.5, a
 * left-side darkening gradient at z+0.75, and the border at z+1 and above. The model is a single
 * cached living entity kept in static fields. buildGhost rebuilds it only when the stored
 * identity, entity type or client level changes, and clearGhost drops it whenever the item holds
 * nothing drawable.
 */
package com.renvivel.goeticlegacy.client.tooltip;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.render.ModRenderTypes;
import com.renvivel.goeticlegacy.common.item.CursedMetalLanternItem;
import com.renvivel.goeticlegacy.common.item.DarkAlloyLanternItem;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.BondedServantRecord;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryContentPolicy;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryHandler;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryItem;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulData;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulGenericSnapshot;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulKind;
import com.renvivel.goeticlegacy.mixin.render.LivingEntityRendererAccessor;
import com.renvivel.goeticlegacy.registries.ModShaders;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix4f;

public final class PhylacteryTooltipModelRenderer {
    /**
     * Pixel gap between the panel edge and the area used for the model clip, the model sizing and
     * the text overlay.
     */
    private static final float PANEL_INSET = 2.0F;
    /**
     * The model is scaled so its height is at most 62% of the inner height and its width at most
     * 24% of the inner width, and the smaller of the two scales wins.
     */
    private static final float MODEL_HEIGHT_FRACTION = 0.62F;
    private static final float MODEL_WIDTH_FRACTION = 0.24F;
    /**
     * The model origin sits this fraction of the inner width in from the panel's right edge, which
     * keeps the figure on the right side while text occupies the left.
     */
    private static final float MODEL_RIGHT_FRACTION = 0.13F;
    private static final float FRONT_FACING_YAW = 0.0F;
    /**
     * The model swings up to 10 degrees either side of the front-facing yaw, with one full cycle
     * every 7 seconds.
     */
    private static final float SWAY_DEGREES = 10.0F;
    private static final float SWAY_PERIOD_SECONDS = 7.0F;

    /**
     * Entity reused across frames. The next three fields are its cache key and are always set or
     * cleared together with it.
     */
    private static LivingEntity ghost;
    private static UUID ghostKey;
    private static ResourceLocation ghostType;
    private static ClientLevel ghostLevel;

    private PhylacteryTooltipModelRenderer() {
    }

    /**
     * Returns without drawing anything for items that are not phylacteries or supported lanterns,
     * and for panels with zero or negative width or height.
     */
    public static void render(final TooltipRenderContext context) {
        final ItemStack stack = context.stack();
        if (!isSupportedVessel(stack) || context.width() <= 0.0F || context.height() <= 0.0F) {
            return;
        }

        final VisualState state = visualState(stack, context.alpha());
        drawPanelBackground(context, state);

        final Minecraft mc = Minecraft.m_91087_();
        // A model is drawn only while a client level is loaded, because building and animating the
        // entity reads the level and its game time. The background, overlay and border are still
        // drawn without it.
        if (mc.f_91073_ != null && buildGhost(mc, stack)) {
            drawClippedGhostModel(context, mc, stack, state);
        }

        drawTextReadabilityOverlay(context, state);
        drawPanelBorder(context, state);
        context.graphics().m_280262_();
    }

    private static boolean isSupportedVessel(final ItemStack stack) {
        return stack.m_41720_() instanceof PhylacteryItem
                || stack.m_41720_() instanceof CursedMetalLanternItem
                || stack.m_41720_() instanceof DarkAlloyLanternItem;
    }

    private record VisualState(boolean awakened, float alpha, float tintR, float tintG, float tintB, int outerBorder,
                               int innerBorder, int cornerColor) {
    }

    /**
     * Only a phylactery whose bond has reached the deep stage gets the gold scheme; lanterns
     * always get the violet one. The tooltip alpha is clamped to 0..1, so 1.4 becomes 1.
     */
    private static VisualState visualState(final ItemStack stack, final float contextAlpha) {
        final boolean awakened = stack.m_41720_() instanceof PhylacteryItem
                && new PhylacteryHandler(stack).isDeepBondReached();
        final float alpha = Mth.m_14036_(contextAlpha, 0.0F, 1.0F);
        return awakened
                ? new VisualState(true, alpha, 0.84F, 0.68F, 0.38F, 0xFF302719, 0xFFA8874F, 0xFFC5A461)
                : new VisualState(false, alpha, 0.58F, 0.46F, 0.70F, 0xFF24162E, 0xFF694B80, 0xFF85629E);
    }

    private static void drawPanelBackground(final TooltipRenderContext context, final VisualState state) {
        // Vertical gradient from a dark violet at the top to near black at the bottom, with both
        // ends at 90% of the clamped tooltip alpha.
        drawGradientQuad(context, context.left(), context.top(), context.right(), context.bottom(), context.z(),
                0.082F, 0.051F, 0.114F, 0.035F, 0.027F, 0.051F, 0.90F * state.alpha(), 0.90F * state.alpha());
    }

    private static void drawClippedGhostModel(final TooltipRenderContext context, final Minecraft mc,
                                              final ItemStack stack, final VisualState state) {
        // The inner rectangle is rounded inward on every side, so the clip never reaches the
        // border pixels. With integer bounds, a panel 4 pixels or less in either direction leaves
        // no area, and no model is drawn.
        final int left = Mth.m_14167_(context.left() + PANEL_INSET);
        final int top = Mth.m_14167_(context.top() + PANEL_INSET);
        final int right = Mth.m_14143_(context.right() - PANEL_INSET);
        final int bottom = Mth.m_14143_(context.bottom() - PANEL_INSET);
        if (right <= left || bottom <= top) {
            return;
        }

        context.graphics().m_280262_();
        context.graphics().m_280588_(left, top, right, bottom);
        // The depth buffer is cleared before the model so its faces depth-test only against each
        // other and not against earlier GUI depth. It is cleared again in finally, together with
        // removing the clip, so later drawing starts clean even if the model draw throws.
        try {
            // 256 = depth buffer bit
            RenderSystem.clear(256, Minecraft.f_91002_);
            drawGhostModel(context, mc, stack, state);
            context.graphics().m_280262_();
        } finally {
            RenderSystem.clear(256, Minecraft.f_91002_);
            context.graphics().m_280618_();
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void drawGhostModel(final TooltipRenderContext context, final Minecraft mc, final ItemStack stack,
                                       final VisualState state) {
        // Only renderers that extend LivingEntityRenderer expose a model through the accessor. Any
        // other renderer, or a null model, leaves the panel with no figure.
        final EntityRenderer<?> renderer = mc.m_91290_().m_114382_(ghost);
        if (!(renderer instanceof LivingEntityRenderer<?, ?> livingRenderer)) {
            return;
        }

        final EntityModel<?> model = ((LivingEntityRendererAccessor) livingRenderer).goeticlegacy$getModel();
        if (model == null) {
            return;
        }

        final ResourceLocation texture = ((LivingEntityRenderer) livingRenderer).m_5478_(ghost);
        final float reveal = TooltipRevealTracker.revealProgress(stack);
        // Example: an awakened vessel with reveal 0.5 and tooltip alpha 1 gives 0.96 * 0.5 * 1 =
        // 0.48.
        final float modelAlpha = (state.awakened() ? 0.96F : 0.88F) * reveal * state.alpha();
        // Each shader uniform is set only when it is present. A missing uniform is skipped, and
        // the draw goes ahead with whatever value it already had.
        if (ModShaders.lifeVesselEntityAlpha != null) {
            ModShaders.lifeVesselEntityAlpha.m_5985_(modelAlpha);
        }
        if (ModShaders.lifeVesselEntityProgress != null) {
            ModShaders.lifeVesselEntityProgress.m_5985_(state.awakened() ? 1.0F : 0.0F);
        }
        if (ModShaders.lifeVesselEntityColorTint != null) {
            ModShaders.lifeVesselEntityColorTint.m_5805_(state.tintR(), state.tintG(), state.tintB(), 1.0F);
        }

        final EntityModel<Entity> rawModel = (EntityModel<Entity>) model;
        // The model is posed as a still entity: limb swing and every animation argument are zero.
        // The pose therefore reflects the entity's loaded state, not its movement.
        rawModel.m_6839_(ghost, 0.0F, 0.0F, mc.m_91296_());
        // Only Mob instances can get the flag from the mob's own check; any other living entity
        // gets false.
        rawModel.f_102610_ = ghost instanceof Mob mob && mob.m_6162_();
        rawModel.f_102609_ = ghost.m_20159_();
        rawModel.m_6973_(ghost, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);

        // Example: a 200x60 panel gives an inner area of 196x56. For an entity 0.6 wide and 1.8
        // tall, the height limit is 56*0.62/1.8 ≈ 19.3 and the width limit is 196*0.24/0.6 = 78.4,
        // so the scale is 19.3. The minimum entity sizes stop tiny hitboxes from blowing the scale
        // up.
        final float innerWidth = Math.max(1.0F, context.width() - PANEL_INSET * 2.0F);
        final float innerHeight = Math.max(1.0F, context.height() - PANEL_INSET * 2.0F);
        final float entityWidth = Math.max(0.35F, ghost.m_20205_());
        final float entityHeight = Math.max(0.50F, ghost.m_20206_());
        final float scale = Math.min(innerHeight * MODEL_HEIGHT_FRACTION / entityHeight,
                innerWidth * MODEL_WIDTH_FRACTION / entityWidth);
        // Example: with that 196-wide inner area, the origin sits about 25.5 pixels left of the
        // right edge and 2 + 56*0.44 ≈ 26.6 pixels below the top.
        final float modelOriginX = context.right() - innerWidth * MODEL_RIGHT_FRACTION;
        final float modelOriginY = context.top() + PANEL_INSET + innerHeight * 0.44F;
        // Game ticks plus partial tick, divided by 20 ticks per second, give a smooth time in
        // seconds. At 1.75 seconds the sine reaches 1, giving the full 10-degree sway.
        final float seconds = (mc.f_91073_.m_46467_() + mc.m_91296_()) / 20.0F;
        final float sway = Mth.m_14031_(seconds * 6.2831855F / SWAY_PERIOD_SECONDS) * SWAY_DEGREES;
        final PoseStack pose = context.graphics().m_280168_();

        // The push/pop pair keeps the translation, scale and rotation from carrying over into the
        // overlay and border drawn afterwards.
        pose.m_85836_();
        pose.m_252880_(modelOriginX, modelOriginY, context.z() + 0.5F);
        // X and y share one scale while the depth axis is negated.
        pose.m_85841_(scale, scale, -scale);
        pose.m_252781_(Axis.f_252436_.m_252977_(FRONT_FACING_YAW + sway));
        // The render type takes the entity texture. The model is then drawn with white vertex
        // colour at full alpha, so fading and tint come only from the uniforms set above.
        final VertexConsumer consumer = context.graphics().m_280091_()
                .m_6299_(ModRenderTypes.lifeVesselEntity(texture));
        // 15728880 = full-bright packed light
        rawModel.m_7695_(pose, consumer, 15728880, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        pose.m_85849_();
    }

    private static void drawTextReadabilityOverlay(final TooltipRenderContext context, final VisualState state) {
        // The darkening runs from the left inset to 76% of the panel width. It fades from 18% of
        // the tooltip alpha to fully clear, sitting above the model (z+0.5) and below the border
        // (z+1).
        final float fadeEnd = context.left() + context.width() * 0.76F;
        drawHorizontalGradientQuad(context, context.left() + PANEL_INSET, context.top() + PANEL_INSET, fadeEnd,
                context.bottom() - PANEL_INSET, context.z() + 0.75F, 0.025F, 0.018F, 0.035F, 0.18F * state.alpha(),
                0.0F);
    }

    private static void drawPanelBorder(final TooltipRenderContext context, final VisualState state) {
        // Each layer is raised slightly (z+1, +1.01, +1.02): inner outline over outer outline,
        // corner marks over both.
        final float z = context.z() + 1.0F;
        final float l = context.left();
        final float t = context.top();
        final float r = context.right();
        final float b = context.bottom();
        drawRectOutline(context, l, t, r, b, 1.0F, z, withAlpha(state.outerBorder(), state.alpha()));
        drawRectOutline(context, l + 1.0F, t + 1.0F, r - 1.0F, b - 1.0F, 1.0F, z + 0.01F,
                withAlpha(state.innerBorder(), state.alpha()));
        final int corner = withAlpha(state.cornerColor(), state.alpha());
        // Four 3x1-pixel marks sit just inside the outer outline, one at each corner, all in the
        // same colour.
        drawSolidQuad(context, l + 1.0F, t + 1.0F, l + 4.0F, t + 2.0F, z + 0.02F, corner);
        drawSolidQuad(context, r - 4.0F, t + 1.0F, r - 1.0F, t + 2.0F, z + 0.02F, corner);
        drawSolidQuad(context, l + 1.0F, b - 2.0F, l + 4.0F, b - 1.0F, z + 0.02F, corner);
        drawSolidQuad(context, r - 4.0F, b - 2.0F, r - 1.0F, b - 1.0F, z + 0.02F, corner);
    }

    private static void drawRectOutline(final TooltipRenderContext context, final float left, final float top,
                                        final float right, final float bottom, final float width, final float z,
                                        final int color) {
        if (right <= left || bottom <= top) {
            return;
        }
        // The top and bottom strips span the full width, while the side strips fill only the space
        // between them, so no pixel is covered twice and translucent corners do not double their
        // alpha. The min/max calls keep strips inside rectangles thinner than two widths.
        drawSolidQuad(context, left, top, right, Math.min(bottom, top + width), z, color);
        drawSolidQuad(context, left, Math.max(top, bottom - width), right, bottom, z, color);
        drawSolidQuad(context, left, top + width, Math.min(right, left + width), bottom - width, z, color);
        drawSolidQuad(context, Math.max(left, right - width), top + width, right, bottom - width, z, color);
    }

    private static void drawSolidQuad(final TooltipRenderContext context, final float left, final float top,
                                      final float right, final float bottom, final float z, final int color) {
        // Empty or inverted rectangles produce no vertices. The outline side strips rely on this
        // when the rectangle is too short.
        if (right <= left || bottom <= top) {
            return;
        }
        // Vertices go through the current pose matrix, so these quads follow any transform active
        // on the graphics pose stack.
        final Matrix4f matrix = context.graphics().m_280168_().m_85850_().m_252922_();
        final VertexConsumer consumer = context.graphics().m_280091_().m_6299_(RenderType.m_286086_());
        consumer.m_252986_(matrix, left, top, z).m_193479_(color).m_5752_();
        consumer.m_252986_(matrix, left, bottom, z).m_193479_(color).m_5752_();
        consumer.m_252986_(matrix, right, bottom, z).m_193479_(color).m_5752_();
        consumer.m_252986_(matrix, right, top, z).m_193479_(color).m_5752_();
    }

    private static void drawGradientQuad(final TooltipRenderContext context, final float left, final float top,
                                         final float right, final float bottom, final float z,
                                         final float topR, final float topG, final float topB,
                                         final float bottomR, final float bottomG, final float bottomB,
                                         final float topA, final float bottomA) {
        final Matrix4f matrix = context.graphics().m_280168_().m_85850_().m_252922_();
        final VertexConsumer consumer = context.graphics().m_280091_().m_6299_(RenderType.m_286086_());
        consumer.m_252986_(matrix, left, top, z).m_85950_(topR, topG, topB, topA).m_5752_();
        consumer.m_252986_(matrix, left, bottom, z).m_85950_(bottomR, bottomG, bottomB, bottomA).m_5752_();
        consumer.m_252986_(matrix, right, bottom, z).m_85950_(bottomR, bottomG, bottomB, bottomA).m_5752_();
        consumer.m_252986_(matrix, right, top, z).m_85950_(topR, topG, topB, topA).m_5752_();
    }

    private static void drawHorizontalGradientQuad(final TooltipRenderContext context, final float left,
                                                   final float top, final float right, final float bottom,
                                                   final float z, final float red, final float green,
                                                   final float blue, final float leftAlpha, final float rightAlpha) {
        final Matrix4f matrix = context.graphics().m_280168_().m_85850_().m_252922_();
        final VertexConsumer consumer = context.graphics().m_280091_().m_6299_(RenderType.m_286086_());
        consumer.m_252986_(matrix, left, top, z).m_85950_(red, green, blue, leftAlpha).m_5752_();
        consumer.m_252986_(matrix, left, bottom, z).m_85950_(red, green, blue, leftAlpha).m_5752_();
        consumer.m_252986_(matrix, right, bottom, z).m_85950_(red, green, blue, rightAlpha).m_5752_();
        consumer.m_252986_(matrix, right, top, z).m_85950_(red, green, blue, rightAlpha).m_5752_();
    }

    private static int withAlpha(final int color, final float alpha) {
        // Only the top byte is scaled; the RGB bits are kept. Example: 0xFF302719 with alpha 0.5
        // gives round(255*0.5) = 128, producing 0x80302719.
        final int scaledAlpha = Mth.m_14045_(Math.round((color >>> 24) * alpha), 0, 255);
        return (scaledAlpha << 24) | (color & 0x00FFFFFF);
    }

    private static boolean buildGhost(final Minecraft mc, final ItemStack stack) {
        // Content is decided from the stack's tag and the game time. Only SERVANT and SOUL content
        // can yield a model; anything else clears the cache.
        final var content = PhylacteryContentPolicy.content(stack.m_41783_(), mc.f_91073_.m_46467_());
        final ResourceLocation entityTypeId;
        final UUID identity;
        BondedServantRecord servant = null;
        if (content == PhylacteryContentPolicy.Content.SERVANT) {
            servant = new PhylacteryHandler(stack).getBondedServant();
            // A servant record that is missing, or has no entity type, leaves nothing to show.
            if (servant == null || servant.entityType() == null) {
                clearGhost();
                return false;
            }
            entityTypeId = servant.entityType();
            identity = servant.entityUUID();
        } else if (content == PhylacteryContentPolicy.Content.SOUL) {
            // An unreadable or absent soul gives a null kind, which soulEntityType turns into a
            // null id.
            final LanternSoulKind kind = LanternSoulData
                    .read(stack.m_41783_(), mc.f_91073_.m_46467_()).orElse(null);
            entityTypeId = soulEntityType(stack, kind);
            identity = LanternSoulData.vesselId(stack.m_41783_());
            if (entityTypeId == null || identity == null) {
                clearGhost();
                return false;
            }
        } else {
            clearGhost();
            return false;
        }
        // The cached entity is reused only when the identity, type id and level object all match.
        // For a servant, its stored tag is not reapplied on a cache hit.
        if (ghost != null && ghostKey != null && ghostKey.equals(identity)
                && entityTypeId.equals(ghostType) && ghostLevel == mc.f_91073_) {
            return true;
        }

        final EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(entityTypeId);
        // An id with no registered entity type clears the cache instead of drawing.
        if (type == null) {
            clearGhost();
            return false;
        }
        try {
            final Entity entity = type.m_20615_(mc.f_91073_);
            // Servants must create a Mob so the saved tag can be loaded into it. Souls only need a
            // living entity.
            if (!(entity instanceof LivingEntity living) || (servant != null && !(living instanceof Mob))) {
                clearGhost();
                return false;
            }
            if (servant != null) {
                final Mob mob = (Mob) living;
                // 10 = compound tag type
                if (servant.sourceNBT().m_128425_("ForgeData", 10)) {
                    mob.getPersistentData().m_128391_(
                            servant.sourceNBT().m_128469_("ForgeData"));
                }
                mob.m_7378_(servant.sourceNBT());
            }
            ghost = living;
            ghostKey = identity;
            ghostType = entityTypeId;
            ghostLevel = mc.f_91073_;
            return true;
        } catch (final Exception ignored) {
            clearGhost();
            return false;
        }
    }

    /**
     * Maps each fixed soul kind to a hard-coded entity id. GENERIC instead takes the source id
     * saved in the stack's LanternSoul compound, and null comes back when that compound holds no
     * readable snapshot.
     */
    private static ResourceLocation soulEntityType(ItemStack stack, LanternSoulKind kind) {
        if (kind == null) {
            return null;
        }
        return switch (kind) {
            case ENDER_DRAGON -> ResourceLocation.fromNamespaceAndPath("minecraft", "ender_dragon");
            case WITHER -> ResourceLocation.fromNamespaceAndPath("minecraft", "wither");
            case BROOD_MOTHER -> ResourceLocation.fromNamespaceAndPath("goety", "brood_mother");
            case APOSTLE -> ResourceLocation.fromNamespaceAndPath("goety", "apostle");
            case VIZIER -> ResourceLocation.fromNamespaceAndPath("goety", "vizier");
            case HERESIARCH -> ResourceLocation.fromNamespaceAndPath("goety", "heresiarch");
            case CRONE -> ResourceLocation.fromNamespaceAndPath("goety", "crone");
            case MINISTER -> ResourceLocation.fromNamespaceAndPath("goety", "minister");
            case BONE_LORD -> ResourceLocation.fromNamespaceAndPath("goety", "bone_lord");
            case SKULL_LORD -> ResourceLocation.fromNamespaceAndPath("goety", "skull_lord");
            case WITHER_NECROMANCER -> ResourceLocation.fromNamespaceAndPath("goety", "wither_necromancer");
            case WIGHT -> ResourceLocation.fromNamespaceAndPath("goety", "wight");
            case ENDER_KEEPER -> ResourceLocation.fromNamespaceAndPath("goety", "ender_keeper");
            case ENDERSENT -> ResourceLocation.fromNamespaceAndPath("goety", "endersent");
            case REDSTONE_GOLEM -> ResourceLocation.fromNamespaceAndPath("goety", "redstone_golem");
            case REDSTONE_MONSTROSITY -> ResourceLocation.fromNamespaceAndPath("goety", "redstone_monstrosity");
            case GENERIC -> LanternSoulGenericSnapshot
                    .read(stack.m_41783_().m_128469_("LanternSoul"))
                    .map(LanternSoulGenericSnapshot::source)
                    .orElse(null);
        };
    }

    /**
     * Resets all four cache fields together, so the next buildGhost call must create a fresh
     * entity.
     */
    private static void clearGhost() {
        ghost = null;
        ghostKey = null;
        ghostType = null;
        ghostLevel = null;
    }
}
