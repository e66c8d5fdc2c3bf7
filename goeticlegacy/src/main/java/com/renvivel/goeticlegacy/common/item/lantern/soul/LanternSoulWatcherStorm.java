/*
 * Runs a timed lightning storm for a player carrying an active ENDER_KEEPER soul. activate checks
 * a cooldown kept in the player's persistent data, ray-casts up to 24 blocks to choose a centre,
 * registers a Storm and starts a 1200-tick cooldown. onlineTick counts the cooldown down each tick
 * and ages the storm, striking the nearest legal living entity every interval ticks until age 160.
 * Each strike uses a throwaway VoidLightningTrap tagged so that derived can recognise its damage.
 * Storms live only in memory keyed by player, while the cooldown is stored in the PlayerPersisted
 * compound.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.common.entities.util.VoidLightningTrap;
import com.Polarice3.Goety.common.network.ModNetwork;
import com.Polarice3.Goety.common.network.server.SLightningBoltPacket;
import com.Polarice3.Goety.utils.ColorUtil;
import com.renvivel.goeticlegacy.network.prefab.PacketShowPrefabMessage;

import java.util.Comparator;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class LanternSoulWatcherStorm {
    /**
     * Remaining cooldown in ticks. Only onlineTick lowers it, so it counts down only while the
     * player is being ticked.
     */
    private static final String COOLDOWN = "goeticlegacy:lantern_watcher_storm_online_ticks";
    private static final String BOLT = "goeticlegacy:lantern_watcher_storm_bolt";
    /**
     * Allows at most one storm per player. Weak keys let a dropped player object take its storm
     * with it.
     */
    private static final Map<ServerPlayer, Storm> STORMS = new WeakHashMap<>();

    private LanternSoulWatcherStorm(){}

    /**
     * Creates the PlayerPersisted compound if it is missing or not a compound, so later writes
     * always land inside the player's root data.
     */
    private static CompoundTag saved(ServerPlayer player){
        CompoundTag root = player.getPersistentData();
        if (!root.m_128425_("PlayerPersisted", Tag.TAG_COMPOUND)) root.m_128365_("PlayerPersisted", new CompoundTag());
        return root.m_128469_("PlayerPersisted");
    }

    /**
     * Looks up the soul through LanternSoulActiveDispatcher.activeSources, and returns the first
     * ENDER_KEEPER or null.
     */
    private static LanternSoulCarrierPolicy.ActiveSoul soul(ServerPlayer player){
        return LanternSoulActiveDispatcher.activeSources(player).stream()
                .filter(soul -> soul.kind() == LanternSoulKind.ENDER_KEEPER)
                .findFirst()
                .orElse(null);
    }

    private static boolean valid(ServerPlayer player){
        return player.f_8924_.m_18695_()
                && player.m_6084_()
                && !player.m_213877_()
                && !player.m_5833_()
                && player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player;
    }

    public static int itemCooldownRemaining(ServerPlayer player){
        // Reads through the raw compound and does not call saved, so nothing is created. A missing
        // value reads as 0, and the result is clamped to the range 0 to 1200.
        return Math.max(0, Math.min(1200, player.getPersistentData().m_128469_("PlayerPersisted").m_128451_(COOLDOWN)));
    }

    public static boolean activate(ServerPlayer player){
        if (!valid(player)) return false;
        LanternSoulCarrierPolicy.ActiveSoul soul = soul(player);
        if (soul == null) return false;
        int cooldown = Math.max(0, Math.min(1200, saved(player).m_128451_(COOLDOWN)));
        if (cooldown > 0){
            PacketShowPrefabMessage.sendToPlayer(
                    player,
                    Component.m_237110_("message.goeticlegacy.watcher_storm.cooldown", (cooldown + 19) / 20),
                    1,
                    80
            );
            return false;
        }
        // Casting while a storm is already running restarts the full cooldown and reports success,
        // but leaves the running storm unchanged.
        if (STORMS.containsKey(player)){
            saved(player).m_128405_(COOLDOWN, 1200);
            return true;
        }

        ServerLevel level = player.m_284548_();
        Vec3 start = player.m_146892_();
        Vec3 end = start.m_82549_(player.m_20154_().m_82490_(24.0));
        // Every chunk the ray's box touches must pass the loaded check before the clip is run. A
        // failure still spends the cooldown through noPoint.
        if (!loaded(level, new AABB(start, end).m_82400_(0.01))) return noPoint(player);
        Vec3 center = level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_82450_();
        BlockPos pos = BlockPos.m_274446_(center);
        // 576 is 24 squared. The extra 0.001 allows for rounding when the clip lands exactly at
        // full range.
        if (center.m_82557_(start) > 576.001
                || level.m_151570_(pos)
                || !level.m_46805_(pos)
                || !level.m_6857_().m_61937_(pos)){
            return noPoint(player);
        }

        // The Storm keeps the centre, dimension and vessel id from this moment, so moving away or
        // swapping vessels later ends it instead of moving it.
        STORMS.put(
                player,
                new Storm(player, center, soul.context().correctionEnabled(LanternSoulKind.ENDER_KEEPER.correction()),
                        soul.vesselId())
        );
        saved(player).m_128405_(COOLDOWN, 1200);
        return true;
    }

    /**
     * Returns the storm's remaining visual ticks out of 160, or 0 when there is no storm or the
     * player is in a different dimension.
     */
    public static int visualTicks(ServerPlayer player){
        Storm storm = STORMS.get(player);
        return storm != null && storm.dimension.equals(player.m_9236_().m_46472_())
                ? Math.max(0, 160 - storm.age)
                : 0;
    }

    /**
     * A cast with no usable point still spends the full cooldown and returns true, so it counts as
     * used.
     */
    private static boolean noPoint(ServerPlayer player){
        saved(player).m_128405_(COOLDOWN, 1200);
        return true;
    }

    public static void onlineTick(ServerPlayer player){
        int cooldown = saved(player).m_128451_(COOLDOWN);
        // A stored value above 1200 is clamped before it is lowered, so 5000 becomes 1199.
        if (cooldown > 0) saved(player).m_128405_(COOLDOWN, Math.min(1200, cooldown) - 1);
        Storm storm = STORMS.get(player);
        if (storm == null) return;
        // The storm ends when the player fails valid, the vessel is no longer an ENDER_KEEPER
        // source, the dimension changed, or the level's m_46805_ check on the centre fails.
        if (!valid(player)
                || !sessionEligible(player, storm)
                || !storm.dimension.equals(player.m_9236_().m_46472_())
                || !player.m_284548_().m_46805_(BlockPos.m_274446_(storm.center))){
            clear(player);
            return;
        }
        storm.age++;
        // The cap matches the schedule. An interval of 20 fires at ages 20, 40 and so on up to
        // 160, giving 8 strikes, which is the cap of 8. A corrected interval of 10 gives 16, which
        // is its cap of 16.
        if (storm.age <= 160 && storm.age % storm.interval == 0 && storm.emitted < storm.cap){
            ServerLevel level = player.m_284548_();
            // Searches a box, then keeps only entities inside the circle. It picks the smallest
            // squared distance, and breaks ties by UUID so the choice is the same every time.
            LivingEntity target = level.m_6443_(
                            LivingEntity.class,
                            new AABB(storm.center, storm.center).m_82400_(storm.radius),
                            living -> living.m_20182_().m_82557_(storm.center) <= storm.radius * storm.radius &&
                                    legal(player, living)
                    )
                    .stream()
                    .min(
                            Comparator
                                    .comparingDouble((LivingEntity living) -> living.m_20182_().m_82557_(storm.center))
                                    .thenComparing(Entity::m_20148_)
                    )
                    .orElse(null);
            // emitted only goes up when a target is found, so ticks with no target do not use up
            // the cap.
            if (target != null){
                storm.emitted++;
                strike(player, target);
            }
        }
        // The storm ends at age 160 even if the cap was not reached.
        if (storm.age >= 160) clear(player);
    }

    /**
     * An entity owned by a player can be struck only if that owner is another player, the server's
     * m_129799_ check passes and the caster's m_7099_ check passes against the owner. Any
     * RuntimeException raised during these checks counts as not legal.
     */
    private static boolean legal(ServerPlayer player, LivingEntity target){
        try {
            if (!target.m_6097_() || !EntitySelector.f_20406_.test(target)) return false;
            if (!LanternSoulApostleCombat.validEnemy(player, target)) return false;
            if (!(target instanceof OwnableEntity ownable) || !(ownable.m_269323_() instanceof Player owner)) return true;
            return owner != player
                    && player.f_8924_.m_129799_()
                    && player.m_7099_(owner);
        } catch (RuntimeException invalidOwner){
            return false;
        }
    }

    private static void strike(ServerPlayer player, LivingEntity target){
        Storm storm = STORMS.get(player);
        // Everything is checked again right before the strike, including that the target is still
        // legal.
        if (!valid(player) || storm == null || !sessionEligible(player, storm) || !legal(player, target)) return;
        ServerLevel level = player.m_284548_();
        // The anonymous subclass overrides canHitEntity so that damageEntities can only hit the
        // chosen target, and only while it is still legal.
        VoidLightningTrap bolt = new VoidLightningTrap(
                level,
                target.m_20185_(),
                target.m_20186_(),
                target.m_20189_()
        ){
            @Override
            protected boolean canHitEntity(Entity entity){
                return entity == target && LanternSoulWatcherStorm.legal(player, target);
            }
        };
        bolt.setOwner(player);
        bolt.setDamage(6.0f);
        // This is the flag that derived reads to recognise damage from the bolt.
        bolt.getPersistentData().m_128379_(BOLT, true);
        try {
            bolt.damageEntities();
            SLightningBoltPacket packet = new SLightningBoltPacket(
                    bolt.m_20182_().m_82520_(0.0, 250.0, 0.0),
                    bolt.m_20182_(),
                    new ColorUtil(ChatFormatting.LIGHT_PURPLE),
                    10
            );
            ModNetwork.sentToTrackingEntityAndPlayer(target, packet);
        } finally {
            // Runs in finally, so the bolt gets m_146870_ even if dealing damage or sending the
            // packet throws.
            bolt.m_146870_();
        }
    }

    /**
     * Returns true only when the source's direct entity carries the bolt flag. A source with no
     * direct entity returns false.
     */
    public static boolean derived(DamageSource source){
        Entity direct = source.m_7640_();
        return direct != null
                && direct.getPersistentData().m_128471_(BOLT);
    }

    private static boolean loaded(ServerLevel level, AABB box){
        // The coordinate is floored before shifting right by 4 to get the chunk index, so -0.5
        // becomes -1 and lands in chunk -1.
        int minX = Mth.m_14107_(box.f_82288_) >> 4;
        int maxX = Mth.m_14107_(box.f_82291_) >> 4;
        int minZ = Mth.m_14107_(box.f_82290_) >> 4;
        int maxZ = Mth.m_14107_(box.f_82293_) >> 4;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (!level.m_7726_().m_5563_(x, z)) return false;
            }
        }
        return true;
    }

    /**
     * Ties the storm to the vessel id captured at activation. If that vessel is no longer an
     * active ENDER_KEEPER source, the storm is no longer eligible.
     */
    private static boolean sessionEligible(ServerPlayer player, Storm storm) {
        LanternSoulCarrierPolicy.ActiveSoul source =
                LanternSoulActiveDispatcher.activeSource(player, storm.vessel);
        return source != null && source.kind() == LanternSoulKind.ENDER_KEEPER;
    }

    /**
     * Clears only when the player's storm came from this vessel. Storms from other vessels are
     * left running.
     */
    public static void clearSource(ServerPlayer player, UUID vessel) {
        Storm storm = STORMS.get(player);
        if (storm != null && storm.vessel.equals(vessel)) clear(player);
    }

    public static void clear(ServerPlayer player){
        STORMS.remove(player);
    }

    public static void stop(MinecraftServer server){
        // Removes every storm whose player belongs to the given server.
        STORMS.keySet().removeIf(player -> player.f_8924_ == server);
    }

    /**
     * Copies the clamped cooldown to the replacement player and drops any storm on either player
     * object.
     */
    public static void cloneCooldown(ServerPlayer original, ServerPlayer replacement){
        saved(replacement).m_128405_(COOLDOWN, Math.max(0, Math.min(1200, saved(original).m_128451_(COOLDOWN))));
        clear(original);
        clear(replacement);
    }

    private static final class Storm {
        final UUID vessel;
        final ResourceKey<Level> dimension;
        final Vec3 center;
        final int radius;
        final int interval;
        final int cap;
        int age;
        int emitted;

        Storm(ServerPlayer player, Vec3 center, boolean corrected, UUID vessel){
            this.vessel = vessel;
            this.dimension = player.m_9236_().m_46472_();
            this.center = center;
            // With the correction, the radius rises from 12 to 16, strikes come every 10 ticks
            // instead of 20, and the cap rises from 8 to 16.
            this.radius = corrected ? 16 : 12;
            this.interval = corrected ? 10 : 20;
            this.cap = corrected ? 16 : 8;
        }
    }
}
