/*
 * Keeps each player's domain state in a compound under TAG in their persistent data: an age
 * counter while the domain is active, a flag for domains started by a sword, and a saved count of
 * cooldown ticks. A domain starts through armorDamaged or swordCritical. The player tick handler
 * then ages it, marks entities in range every 5 ticks, resends its state every 10 ticks and stops
 * it at DURATION. Lifecycle handlers save the chestplate cooldown before logout, death or cloning
 * and reapply it on login and respawn. Reading the cooldown requires the player's cooldown object
 * to implement VoidDomainCooldownClock.
 */
package com.renvivel.goeticlegacy.common.item.armor.domain;

import com.Polarice3.Goety.api.entities.IOwned;
import com.renvivel.goeticlegacy.common.item.armor.VoidArmorItem;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.voidarmor.PacketVoidDomain;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.utils.VoidMarkHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class VoidDomainService {
    private static final String TAG = "goeticlegacy_void_domain";
    private static final String ACTIVE = "activeAge";
    private static final String COOLDOWN = "cooldownTicks";
    private static final String SWORD = "swordTriggered";

    private VoidDomainService() { }

    private static CompoundTag state(ServerPlayer player) {
        // Creates an empty compound on first access, so every read and write below works on the
        // stored tag.
        if (!player.getPersistentData().m_128441_(TAG)) player.getPersistentData().m_128365_(TAG, new CompoundTag());
        return player.getPersistentData().m_128469_(TAG);
    }

    public static boolean active(LivingEntity entity) {
        // A domain started by a sword stays active without the full armor set. A domain started by
        // armor needs all four pieces every time this is checked.
        return entity instanceof ServerPlayer player && player.m_6084_() && !player.m_5833_()
            && (state(player).m_128471_(SWORD) || VoidArmorItem.countPieces(player) == 4)
            && state(player).m_128441_(ACTIVE) && state(player).m_128451_(ACTIVE) < VoidDomainRules.DURATION;
    }

    public static Vec3 center(LivingEntity entity) { return entity.m_20191_().m_82399_(); }

    public static void armorDamaged(ServerPlayer player, float healthAfterDamage) {
        int pieces = VoidArmorItem.countPieces(player);
        if (!player.m_6084_() || player.m_5833_() || healthAfterDamage <= 0F || pieces == 0) return;
        // With a maximum of 20 the threshold is 15, so a hit leaving 14 qualifies and then needs a
        // random float below 0.25.
        if (pieces == 4 && healthAfterDamage < player.m_21233_() * VoidDomainRules.ARMOR_HEALTH_THRESHOLD
            && ready(player) && player.m_217043_().m_188501_() < VoidDomainRules.ARMOR_TRIGGER_CHANCE) start(player, false);
    }

    /**
     * The sword path skips the four-piece requirement, but it still needs ready.
     */
    public static boolean swordCritical(ServerPlayer player) { return start(player, true); }

    private static boolean ready(ServerPlayer player) {
        // The ACTIVE key blocks a restart until stop or restoreCooldown removes it. The chestplate
        // cooldown blocks a restart until it runs out.
        return player.m_6084_() && !player.m_5833_() && !state(player).m_128441_(ACTIVE)
            && !player.m_36335_().m_41519_(ModItems.VOID_CHESTPLATE.get());
    }

    private static boolean start(ServerPlayer player, boolean sword) {
        if (!ready(player) || (!sword && VoidArmorItem.countPieces(player) != 4)) return false;
        // The age starts at 0, and the COOLDOWN of 160 ticks is saved at once so the stored count
        // matches the new cooldown.
        state(player).m_128405_(ACTIVE, 0);
        state(player).m_128379_(SWORD, sword);
        player.m_36335_().m_41524_(ModItems.VOID_CHESTPLATE.get(), VoidDomainRules.COOLDOWN);
        snapshotCooldown(player);
        broadcast(player, false);
        return true;
    }

    public static boolean affects(ServerPlayer owner, LivingEntity target) {
        if (!active(owner) || friendly(owner, target)) return false;
        // Both positions are bounding-box centres, and the age comes from the stored counter, so
        // the radius follows the envelope.
        Vec3 delta = center(target).m_82546_(center(owner));
        return VoidDomainRules.contains(delta.f_82479_, delta.f_82480_, delta.f_82481_, state(owner).m_128451_(ACTIVE));
    }

    public static boolean friendly(ServerPlayer owner, LivingEntity target) {
        // Each of the three checks below can return true on its own. For an IOwned target a failed
        // check falls through to the OwnableEntity check.
        if (owner == target || target.m_7307_(owner) || owner.m_7307_(target)) return true;
        if (target instanceof IOwned owned) {
            if (owner.m_20148_().equals(owned.getOwnerId())) return true;
            LivingEntity master = owned.getMasterOwner();
            if (master != null && (master == owner || master.m_7307_(owner) || owner.m_7307_(master))) return true;
        }
        if (target instanceof OwnableEntity pet) {
            if (owner.m_20148_().equals(pet.m_21805_())) return true;
            LivingEntity master = pet.m_269323_();
            // For an OwnableEntity the result is returned directly, so the final false is reached
            // only by targets of neither type.
            return master != null && (master.m_7307_(owner) || owner.m_7307_(master));
        }
        return false;
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Only the START phase of server players is handled. The cooldown is saved every tick,
        // even when no domain is active.
        if (event.phase != TickEvent.Phase.START || !(event.player instanceof ServerPlayer player)) return;
        snapshotCooldown(player);
        CompoundTag data = state(player);
        if (!data.m_128441_(ACTIVE)) return;
        if (!player.m_6084_() || player.m_5833_() || (!data.m_128471_(SWORD) && VoidArmorItem.countPieces(player) != 4)) { stop(player); return; }
        // The age is incremented before the comparison, so a stored 79 becomes 80 and stops the
        // domain; 79 is the last age ever stored.
        int age = data.m_128451_(ACTIVE) + 1;
        if (age >= VoidDomainRules.DURATION) { stop(player); return; }
        data.m_128405_(ACTIVE, age);
        // The search box matches the full-size cylinder. affects then narrows it to the current
        // scaled radius and removes friendly targets.
        if (age % 5 == 0) {
            Vec3 c = center(player);
            AABB area = new AABB(c.f_82479_ - VoidDomainRules.RADIUS, c.f_82480_ - VoidDomainRules.HALF_HEIGHT, c.f_82481_ - VoidDomainRules.RADIUS,
                c.f_82479_ + VoidDomainRules.RADIUS, c.f_82480_ + VoidDomainRules.HALF_HEIGHT, c.f_82481_ + VoidDomainRules.RADIUS);
            for (LivingEntity target : player.m_284548_().m_6443_(LivingEntity.class, area,
                living -> living.m_6084_() && !living.m_5833_())) if (affects(player, target)) VoidMarkHelper.apply(target);
        }
        // Resends the state every 10 ticks so clients stay in step with the server age.
        if (age % 10 == 0) broadcast(player, false);
    }

    public static void snapshotCooldown(ServerPlayer player) {
        // This runs every player tick, so a cooldown object lacking the interface fails on the
        // first tick instead of losing the count without notice.
        if (!(player.m_36335_() instanceof VoidDomainCooldownClock clock)) throw new IllegalStateException("Void domain vanilla cooldown clock mixin missing");
        state(player).m_128405_(COOLDOWN, clock.goeticlegacy$voidRemaining(ModItems.VOID_CHESTPLATE.get()));
    }

    private static void restoreCooldown(ServerPlayer player) {
        CompoundTag data = state(player);
        data.m_128473_(ACTIVE); data.m_128473_(SWORD);
        // The saved count is clamped to 0..COOLDOWN. A saved 40 reapplies 40 ticks, and a saved 0
        // leaves the cooldown alone.
        int remaining = Math.max(0, Math.min(VoidDomainRules.COOLDOWN, data.m_128451_(COOLDOWN)));
        if (remaining > 0) player.m_36335_().m_41524_(ModItems.VOID_CHESTPLATE.get(), remaining);
    }

    private static PacketVoidDomain packet(ServerPlayer player, boolean stop) {
        // The age is clamped to 0..DURATION, and a missing key is sent as 0.
        return new PacketVoidDomain(player.m_9236_().m_46472_().m_135782_(), player.m_19879_(), player.m_20148_(),
            Math.max(0, Math.min(VoidDomainRules.DURATION, state(player).m_128451_(ACTIVE))), stop);
    }

    private static void broadcast(ServerPlayer player, boolean stop) {
        ModNetwork.INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), packet(player, stop));
    }

    private static void stop(ServerPlayer player) {
        if (!state(player).m_128441_(ACTIVE)) return;
        // The stop packet is sent before the keys are removed, so it carries the last age. With no
        // active domain nothing is sent.
        broadcast(player, true);
        state(player).m_128473_(ACTIVE); state(player).m_128473_(SWORD);
    }

    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) { if (event.getEntity() instanceof ServerPlayer player) restoreCooldown(player); }
    /**
     * Logout and death save the cooldown before stopping, so login or respawn can reapply it.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer player) { snapshotCooldown(player); stop(player); } }
    @SubscribeEvent public static void death(LivingDeathEvent event) { if (event.getEntity() instanceof ServerPlayer player) { snapshotCooldown(player); stop(player); } }
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayer original && event.getEntity() instanceof ServerPlayer clone) {
            snapshotCooldown(original);
            // The clone gets a copy of the original's state with the active keys removed. It keeps
            // the saved cooldown, which respawn then reapplies.
            CompoundTag data = state(original).m_6426_(); data.m_128473_(ACTIVE); data.m_128473_(SWORD); clone.getPersistentData().m_128365_(TAG, data);
        }
    }
    @SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent event) { if (event.getEntity() instanceof ServerPlayer player) restoreCooldown(player); }
    /**
     * A dimension change ends the domain without saving the cooldown; the tick handler keeps the
     * saved count current.
     */
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { if (event.getEntity() instanceof ServerPlayer player) stop(player); }
    @SubscribeEvent public static void track(PlayerEvent.StartTracking event) {
        // A player who starts tracking an owner with an active domain gets one packet sent
        // straight to them, without waiting for the next 10-tick resend.
        if (event.getEntity() instanceof ServerPlayer viewer && event.getTarget() instanceof ServerPlayer owner && active(owner))
            ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> viewer), packet(owner, false));
    }
}
