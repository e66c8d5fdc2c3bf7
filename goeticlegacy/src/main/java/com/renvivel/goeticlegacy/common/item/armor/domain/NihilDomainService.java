/*
 * Runs a timed, per-player Void domain on the server, started either by a chance roll in
 * armorDamaged when countPieces is 4 or by swordCritical. Its state lives in one compound in the
 * player's persistent data: the age, the sword flag, a parameter snapshot and a saved chestplate
 * cooldown. The player tick advances the age, marks living non-friendly entities inside the
 * envelope-scaled cylinder every five ticks and syncs clients every ten. Login, logout, death,
 * clone, respawn and dimension events snapshot, stop or restore that state.
 */
package com.renvivel.goeticlegacy.common.item.armor.domain;

import com.Polarice3.Goety.api.entities.IOwned;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.armor.NihilArmorItem;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.nihilarmor.PacketNihilDomain;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.utils.NihilMarkHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class NihilDomainService {
    /**
     * These are keys inside the TAG compound. ACTIVE holds the domain age in ticks, and its
     * presence alone marks a running domain.
     */
    private static final String TAG = "goeticlegacy_nihil_domain", ACTIVE = "activeAge", COOLDOWN = "cooldownTicks", SWORD = "swordTriggered", PARAMETERS = "parameters";

    private NihilDomainService() {}

    /**
     * Creates the compound on first use, so every caller gets a non-null state.
     */
    private static CompoundTag state(ServerPlayer p) {
        if (!p.getPersistentData().m_128441_(TAG))
            p.getPersistentData().m_128365_(TAG, new CompoundTag());
        return p.getPersistentData().m_128469_(TAG);
    }

    /**
     * An empty PARAMETERS compound, as left after stop, falls back to the defaults with an evasion
     * multiplier of 1.5.
     */
    private static NihilDomainRules.Parameters parameters(ServerPlayer p) {
        CompoundTag s = state(p).m_128469_(PARAMETERS);
        return s.m_128456_()
                ? new NihilDomainRules.Parameters(NihilDomainRules.DURATION, NihilDomainRules.RADIUS, NihilDomainRules.HALF_HEIGHT,
                1.5)
                : new NihilDomainRules.Parameters(s.m_128451_("duration"), s.m_128459_("radius"), s.m_128459_("halfHeight"),
                s.m_128459_("evasionMultiplier"));
    }

    /**
     * Non-players get 1.0; a player with no stored parameters gets the 1.5 default even while no
     * domain runs.
     */
    public static double evasionMultiplier(LivingEntity living) {
        return living instanceof ServerPlayer player ? parameters(player).evasionMultiplier() : 1.0;
    }

    /**
     * A sword-triggered domain stays active without the armor; otherwise all four pieces are
     * needed, and the age must be below the stored duration.
     */
    public static boolean active(LivingEntity living) {
        return living instanceof ServerPlayer p && p.m_6084_() && !p.m_5833_() && (state(p).m_128471_(SWORD) || NihilArmorItem.countPieces(p) == 4) &&
                state(p).m_128441_(ACTIVE) && state(p).m_128451_(ACTIVE) < parameters(p).duration();
    }

    public static Vec3 center(LivingEntity living) {
        return living.m_20191_().m_82399_();
    }

    public static void armorDamaged(ServerPlayer p, float after) {
        int pieces = NihilArmorItem.countPieces(p);
        if (!p.m_6084_() || p.m_5833_() || after <= 0 || pieces == 0)
            return;
        // Starts only with four pieces, a value below m_21233_() times the threshold (20 × 0.75
        // means under 15), readiness and a passing chance roll.
        if (pieces == 4 && after < p.m_21233_() * Config.read(Config.ITEMS.nihilDomain.armorHealthThreshold) &&
                ready(p) && p.m_217043_().m_188501_() < Config.read(Config.ITEMS.nihilDomain.armorTriggerChance))
            start(p, false);
    }

    public static boolean swordCritical(ServerPlayer p) {
        return start(p, true);
    }

    /**
     * Refuses a new start when the config disables the domain, while ACTIVE exists, or while
     * m_41519_ reports the chestplate.
     */
    private static boolean ready(ServerPlayer p) {
        return Config.read(Config.ITEMS.nihilDomain.enabled) && p.m_6084_() && !p.m_5833_() && !state(p).m_128441_(ACTIVE) &&
                !p.m_36335_().m_41519_(ModItems.NIHIL_CHESTPLATE.get());
    }

    private static boolean start(ServerPlayer p, boolean sword) {
        if (!ready(p) || !sword && NihilArmorItem.countPieces(p) != 4)
            return false;
        // Config is read once here and frozen into PARAMETERS, so later config changes do not
        // alter a running domain.
        var resolved = NihilDomainRules.configured();
        CompoundTag parameters = new CompoundTag();
        parameters.m_128405_("duration", resolved.duration());
        parameters.m_128347_("radius", resolved.radius());
        parameters.m_128347_("halfHeight", resolved.halfHeight());
        parameters.m_128347_("evasionMultiplier", resolved.evasionMultiplier());
        state(p).m_128365_(PARAMETERS, parameters);
        state(p).m_128405_(ACTIVE, 0);
        state(p).m_128379_(SWORD, sword);
        // The chestplate cooldown starts at activation, and snapshotCooldown stores it before
        // clients are told.
        p.m_36335_().m_41524_(ModItems.NIHIL_CHESTPLATE.get(), Config.read(Config.ITEMS.nihilDomain.cooldownTicks));
        snapshotCooldown(p);
        broadcast(p, false);
        return true;
    }

    public static boolean affects(ServerPlayer owner, LivingEntity target) {
        if (!active(owner) || friendly(owner, target))
            return false;
        // The offset between box centers is tested against the cylinder at the stored age, so the
        // reach follows the envelope.
        Vec3 offset = center(target).m_82546_(center(owner));
        return parameters(owner).contains(offset.f_82479_, offset.f_82480_, offset.f_82481_, state(owner).m_128451_(ACTIVE));
    }

    public static boolean friendly(ServerPlayer owner, LivingEntity target) {
        // Self, m_7307_ in either direction, a matching owner id or a related master all count as
        // friendly, for both owned-entity kinds.
        if (owner == target || target.m_7307_(owner) || owner.m_7307_(target)) return true;
        if (target instanceof IOwned owned) {
            if (owner.m_20148_().equals(owned.getOwnerId())) return true;
            LivingEntity master = owned.getMasterOwner();
            if (master != null && (master == owner || master.m_7307_(owner) || owner.m_7307_(master))) return true;
        }
        if (target instanceof OwnableEntity ownable) {
            if (owner.m_20148_().equals(ownable.m_21805_())) return true;
            LivingEntity master = ownable.m_269323_();
            return master != null && (master.m_7307_(owner) || owner.m_7307_(master));
        }
        return false;
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent e) {
        // Handles only the START phase, and only for server players.
        if (e.phase != TickEvent.Phase.START || !(e.player instanceof ServerPlayer p))
            return;
        // The cooldown is snapshotted every tick, even with no domain running, so the saved value
        // is current whenever the player leaves.
        snapshotCooldown(p);
        var data = state(p);
        if (!data.m_128441_(ACTIVE))
            return;
        // Losing the armor ends an armor-triggered domain partway through; a sword-triggered one
        // ignores the armor.
        if (!p.m_6084_() || p.m_5833_() || !data.m_128471_(SWORD) && NihilArmorItem.countPieces(p) != 4) {
            stop(p);
            return;
        }
        var parameters = parameters(p);
        int age = data.m_128451_(ACTIVE) + 1;
        // With duration 80, the stored age runs from 1 to 79, and the domain stops on the tick it
        // would reach 80.
        if (age >= parameters.duration()) {
            stop(p);
            return;
        }
        data.m_128405_(ACTIVE, age);
        // Every fifth tick marks entities; with duration 80, that happens at ages 5 through 75.
        if (age % 5 == 0) {
            Vec3 c = center(p);
            // This square box only bounds the full-radius cylinder; affects then applies the
            // exact, envelope-scaled test.
            AABB volume = new AABB(c.f_82479_ - parameters.radius(), c.f_82480_ - parameters.halfHeight(), c.f_82481_ - parameters.radius(),
                    c.f_82479_ + parameters.radius(), c.f_82480_ + parameters.halfHeight(), c.f_82481_ + parameters.radius());
            for (LivingEntity target : p.m_284548_().m_6443_(LivingEntity.class, volume,
                    t -> t.m_6084_() && !t.m_5833_()))
                if (affects(p, target))
                    NihilMarkHelper.apply(target);
        }
        // Clients get a refresh every ten ticks, in addition to the start and stop packets.
        if (age % 10 == 0)
            broadcast(p, false);
    }

    public static void snapshotCooldown(ServerPlayer p) {
        // Throws when m_36335_() lacks NihilDomainCooldownClock, rather than saving a wrong value.
        if (!(p.m_36335_() instanceof NihilDomainCooldownClock clock))
            throw new IllegalStateException("Void domain vanilla cooldown clock mixin missing");
        state(p).m_128405_(COOLDOWN, clock.goeticlegacy$voidRemaining(ModItems.NIHIL_CHESTPLATE.get()));
    }

    private static void restoreCooldown(ServerPlayer p) {
        // Clears any leftover domain keys first, so a restored player never resumes a domain.
        CompoundTag data = state(p);
        data.m_128473_(ACTIVE);
        data.m_128473_(SWORD);
        data.m_128473_(PARAMETERS);
        // The saved ticks are clamped to [0, configured cooldown]. For example, 200 saved with a
        // 160 setting restores 160, and 0 sets nothing.
        int remaining = Math.max(0, Math.min(Config.read(Config.ITEMS.nihilDomain.cooldownTicks), data.m_128451_(COOLDOWN)));
        if (remaining > 0)
            p.m_36335_().m_41524_(ModItems.NIHIL_CHESTPLATE.get(), remaining);
    }

    private static PacketNihilDomain packet(ServerPlayer p, boolean stop) {
        // The age sent is clamped to [0, duration], alongside the stored shape values.
        return new PacketNihilDomain(p.m_9236_().m_46472_().m_135782_(), p.m_19879_(), p.m_20148_(),
                Math.max(0, Math.min(parameters(p).duration(), state(p).m_128451_(ACTIVE))), stop,
                parameters(p).duration(), parameters(p).radius(), parameters(p).halfHeight());
    }

    private static void broadcast(ServerPlayer p, boolean stop) {
        ModNetwork.INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> p), packet(p, stop));
    }

    private static void stop(ServerPlayer p) {
        if (!state(p).m_128441_(ACTIVE))
            return;
        // The broadcast must come before the keys are removed, because packet reads the age and
        // PARAMETERS, which would otherwise fall back to 0 and the defaults.
        broadcast(p, true);
        state(p).m_128473_(ACTIVE);
        state(p).m_128473_(SWORD);
        state(p).m_128473_(PARAMETERS);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p)
            restoreCooldown(p);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            // The snapshot is taken before stop, so the saved cooldown survives until the next
            // login restores it.
            snapshotCooldown(p);
            stop(p);
        }
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            // Saves the cooldown for clone to carry over, then ends the domain.
            snapshotCooldown(p);
            stop(p);
        }
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone e) {
        if (!(e.getOriginal() instanceof ServerPlayer original) || !(e.getEntity() instanceof ServerPlayer copy))
            return;
        snapshotCooldown(original);
        // Only the domain keys are removed from what the new player receives, leaving the COOLDOWN
        // snapshot for respawn to reapply.
        CompoundTag data = state(original).m_6426_();
        data.m_128473_(ACTIVE);
        data.m_128473_(SWORD);
        data.m_128473_(PARAMETERS);
        copy.getPersistentData().m_128365_(TAG, data);
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent e) {
        if (e.getEntity() instanceof ServerPlayer p)
            restoreCooldown(p);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        // Changing dimension ends any running domain.
        if (e.getEntity() instanceof ServerPlayer p)
            stop(p);
    }

    @SubscribeEvent
    public static void track(PlayerEvent.StartTracking e) {
        // A viewer that starts tracking an active owner gets the current state at once, rather
        // than waiting for the next ten-tick refresh.
        if (e.getEntity() instanceof ServerPlayer viewer && e.getTarget() instanceof ServerPlayer owner && active(owner))
            ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> viewer), packet(owner, false));
    }
}
