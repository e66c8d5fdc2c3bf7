// Stand-in for Minecraft's net.minecraft.world.entity.EntityType (host type; only what the mod uses).
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.piglin.PiglinBrute;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.SpectralArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    // Every type built so far, by the name given to Builder.m_20712_ (the vanilla ones below are registered under it).
    private static final Map<ResourceLocation, EntityType<?>> BY_ID = new LinkedHashMap<>();

    /**
     * Most types here keep the builder's default tracking range of 5 chunks and update interval of
     * 3 ticks, where the game sets its own range for these types.
     */
    public static final EntityType<ArmorStand> f_20529_ = Builder.<ArmorStand>m_20704_(ArmorStand::new, MobCategory.MISC)
            .m_20699_(0.5F, 1.975F).m_20712_("minecraft:armor_stand");
    public static final EntityType<AbstractArrow> ARROW = Builder.<AbstractArrow>m_20710_(MobCategory.MISC)
            .m_20699_(0.5F, 0.5F).m_20712_("minecraft:arrow");
    public static final EntityType<net.minecraft.world.entity.vehicle.MinecartChest> CHEST_MINECART =
            Builder.<net.minecraft.world.entity.vehicle.MinecartChest>m_20704_(net.minecraft.world.entity.vehicle.MinecartChest::new,
                    MobCategory.MISC).m_20699_(0.98F, 0.7F).m_20702_(8).m_20712_("minecraft:chest_minecart");
    public static final EntityType<EnderDragon> f_20565_ = Builder.<EnderDragon>m_20704_(EnderDragon::new, MobCategory.MONSTER)
            .m_20719_().m_20699_(16.0F, 8.0F).m_20712_("minecraft:ender_dragon");
    public static final EntityType<net.minecraft.world.entity.monster.EnderMan> f_20566_ = Builder.<net.minecraft.world.entity.monster.EnderMan>m_20704_(
            net.minecraft.world.entity.monster.EnderMan::new, MobCategory.MONSTER).m_20699_(0.6F, 2.9F).m_20712_("minecraft:enderman");
    public static final EntityType<Mob> f_20567_ = Builder.<Mob>m_20710_(MobCategory.MONSTER)
            .m_20699_(0.4F, 0.3F).m_20712_("minecraft:endermite");
    public static final EntityType<Mob> f_20510_ = Builder.<Mob>m_20710_(MobCategory.CREATURE)
            .m_20699_(0.9F, 0.9F).m_20712_("minecraft:pig");
    public static final EntityType<Piglin> f_20511_ = Builder.<Piglin>m_20704_(Piglin::new, MobCategory.MONSTER)
            .m_20699_(0.6F, 1.95F).m_20712_("minecraft:piglin");
    public static final EntityType<PiglinBrute> f_20512_ = Builder.<PiglinBrute>m_20704_(PiglinBrute::new, MobCategory.MONSTER)
            .m_20699_(0.6F, 1.95F).m_20712_("minecraft:piglin_brute");
    public static final EntityType<Mob> f_20521_ = Builder.<Mob>m_20710_(MobCategory.MONSTER)
            .m_20719_().m_20699_(1.0F, 1.0F).m_20712_("minecraft:shulker");
    public static final EntityType<net.minecraft.world.entity.projectile.Arrow> f_20548_ = Builder.<net.minecraft.world.entity.projectile.Arrow>m_20704_(
            net.minecraft.world.entity.projectile.Arrow::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20712_("minecraft:arrow");
    public static final EntityType<SpectralArrow> SPECTRAL_ARROW = Builder.<SpectralArrow>m_20710_(MobCategory.MISC)
            .m_20699_(0.5F, 0.5F).m_20712_("minecraft:spectral_arrow");
    public static final EntityType<Warden> f_217015_ = Builder.<Warden>m_20704_(Warden::new, MobCategory.MONSTER)
            .m_20699_(0.9F, 2.9F).m_20719_().m_20712_("minecraft:warden");
    public static final EntityType<WitherBoss> f_20496_ = Builder.<WitherBoss>m_20704_(WitherBoss::new, MobCategory.MONSTER)
            .m_20719_().m_20699_(0.9F, 3.5F).m_20712_("minecraft:wither");
    public static final EntityType<WitherSkeleton> f_20497_ = Builder.<WitherSkeleton>m_20704_(WitherSkeleton::new, MobCategory.MONSTER)
            .m_20719_().m_20699_(0.7F, 2.4F).m_20712_("minecraft:wither_skeleton");
    public static final EntityType<net.minecraft.world.entity.monster.Zombie> f_20501_ = Builder.<net.minecraft.world.entity.monster.Zombie>m_20704_(
            net.minecraft.world.entity.monster.Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F).m_20702_(8).m_20712_("minecraft:zombie");
    /**
     * The game's player type is tracked to 32 chunks and updated every 2 ticks; this stub keeps
     * the builder's defaults.
     */
    public static final EntityType<Player> f_20532_ = Builder.<Player>m_20710_(MobCategory.MISC)
            .m_20698_().m_20716_().m_20699_(0.6F, 1.8F).m_20712_("minecraft:player");

    // The vanilla types above stand in the entity type registry under their ids, as in the game.
    static {
        for (EntityType<?> type : java.util.List.copyOf(BY_ID.values())) {
            net.minecraft.core.Registry.m_122965_(net.minecraft.core.registries.BuiltInRegistries.f_256780_, type.id, type);
        }
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final boolean serialize;
    private final boolean summon;
    private final boolean fireImmune;
    private final int clientTrackingRange;
    private final int updateInterval;
    private final EntityDimensions dimensions;
    private final ResourceLocation id;

    public EntityType(EntityFactory<T> factory, MobCategory category, boolean serialize, boolean summon,
                      boolean fireImmune, int clientTrackingRange, int updateInterval, EntityDimensions dimensions,
                      ResourceLocation id) {
        this.factory = factory;
        this.category = category;
        this.serialize = serialize;
        this.summon = summon;
        this.fireImmune = fireImmune;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.dimensions = dimensions;
        this.id = id;
        if (id != null) {
            BY_ID.put(id, this);
        }
    }

    /** The loot table its entities drop by default: &lt;namespace&gt;:entities/&lt;path&gt; of its id. */
    public ResourceLocation m_20677_() {
        return id == null ? new ResourceLocation("empty") : new ResourceLocation(id.m_135827_(), "entities/" + id.m_135815_());
    }

    /** Its id: the name it is registered under in the entity type registry (the builder's string is not it). */
    public static ResourceLocation m_20613_(EntityType<?> type) {
        return net.minecraft.core.registries.BuiltInRegistries.f_256780_.m_7981_(type);
    }

    public static Optional<EntityType<?>> m_20632_(String id) {
        return net.minecraft.core.registries.BuiltInRegistries.f_256780_.m_6612_(ResourceLocation.m_135820_(id));
    }

    /** Its mob category, as its builder was given it. */
    public MobCategory m_20674_() {
        return category;
    }

    /** clientTrackingRange: in chunks, how far players are sent entities of this type. */
    public int m_20681_() {
        return clientTrackingRange;
    }

    /** updateInterval: every how many ticks players are sent where entities of this type are. */
    public int m_20682_() {
        return updateInterval;
    }

    /**
     * Unlike the game, which returns null for a type that the level's enabled features leave out,
     * this stub creates whatever its factory makes.
     */
    public T m_20615_(Level level) {
        return factory == null ? null : factory.m_20721_(this, level);
    }

    public T create(Level level) {
        return m_20615_(level);
    }

    public T m_262496_(ServerLevel level, BlockPos pos, MobSpawnType spawnType) {
        return m_20592_(level, null, null, pos, spawnType, false, false);
    }

    /**
     * The stack, player, spawn type and both flags are ignored here. The game applies the stack's
     * data and name, aligns to the surface when asked and prepares a mob's spawn. This stub only
     * places the entity at the block's centre with a random yaw and adds it.
     */
    public T m_20592_(ServerLevel level, ItemStack stack, Player player, BlockPos pos, MobSpawnType spawnType,
                      boolean alignToSurface, boolean invertY) {
        T entity = m_20615_(level);
        if (entity == null) {
            return null;
        }
        entity.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D,
                level.f_46441_.m_188501_() * 360.0F, 0.0F);
        level.m_7967_(entity);
        return entity;
    }

    public static Optional<Entity> m_20642_(CompoundTag tag, Level level) {
        return m_20632_(tag.m_128461_("id")).map(type -> type.m_20615_(level)).map(entity -> {
            entity.m_20258_(tag);
            return entity;
        });
    }

    /**
     * An exception while an entry loads goes up to the caller here; the game catches it, logs it
     * and skips that entity.
     */
    public static Entity m_20645_(CompoundTag tag, Level level, Function<Entity, Entity> onLoaded) {
        Entity entity = m_20642_(tag, level).map(onLoaded).orElse(null);
        if (entity == null) {
            return null;
        }
        if (tag.m_128425_("Passengers", 9)) {
            ListTag passengers = tag.m_128437_("Passengers", 10);
            for (int i = 0; i < passengers.size(); i++) {
                Entity passenger = m_20645_(passengers.m_128728_(i), level, onLoaded);
                if (passenger != null) {
                    passenger.m_7998_(entity, true);
                }
            }
        }
        return entity;
    }

    public EntityDimensions m_20680_() {
        return dimensions;
    }

    public boolean m_20584_() {
        return serialize;
    }

    public boolean m_20672_() {
        return fireImmune;
    }

    public String m_20675_() {
        // A type without id gives entity.unregistered here, where the game's description id for a
        // missing key is entity.unregistered_sadface.
        return id == null ? "entity.unregistered" : "entity." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    public Component m_20676_() {
        return Component.m_237115_(m_20675_());
    }

    /** Whether the type is in the tag (the tags bound to its registry entry from data). */
    public boolean m_204039_(TagKey<EntityType<?>> tag) {
        return net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(this) != null
                && net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getDelegateOrThrow(this).m_203656_(tag);
    }

    @Override
    public String toString() {
        return id == null ? "entity.unregistered" : id.toString();
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private boolean serialize = true;
        private boolean summon = true;
        private boolean fireImmune;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;
        private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> m_20710_(MobCategory category) {
            return new Builder<>(null, category);
        }

        public Builder<T> m_20699_(float width, float height) {
            this.dimensions = EntityDimensions.m_20395_(width, height);
            return this;
        }

        public Builder<T> m_20698_() {
            this.summon = false;
            return this;
        }

        public Builder<T> m_20716_() {
            this.serialize = false;
            return this;
        }

        public Builder<T> m_20719_() {
            this.fireImmune = true;
            return this;
        }

        public Builder<T> m_20702_(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        public Builder<T> m_20717_(int interval) {
            this.updateInterval = interval;
            return this;
        }

        public EntityType<T> m_20712_(String id) {
            return new EntityType<>(factory, category, serialize, summon, fireImmune, clientTrackingRange,
                    updateInterval, dimensions, ResourceLocation.m_135820_(id));
        }
    }
}
