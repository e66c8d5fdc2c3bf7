// Stand-in for net.minecraft.client.renderer.entity.EntityRenderDispatcher (host/library type; only what the mod uses).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.EntityRenderersEvent;
import org.joml.Quaternionf;

/** The renderer of each entity type (a player's by its skin model); render places the entity and calls its renderer. */
public class EntityRenderDispatcher {
    // The vanilla types of the stand-in whose entities are not living (the others' renderers are living ones).
    private static final Set<String> NOT_LIVING = Set.of("arrow", "spectral_arrow", "chest_minecart", "item", "experience_orb");
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new ConcurrentHashMap<>();
    private final Map<String, EntityRenderer<? extends Player>> playerRenderers = new ConcurrentHashMap<>();
    private Level level;
    private Camera camera;
    private Entity crosshairPickEntity;
    private boolean shouldRenderShadow = true;

    /**
     * Host: the resource reload's part: a renderer of each entity type from its provider (the game's own, the
     * ender dragon's and, standing in for the game's others, one that draws nothing of its own for each other
     * vanilla type in the entity type registry, a living one's with a biped model of no cubes, then those given,
     * which mods registered on Forge's RegisterRenderers) and a player renderer of each skin model, built with the
     * client's models and renderers; returns Forge's AddLayers over them, for the host to post to the mods.
     */
    public EntityRenderersEvent.AddLayers reload(Map<EntityType<?>, EntityRendererProvider<?>> providers) {
        Minecraft minecraft = Minecraft.m_91087_();
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(this, minecraft.itemRenderer,
                minecraft.blockRenderer, new ItemInHandRenderer(minecraft, minecraft.itemRenderer),
                minecraft.resourceManager, minecraft.entityModels, minecraft.modelManager, minecraft.font);
        Map<EntityType<?>, EntityRendererProvider<?>> all = new LinkedHashMap<>();
        all.put(EntityType.f_20565_, (EntityRendererProvider<EnderDragon>) EnderDragonRenderer::new);
        for (EntityType<?> type : BuiltInRegistries.f_256780_) {
            ResourceLocation id = EntityType.m_20613_(type);
            if (type != EntityType.f_20532_ && "minecraft".equals(id.m_135827_())) {
                all.putIfAbsent(type, NOT_LIVING.contains(id.m_135815_()) ? (EntityRendererProvider<Entity>) PlainRenderer::new
                        : (EntityRendererProvider<LivingEntity>) PlainLivingRenderer::new);
            }
        }
        all.putAll(providers);
        Map<EntityType<?>, EntityRenderer<?>> built = new LinkedHashMap<>();
        all.forEach((type, provider) -> built.put(type, provider.m_174009_(context)));
        Map<String, EntityRenderer<? extends Player>> skins = new LinkedHashMap<>();
        skins.put("default", new PlayerRenderer(context, false));
        skins.put("slim", new PlayerRenderer(context, true));
        renderers.putAll(built);
        playerRenderers.putAll(skins);
        return new EntityRenderersEvent.AddLayers(built, skins, minecraft.entityModels);
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity, R extends EntityRenderer<? super T>> R m_114382_(T entity) {
        if (entity instanceof AbstractClientPlayer player) {
            EntityRenderer<? extends Player> renderer = playerRenderers.get(player.m_108564_());
            return (R) (renderer != null ? renderer : playerRenderers.get("default"));
        }
        return (R) renderers.get(entity.m_6095_());
    }

    /** Whether the entity is drawn from the camera at the position, as its renderer says. */
    public <E extends Entity> boolean m_114397_(E entity, Frustum frustum, double camX, double camY, double camZ) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        return renderer.m_5523_(entity, frustum, camX, camY, camZ);
    }

    /** The packed light the entity is drawn in, as its renderer says. */
    public <E extends Entity> int m_114394_(E entity, float partialTick) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        return renderer.m_114505_(entity, partialTick);
    }

    /** The camera's rotation, for billboards that face the camera. */
    public Quaternionf m_253208_() {
        return camera == null ? new Quaternionf() : camera.m_253121_();
    }

    public void m_114408_(Level level, Camera camera, Entity crosshairPickEntity) {
        this.level = level;
        this.camera = camera;
        this.crosshairPickEntity = crosshairPickEntity;
    }

    public void m_114468_(boolean renderShadow) {
        this.shouldRenderShadow = renderShadow;
    }

    /** Draws the entity at the position (relative to the camera) moved by its renderer's offset. */
    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float rotationYaw,
                                             float partialTick, PoseStack poseStack, MultiBufferSource buffers,
                                             int packedLight) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        Vec3 offset = renderer.m_7860_(entity, partialTick);
        poseStack.m_85836_();
        poseStack.m_85837_(x + offset.f_82479_, y + offset.f_82480_, z + offset.f_82481_);
        renderer.m_7392_(entity, rotationYaw, partialTick, poseStack, buffers, packedLight);
        poseStack.m_85849_();
    }

    /** Stands in for the game's renderer of a vanilla type that is not living (and for Goety's of its types): draws nothing. */
    public static final class PlainRenderer<T extends Entity> extends EntityRenderer<T> {
        public PlainRenderer(EntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        public ResourceLocation m_5478_(T entity) {
            return TextureAtlas.f_118259_;
        }
    }

    /**
     * Stands in for the game's renderer of a living vanilla type (and for Goety's of its mob types): its model a
     * biped (as the armor stand's, to which the mods add armor layers) whose parts have no cubes; its layers draw as
     * given.
     */
    public static final class PlainLivingRenderer<T extends LivingEntity> extends LivingEntityRenderer<T, HumanoidModel<T>> {
        public PlainLivingRenderer(EntityRendererProvider.Context context) {
            super(context, new HumanoidModel<>(new ModelPart(List.of(), Map.of("head", noCubes(), "hat", noCubes(),
                    "body", noCubes(), "right_arm", noCubes(), "left_arm", noCubes(), "right_leg", noCubes(),
                    "left_leg", noCubes()))), 0.5F);
        }

        private static ModelPart noCubes() {
            return new ModelPart(List.of(), Map.of());
        }

        @Override
        public ResourceLocation m_5478_(T entity) {
            return TextureAtlas.f_118259_;
        }
    }
}
