/*
 * Turns the death of a boss or an ordinary mob into a soul tag written onto a soul carrier held by
 * the player credited with the kill. observe (death events) and observeDamage (lethal hits on
 * three slow-dying bosses) record candidates. finishTick, run per server tick, promotes early
 * receipts whose victim has reached its terminal state and hands every queued capture to commit,
 * which repeats each check before writing. Candidates sit in two static maps keyed by server and
 * then by victim UUID; the clear overloads drop entries for a server, a player or one stack. A
 * thread-local scope from redstoneControl is the only way a dismissed friendly redstone golem can
 * count as a capture.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.Polarice3.Goety.utils.SEHelper;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryCarrierPolicy;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryContentPolicy;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryItem;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.common.nightcube.api.NightCubeApi;
import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeEntryService;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeSummonUtil;
import com.renvivel.goeticlegacy.common.servant.effect.ServantAttackAttribution;
import com.renvivel.goeticlegacy.event.common.AdvancementUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static-only holder; the private constructor keeps it from being instantiated, and all state
 * lives in the static maps and the thread-local below.
 */
public final class LanternSoulCaptureService {
    private static final Logger LOGGER = LoggerFactory.getLogger(LanternSoulCaptureService.class);
    /**
     * Each registry id is resolved through ForgeRegistries.ENTITY_TYPES at every check rather than
     * cached. soulSource pairs each id with a LanternSoulKind; the friendly and hostile redstone
     * variants share a kind but keep their own ids.
     */
    private static final ResourceLocation BROOD = new ResourceLocation("goety", "brood_mother");
    private static final ResourceLocation ENDER_DRAGON =
            new ResourceLocation("minecraft", "ender_dragon");
    private static final ResourceLocation WITHER = new ResourceLocation("minecraft", "wither");
    private static final ResourceLocation APOSTLE = new ResourceLocation("goety", "apostle");
    private static final ResourceLocation CRONE = new ResourceLocation("goety", "crone");
    private static final ResourceLocation HERESIARCH =
            new ResourceLocation("goety", "heresiarch");
    private static final ResourceLocation VIZIER = new ResourceLocation("goety", "vizier");
    private static final ResourceLocation MINISTER = new ResourceLocation("goety", "minister");
    private static final ResourceLocation BONE_LORD =
            new ResourceLocation("goety", "bone_lord");
    private static final ResourceLocation SKULL_LORD =
            new ResourceLocation("goety", "skull_lord");
    private static final ResourceLocation WITHER_NECROMANCER =
            new ResourceLocation("goety", "wither_necromancer");
    private static final ResourceLocation WIGHT = new ResourceLocation("goety", "wight");
    private static final ResourceLocation ENDER_KEEPER =
            new ResourceLocation("goety", "ender_keeper");
    private static final ResourceLocation ENDERSENT = new ResourceLocation("goety", "endersent");
    private static final ResourceLocation REDSTONE_GOLEM =
            new ResourceLocation("goety", "redstone_golem");
    private static final ResourceLocation HOSTILE_REDSTONE_GOLEM =
            new ResourceLocation("goety", "hostile_redstone_golem");
    private static final ResourceLocation REDSTONE_MONSTROSITY =
            new ResourceLocation("goety", "redstone_monstrosity");
    private static final ResourceLocation HOSTILE_REDSTONE_MONSTROSITY =
            new ResourceLocation("goety", "hostile_redstone_monstrosity");
    /**
     * Persistent-data flag set on a victim after a successful commit; validVictim rejects any
     * victim carrying it, so one body yields at most one soul.
     */
    private static final String CLAIMED = "goeticlegacy:lantern_soul_claimed";
    /**
     * Captures waiting for the end of the tick. The inner LinkedHashMap keeps commit order equal
     * to observation order, and every insert uses putIfAbsent, so the first capture recorded for a
     * victim UUID wins. finishTick removes the whole server map before committing.
     */
    private static final Map<MinecraftServer, Map<UUID, Pending>> PENDING = new HashMap<>();
    /**
     * Lethal-hit receipts for the delayed bosses, held until the victim reaches its terminal
     * state. They are consumed by observe or finishTick and dropped after 2,400 ticks without
     * promotion.
     */
    private static final Map<MinecraftServer, Map<UUID, Early>> EARLY = new HashMap<>();

    private LanternSoulCaptureService() {
    }

    /**
     * Compared with equals in observe and commit, so a victim whose type no longer maps to the
     * same kind and id is not captured.
     */
    private record SoulSource(LanternSoulKind kind, ResourceLocation entityId) {
    }

    /**
     * Keeps the LivingDamageEvent object itself, so validEarlyDamage can later see a cancellation
     * or a lowered amount made after this receipt. lethalHealth is the victim's m_21223_ value at
     * the hit. The player and stack are held weakly; a cleared reference makes observe fall back
     * to its normal path and commit return.
     */
    private record Early(LivingEntity victim, WeakReference<ServerPlayer> owner,
                          WeakReference<ItemStack> stack, UUID vessel, SoulSource source,
                          DamageSource damageSource,
                          @Nullable LanternSoulApostleIdentity apostle, long observedTick,
                          LivingDamageEvent damage, float lethalHealth) {
    }

    /**
     * A capture ready for commit. event is null when the capture was promoted from EARLY without a
     * death event. snapshot is set only for GENERIC, apostle only for APOSTLE, and dismissal only
     * inside a redstone scope. Position and yaw are frozen at observation for the capture visual.
     */
    private record Pending(LivingEntity victim, @Nullable LivingDeathEvent event,
                            WeakReference<ServerPlayer> owner, WeakReference<ItemStack> stack,
                            UUID vessel, SoulSource source, DamageSource damageSource,
                            @Nullable LanternSoulGenericSnapshot snapshot,
                            @Nullable LanternSoulApostleIdentity apostle, long observedTick,
                            @Nullable RedstoneDismissal dismissal,
                            @Nullable LanternSoulVfxAppearance appearance,
                            Vec3 deathPosition, float deathYaw,
                            @Nullable Early lethalReceipt) {
    }

    /** Restores the enclosing redstone control when closed, however the admitted scope returns. */
    public interface RedstoneControlScope extends AutoCloseable {
        /**
         * Marks the admitted dismissal as returned; commit rejects a dismissal capture until this
         * has run. It does nothing when the scope admitted nothing.
         */
        void completed();

        /**
         * Puts back the control that was current when the scope opened. Nested scopes therefore
         * have to close in reverse order, as try-with-resources does.
         */
        @Override
        void close();
    }

    /**
     * Stores UUIDs, not entities, so validRedstoneDismissal can resolve controller and owner again
     * later. returned is the one mutable field and is flipped only by completed.
     */
    private static final class RedstoneDismissal {
        final UUID controller;
        final UUID victim;
        final UUID directOwner;
        final boolean batch;
        boolean returned;

        RedstoneDismissal(ServerPlayer player, LivingEntity victim, Entity owner, boolean batch) {
            this.controller = player.m_20148_();
            this.victim = victim.m_20148_();
            this.directOwner = owner.m_20148_();
            this.batch = batch;
        }
    }

    /**
     * Thread-local payload; currentRedstoneDismissal matches victim by identity, not by UUID.
     */
    private record RedstoneControl(ServerPlayer player, LivingEntity victim,
                                   RedstoneDismissal receipt) {
    }

    /**
     * Only dismissals running on the same thread as the scope see this value; observe reads it
     * while the death event fires inside the open scope.
     */
    private static final ThreadLocal<RedstoneControl> REDSTONE_CONTROL = new ThreadLocal<>();

    /**
     * Admits a friendly redstone golem's dismissal as a soul capture while the returned scope is open.
     * A batch dismissal additionally requires native batch eligibility and a direct owner.
     */
    public static RedstoneControlScope redstoneControl(@Nullable ServerPlayer player,
                                                      @Nullable Entity candidate, boolean batch) {
        // Saved so close can restore an enclosing scope.
        RedstoneControl parent = REDSTONE_CONTROL.get();
        RedstoneControl current = null;
        // Admission needs a player, a friendly redstone golem that passes m_6084_ and not
        // m_213877_, and an origin that is not a projection, vessel owner or temporary summon.
        if (player != null && candidate instanceof LivingEntity victim
                && friendlyRedstone(victim) && victim.m_6084_() && !victim.m_213877_()
                && !excludedRedstoneOrigin(victim)) {
            Entity owner = redstoneControlOwner(player, victim, batch);
            // A batch dismissal also needs nativeBatchEligible; redstoneControlOwner already
            // limits batch to direct ownership.
            if (owner != null && (!batch || nativeBatchEligible(player, victim))) {
                current = new RedstoneControl(player, victim,
                        new RedstoneDismissal(player, victim, owner, batch));
            }
        }
        // When nothing is admitted, the thread-local is cleared instead of keeping the parent. An
        // inner scope that is not admitted therefore hides an outer admission until it closes.
        if (current == null) {
            REDSTONE_CONTROL.remove();
        } else {
            REDSTONE_CONTROL.set(current);
        }
        // Effectively final copy for the anonymous scope; null when nothing was admitted.
        RedstoneControl admitted = current;
        return new RedstoneControlScope() {
            @Override
            public void completed() {
                if (admitted != null) {
                    admitted.receipt().returned = true;
                }
            }

            @Override
            public void close() {
                if (parent == null) {
                    REDSTONE_CONTROL.remove();
                } else {
                    REDSTONE_CONTROL.set(parent);
                }
            }
        };
    }

    /**
     * Eligible only for an IOwned golem with limited life whose entity and type are in neither of
     * the player's grounded lists from SEHelper. Any runtime failure counts as not eligible.
     */
    private static boolean nativeBatchEligible(ServerPlayer player, LivingEntity victim) {
        try {
            return victim instanceof IOwned owned && owned.isLimitedLife()
                    && !SEHelper.getGroundedEntities(player).contains(victim)
                    && !SEHelper.getGroundedEntityTypes(player).contains(victim.m_6095_());
        } catch (RuntimeException unavailableControl) {
            return false;
        }
    }

    @Nullable
    private static Entity redstoneControlOwner(ServerPlayer player, LivingEntity victim,
                                              boolean batch) {
        // Null unless the server check and ItemEffectQuery pass, the player is still the entry the
        // player list returns for its own UUID, both share a level, and the victim is IOwned.
        if (!player.f_8924_.m_18695_() || !ItemEffectQuery.available(player)
                || player.f_8924_.m_6846_().m_11259_(player.m_20148_()) != player
                || player.m_9236_() != victim.m_9236_() || !(victim instanceof IOwned owned)) {
            return null;
        }
        try {
            // Returns the player for direct ownership. Outside batch it also returns an
            // intermediate owner whose own true owner is the player, e.g. golem → summoner mob →
            // player yields the summoner. That returned entity becomes directOwner.
            LivingEntity owner = owned.getTrueOwner();
            if (owner == player) {
                return owner;
            }
            if (!batch && owner instanceof IOwned nested && nested.getTrueOwner() == player) {
                return owner;
            }
        } catch (RuntimeException unavailableOwner) {
            return null;
        }
        return null;
    }

    /**
     * Yields the receipt only for the exact entity admitted by the open scope and only for
     * DISMISSED damage; anything else gets null.
     */
    @Nullable
    private static RedstoneDismissal currentRedstoneDismissal(LivingEntity victim,
                                                             DamageSource source) {
        RedstoneControl control = REDSTONE_CONTROL.get();
        return control != null && control.victim() == victim
                && source.m_276093_(ModDamageSource.DISMISSED) ? control.receipt() : null;
    }

    /**
     * Runs at observe and again at commit. It looks up the controller by UUID and recomputes the
     * owner, so an ownership change between dismissal and commit, or a controller who has left,
     * fails the check.
     */
    private static boolean validRedstoneDismissal(LivingEntity victim, DamageSource source,
                                                 @Nullable RedstoneDismissal receipt) {
        if (receipt == null || !friendlyRedstone(victim)
                || !source.m_276093_(ModDamageSource.DISMISSED)
                || !victim.m_20148_().equals(receipt.victim)
                || !(victim.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(receipt.controller);
        Entity owner = player == null ? null : redstoneControlOwner(player, victim, receipt.batch);
        return owner != null && owner.m_20148_().equals(receipt.directOwner);
    }

    /**
     * Matches only the goety redstone_golem type; the hostile variant is handled as an ordinary
     * boss kill.
     */
    private static boolean friendlyRedstone(LivingEntity victim) {
        return victim.m_6095_() == ForgeRegistries.ENTITY_TYPES.getValue(REDSTONE_GOLEM);
    }

    /**
     * Origins that never yield a redstone soul: phylactery projections, vessel owners, support
     * summons, NightCube summons and the temporary_summon myriad origin. validVictim applies it to
     * both golem variants.
     */
    private static boolean excludedRedstoneOrigin(LivingEntity victim) {
        CompoundTag data = victim.getPersistentData();
        return PhylacteryItem.isProjectionEntity(victim)
                || data.m_128471_("PhylacteryProjection")
                || data.m_128441_("PhylacteryVesselOwner")
                || LanternSoulSupportSummons.marked(victim) || NightCubeSummonUtil.isNightCubeSummoned(victim)
                || "temporary_summon".equals(data.m_128461_("GLMyriadOrigin"));
    }

    /**
     * Server-side death hook. It first tries to finish an early receipt, then builds a fresh
     * capture from the killer's held carrier.
     */
    public static void observe(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().f_46443_) {
            return;
        }
        // A cancelled death also discards any early receipt for the victim, so EARLY cannot later
        // promote it.
        if (event.isCanceled()) {
            Map<UUID, Early> canceledEarly = EARLY.get(victim.m_20194_());
            if (canceledEarly != null) {
                canceledEarly.remove(victim.m_20148_());
                if (canceledEarly.isEmpty()) {
                    EARLY.remove(victim.m_20194_());
                }
            }
            return;
        }
        // The receipt is consumed here whether or not it is used, and an emptied server map is
        // dropped.
        Map<UUID, Early> early = EARLY.get(victim.m_20194_());
        Early earlyReceipt = early == null ? null : early.remove(victim.m_20148_());
        if (early != null && early.isEmpty()) {
            EARLY.remove(victim.m_20194_());
        }
        // A receipt that still holds and still maps to the same source is turned straight into a
        // capture with this event attached. Snapshot is left null because only the three delayed
        // bosses produce receipts and none is GENERIC; commit repeats every other check.
        if (earlyReceipt != null && validEarlyDamage(earlyReceipt)
                && earlyReceipt.source().equals(soulSource(victim))) {
            ServerPlayer owner = earlyReceipt.owner().get();
            ItemStack stack = earlyReceipt.stack().get();
            // If the player or stack reference was cleared, control falls through to the normal
            // path below.
            if (owner != null && stack != null) {
                PENDING.computeIfAbsent(owner.f_8924_, ignored -> new LinkedHashMap<>())
                        .putIfAbsent(victim.m_20148_(), new Pending(victim, event,
                                earlyReceipt.owner(), earlyReceipt.stack(), earlyReceipt.vessel(),
                                earlyReceipt.source(), earlyReceipt.damageSource(), null,
                                earlyReceipt.apostle(), earlyReceipt.observedTick(), null,
                                LanternSoulVisualService.deathAppearance(victim),
                                victim.m_20182_(), victim.m_146908_(), earlyReceipt));
                if (isDelayedBoss(victim)) {
                    LOGGER.info(
                            "[LanternCapture] final death receipt entity={} source={} owner={} tick={}",
                            ForgeRegistries.ENTITY_TYPES.getKey(victim.m_6095_()),
                            earlyReceipt.damageSource().m_269150_().m_203543_()
                                    .map(key -> key.m_135782_()).orElse(null),
                            owner.m_36316_().getName(), owner.f_8924_.m_129921_());
                }
                return;
            }
        }
        // Non-null only inside an admitted redstone scope for this exact victim.
        RedstoneDismissal dismissal = currentRedstoneDismissal(victim, event.getSource());
        if (!validVictim(victim, event.getSource(), dismissal)) {
            return;
        }
        SoulSource soulSource = soulSource(victim);
        if (soulSource == null) {
            return;
        }
        MinecraftServer server = victim.m_20194_();
        // Dismissals credit the scope's controller looked up by UUID. killer returns null for
        // DISMISSED damage, so a scope is the only way that damage reaches a player.
        ServerPlayer player = dismissal == null
                ? killer(event.getSource())
                : server == null ? null : server.m_6846_().m_11259_(dismissal.controller);
        if (player == null || !ItemEffectQuery.available(player) || player.m_9236_() != victim.m_9236_()) {
            return;
        }
        // Empty means neither held stack can take a soul now.
        ItemStack stack = receivingHand(player);
        if (stack.m_41619_()) {
            return;
        }
        // The ordinary-soul filter blocks GENERIC kinds only; bosses pass regardless.
        if (soulSource.kind() == LanternSoulKind.GENERIC
                && LanternSoulCaptureFilter.blocksOrdinary(player)) {
            return;
        }
        // The generic snapshot is sampled at death; a victim that cannot be sampled is not
        // captured.
        LanternSoulGenericSnapshot snapshot = soulSource.kind() == LanternSoulKind.GENERIC
                ? LanternSoulGenericSnapshot.sample(victim).orElse(null) : null;
        if (soulSource.kind() == LanternSoulKind.GENERIC && snapshot == null) {
            return;
        }
        // Apostle identity is sampled now, while the entity is still present, and written into the
        // payload at commit.
        LanternSoulApostleIdentity apostle = soulSource.kind() == LanternSoulKind.APOSTLE
                ? LanternSoulApostleIdentity.sample(victim) : null;
        if (soulSource.kind() == LanternSoulKind.APOSTLE && apostle == null) {
            return;
        }
        // A VesselId key that exists but does not read back as a UUID aborts instead of being
        // overwritten. A stack with no key gets a fresh random id, which commit later requires to
        // match.
        UUID id = LanternSoulData.vesselId(stack.m_41783_());
        if (id == null) {
            if (stack.m_41783_() != null && stack.m_41783_().m_128441_("VesselId")) {
                return;
            }
            id = UUID.randomUUID();
            stack.m_41784_().m_128362_("VesselId", id);
        }
        // Rejects a stack whose vessel id is shared with another vessel the player can reach.
        if (!LanternSoulCarrierPolicy.unique(PhylacteryCarrierPolicy.accessibleVessels(player), stack, id)) {
            return;
        }
        // putIfAbsent keeps the first capture when the same victim dies twice within one tick.
        PENDING.computeIfAbsent(player.f_8924_, ignored -> new LinkedHashMap<>())
                .putIfAbsent(victim.m_20148_(), new Pending(victim, event, new WeakReference<>(player),
                        new WeakReference<>(stack), id, soulSource, event.getSource(), snapshot,
                        apostle, player.f_8924_.m_129921_(), dismissal,
                        LanternSoulVisualService.deathAppearance(victim),
                        victim.m_20182_(), victim.m_146908_(), null));
    }

    /**
     * Only the three delayed bosses. Only a finite positive amount at least equal to the current
     * m_21223_ value passes; e.g. 30 against 25 records, 20 against 25 returns. Any normal
     * ownership, filter and vessel checks then apply.
     */
    public static void observeDamage(LivingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().f_46443_ || event.isCanceled() || !isDelayedBoss(victim)
                || !Float.isFinite(event.getAmount()) || event.getAmount() <= 0
                || !Float.isFinite(victim.m_21223_()) || victim.m_21223_() <= 0
                || victim.m_21223_() > event.getAmount()) {
            return;
        }
        MinecraftServer server = victim.m_20194_();
        // No dismissal is passed; a delayed boss is never a friendly redstone golem.
        if (server == null || !validVictim(victim, event.getSource())) {
            return;
        }
        SoulSource soulSource = soulSource(victim);
        ServerPlayer player = killer(event.getSource());
        if (soulSource == null || player == null || !ItemEffectQuery.available(player)
                || player.m_9236_() != victim.m_9236_()) {
            return;
        }
        ItemStack stack = receivingHand(player);
        if (stack.m_41619_()) {
            return;
        }
        // Sampled at the hit because a receipt can be committed from finishTick with no death
        // event.
        LanternSoulApostleIdentity apostle = soulSource.kind() == LanternSoulKind.APOSTLE
                ? LanternSoulApostleIdentity.sample(victim) : null;
        if (soulSource.kind() == LanternSoulKind.APOSTLE && apostle == null) {
            return;
        }
        // Same vessel-id handling as observe: an unreadable key aborts, and a missing key gets a
        // new random id.
        UUID id = LanternSoulData.vesselId(stack.m_41783_());
        if (id == null) {
            if (stack.m_41783_() != null && stack.m_41783_().m_128441_("VesselId")) {
                return;
            }
            id = UUID.randomUUID();
            stack.m_41784_().m_128362_("VesselId", id);
        }
        if (!LanternSoulCarrierPolicy.unique(
                PhylacteryCarrierPolicy.accessibleVessels(player), stack, id)) {
            return;
        }
        // An existing receipt is replaced only if it no longer holds or the victim has not entered
        // death. Otherwise the first one stays, with its observedTick and owner, through
        // putIfAbsent.
        Map<UUID, Early> early = EARLY.computeIfAbsent(server, ignored -> new LinkedHashMap<>());
        Early previous = early.get(victim.m_20148_());
        if (previous != null && (!validEarlyDamage(previous) || !enteredDeath(victim))) {
            early.remove(victim.m_20148_());
        }
        early.putIfAbsent(victim.m_20148_(), new Early(victim, new WeakReference<>(player),
                new WeakReference<>(stack), id, soulSource, event.getSource(), apostle,
                server.m_129921_(), event, victim.m_21223_()));
        LOGGER.info(
                "[LanternCapture] lethal receipt entity={} source={} owner={} tick={}",
                ForgeRegistries.ENTITY_TYPES.getKey(victim.m_6095_()),
                event.getSource().m_269150_().m_203543_().map(key -> key.m_135782_()).orElse(null),
                player.m_36316_().getName(), server.m_129921_());
    }

    /**
     * Checks the retained event again: not cancelled, finite, and still at least the recorded
     * value. A later handler that cuts 40 damage to 10 against 40 recorded invalidates the
     * receipt.
     */
    private static boolean validEarlyDamage(Early receipt) {
        return !receipt.damage().isCanceled() && Float.isFinite(receipt.damage().getAmount())
                && receipt.damage().getAmount() >= receipt.lethalHealth();
    }

    /**
     * Death has begun when m_21223_ is at or below zero, or for an EnderDragon when its current
     * phase type equals EnderDragonPhase.f_31386_.
     */
    private static boolean enteredDeath(LivingEntity victim) {
        return victim.m_21223_() <= 0 || victim instanceof EnderDragon dragon
                && dragon.m_31157_().m_31415_().m_7309_() == EnderDragonPhase.f_31386_;
    }

    /**
     * Boss types whose deaths are tracked from the lethal hit: f_20565_, Endersent and Apostle.
     */
    private static boolean isDelayedBoss(LivingEntity victim) {
        return victim.m_6095_() == EntityType.f_20565_
                || victim.m_6095_() == ForgeRegistries.ENTITY_TYPES.getValue(ENDERSENT)
                || victim.m_6095_() == ForgeRegistries.ENTITY_TYPES.getValue(APOSTLE);
    }

    /**
     * Runs once per server tick. It first settles EARLY, then commits or requeues everything in
     * PENDING.
     */
    public static void finishTick(MinecraftServer server) {
        Map<UUID, Early> early = EARLY.get(server);
        if (early != null) {
            Iterator<Map.Entry<UUID, Early>> iterator = early.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<UUID, Early> entry = iterator.next();
                Early receipt = entry.getValue();
                LivingEntity victim = receipt.victim();
                // Receipts are dropped once the hit no longer holds or the victim has not entered
                // death.
                if (!validEarlyDamage(receipt) || !enteredDeath(victim)) {
                    iterator.remove();
                    continue;
                }
                // Promoted with a null event once both the health rule and the type's terminal
                // rule hold; the receipt is kept as lethalReceipt so commit checks the hit again.
                if (terminalHealthAcceptable(victim) && earlyTerminal(victim)) {
                    PENDING.computeIfAbsent(server, ignored -> new LinkedHashMap<>())
                            .putIfAbsent(victim.m_20148_(), new Pending(victim, null,
                                    receipt.owner(), receipt.stack(), receipt.vessel(),
                                    receipt.source(), receipt.damageSource(), null,
                                    receipt.apostle(), receipt.observedTick(), null,
                                    LanternSoulVisualService.deathAppearance(victim),
                                    victim.m_20182_(), victim.m_146908_(), receipt));
                    iterator.remove();
                } else if (server.m_129921_() - receipt.observedTick() > 2_400L) {
                    iterator.remove();
                }
            }
            if (early.isEmpty()) EARLY.remove(server);
        }
        // Removing the whole map first means requeued dragon captures go into a fresh map for the
        // next tick and are not revisited in this loop.
        Map<UUID, Pending> pending = PENDING.remove(server);
        if (pending == null) {
            return;
        }
        for (Pending capture : pending.values()) {
            LivingEntity victim = capture.victim();
            // A dragon capture whose entity is not yet removed is requeued for the next tick if
            // every condition below still holds, and dropped if any fails.
            if (victim.m_6095_() == EntityType.f_20565_
                    && victim instanceof EnderDragon dragon && !dragon.m_213877_()) {
                ServerPlayer owner = capture.owner().get();
                ItemStack stack = capture.stack().get();
                // Same age limit as EARLY, measured from the capture's observedTick, together with
                // the checks commit will repeat. The dragon must pass m_21224_ or be in the same
                // phase enteredDeath tests.
                if (server.m_129921_() - capture.observedTick() > 2_400L
                        || (capture.event() != null
                        && capture.event().isCanceled())
                        || (capture.lethalReceipt() != null
                        && !validEarlyDamage(capture.lethalReceipt())) || owner == null
                        || stack == null
                        || !ItemEffectQuery.available(owner)
                        || server.m_6846_().m_11259_(owner.m_20148_()) != owner
                        || owner.m_9236_() != dragon.m_9236_()
                        || (owner.m_21205_() != stack
                        && owner.m_21206_() != stack)
                        || !capture.vessel().equals(
                        LanternSoulData.vesselId(stack.m_41783_()))
                        || !LanternSoulCarrierPolicy.unique(
                        PhylacteryCarrierPolicy.accessibleVessels(owner), stack,
                        capture.vessel())
                        || !LanternSoulData.canReceive(stack.m_41783_(),
                        dragon.m_9236_().m_46467_())
                        || !validVictim(dragon, capture.damageSource())
                        || (!dragon.m_21224_()
                        && dragon.m_31157_().m_31415_().m_7309_() != EnderDragonPhase.f_31386_)) {
                    continue;
                }
                PENDING.computeIfAbsent(server, ignored -> new LinkedHashMap<>())
                        .putIfAbsent(dragon.m_20148_(), capture);
                continue;
            }
            // Non-dragon captures, and dragons already removed, get exactly one commit attempt; a
            // failing check drops them for good.
            commit(server, capture);
        }
    }

    /**
     * Drops every queued capture and receipt for the server.
     */
    public static void clear(MinecraftServer server) {
        PENDING.remove(server);
        EARLY.remove(server);
    }

    /**
     * Also drops entries whose player reference was cleared, since commit could never use them.
     */
    public static void clear(ServerPlayer player) {
        Map<UUID, Pending> pending = PENDING.get(player.f_8924_);
        if (pending != null) {
            pending.values().removeIf(capture -> capture.owner().get() == null
                    || capture.owner().get() == player);
            if (pending.isEmpty()) PENDING.remove(player.f_8924_);
        }
        Map<UUID, Early> early = EARLY.get(player.f_8924_);
        if (early != null) {
            early.values().removeIf(capture -> capture.owner().get() == null
                    || capture.owner().get() == player);
            if (early.isEmpty()) EARLY.remove(player.f_8924_);
        }
    }

    /**
     * Matches player and stack by identity; entries for the player's other stacks remain.
     */
    public static void clear(ServerPlayer player, ItemStack stack) {
        Map<UUID, Pending> pending = PENDING.get(player.f_8924_);
        if (pending != null) {
            pending.values().removeIf(capture -> capture.owner().get() == player
                    && capture.stack().get() == stack);
            if (pending.isEmpty()) PENDING.remove(player.f_8924_);
        }
        Map<UUID, Early> early = EARLY.get(player.f_8924_);
        if (early != null) {
            early.values().removeIf(capture -> capture.owner().get() == player
                    && capture.stack().get() == stack);
            if (early.isEmpty()) EARLY.remove(player.f_8924_);
        }
    }

    /**
     * Final gate. Each condition seen at observation is checked again against the live player,
     * stack and victim, and any failure returns with nothing changed.
     */
    private static void commit(MinecraftServer server, Pending pending) {
        LivingEntity victim = pending.victim();
        ServerPlayer player = pending.owner().get();
        ItemStack stack = pending.stack().get();
        // Dismissal captures also need completed to have run and the same controller; vessel id,
        // held stack, carrier status and uniqueness are checked again because the stack may have
        // changed since observation.
        if (player == null || stack == null
                || (pending.event() != null && pending.event().isCanceled()) || !server.m_18695_()
                || (pending.lethalReceipt() != null
                && !validEarlyDamage(pending.lethalReceipt()))
                || server.m_6846_().m_11259_(player.m_20148_()) != player
                || !ItemEffectQuery.available(player)
                || player.m_9236_() != victim.m_9236_()
                || !terminalHealthAcceptable(victim)
                || !deathTerminal(victim) || !commitRemovalAllowed(victim)
                || !validVictim(victim, pending.damageSource(), pending.dismissal())
                || !pending.source().equals(soulSource(victim))
                || (pending.dismissal() != null && (!pending.dismissal().returned
                || !pending.dismissal().controller.equals(player.m_20148_())))
                || (pending.source().kind() == LanternSoulKind.GENERIC
                && LanternSoulCaptureFilter.blocksOrdinary(player))
                || (player.m_21205_() != stack && player.m_21206_() != stack)
                || !pending.vessel().equals(LanternSoulData.vesselId(stack.m_41783_()))
                || !LanternSoulData.canReceive(stack.m_41783_(), victim.m_9236_().m_46467_())
                || !LanternSoulCarrierPolicy.isSoulCarrier(stack)
                || !LanternSoulCarrierPolicy.unique(
                PhylacteryCarrierPolicy.accessibleVessels(player), stack, pending.vessel())) {
            return;
        }
        // GENERIC uses the snapshot taken at death, and other kinds use the kind's default
        // payload. Apostle identity is then added on top.
        CompoundTag payload;
        if (pending.source().kind() == LanternSoulKind.GENERIC) {
            if (pending.snapshot() == null) return;
            payload = pending.snapshot().payload();
        } else {
            payload = LanternSoulData.payload(pending.source().kind());
        }
        if (pending.source().kind() == LanternSoulKind.APOSTLE) {
            if (pending.apostle() == null) return;
            pending.apostle().write(payload);
        }
        // Tag state from before the reservation; it is put back if the reservation or the write
        // throws.
        CompoundTag before = stack.m_41783_() == null ? null
                : stack.m_41783_().m_6426_();
        try {
            // A refused reservation returns quietly with the stack untouched.
            if (!PhylacteryContentPolicy.tryReserveSoul(player, stack)) {
                return;
            }
            // The LanternSoul entry goes into a new tag that is then set on the stack, so a throw
            // before the set leaves the old tag in place.
            CompoundTag committed = stack.m_41784_().m_6426_();
            committed.m_128365_("LanternSoul", payload);
            stack.m_41751_(committed);
        } catch (RuntimeException failure) {
            stack.m_41751_(before);
            LOGGER.error("Unable to commit lantern soul", failure);
            return;
        }
        // Claim flag and inventory change are set only after the write succeeded, so a failed
        // commit leaves the victim open to capture again.
        victim.getPersistentData().m_128379_(CLAIMED, true);
        player.m_150109_().m_6596_();
        AdvancementUtil.award(player, "lantern_soul_capture", "capture");
        LanternSoulVisualService.captured(player, pending.vessel(), pending.source().kind(),
                pending.source().entityId(), pending.deathPosition(), pending.deathYaw(),
                pending.appearance());
        if (isDelayedBoss(victim)) {
            LOGGER.info("[LanternCapture] committed entity={} kind={} owner={} vessel={}",
                    ForgeRegistries.ENTITY_TYPES.getKey(victim.m_6095_()), pending.source().kind().id(),
                    player.m_36316_().getName(), pending.vessel());
        }
        // NightCube progress is best effort: a failure is logged and the captured soul is kept.
        try {
            NightCubeApi.recordSoulCaptured(player, pending.source().entityId());
            if (pending.source().kind() == LanternSoulKind.GENERIC) {
                NightCubeEntryService.signal(player, LanternSoulKind.GENERIC.correction(),
                        LanternSoulGenericEffects.CAPTURE_SIGNAL);
            }
        } catch (RuntimeException failure) {
            LOGGER.error("Captured lantern soul {}, but could not record NightCube progress",
                    pending.source().kind().id(), failure);
        }
    }

    /**
     * Specific types are matched first, in order; friendly redstone comes before hostile, and both
     * golem variants share REDSTONE_GOLEM. Anything else registered becomes GENERIC under its own
     * id, except players, unregistered types and phylactery projections.
     */
    @Nullable
    private static SoulSource soulSource(LivingEntity victim) {
        if (victim.m_6095_() == EntityType.f_20565_) {
            return new SoulSource(LanternSoulKind.ENDER_DRAGON, ENDER_DRAGON);
        }
        if (victim.m_6095_() == EntityType.f_20496_) {
            return new SoulSource(LanternSoulKind.WITHER, WITHER);
        }
        if (victim.m_6095_() == ForgeRegistries.ENTITY_TYPES.getValue(BROOD)) {
            return new SoulSource(LanternSoulKind.BROOD_MOTHER, BROOD);
        }
        if (victim.m_6095_() == ForgeRegistries.ENTITY_TYPES.getValue(APOSTLE))
            return new SoulSource(LanternSoulKind.APOSTLE, APOSTLE);
        if (victim.m_6095_() == ForgeRegistries.ENTITY_TYPES.getValue(VIZIER))
            return new SoulSource(LanternSoulKind.VIZIER, VIZIER);
        if (victim.m_6095_() == ForgeRegistries.ENTITY_TYPES.getValue(HERESIARCH))
            return new SoulSource(LanternSoulKind.HERESIARCH, HERESIARCH);
        if (victim.m_6095_() == ForgeRegistries.ENTITY_TYPES.getValue(CRONE))
            return new SoulSource(LanternSoulKind.CRONE, CRONE);
        if (victim.m_6095_() == ForgeRegistries.ENTITY_TYPES.getValue(MINISTER))
            return new SoulSource(LanternSoulKind.MINISTER, MINISTER);
        if (victim.m_6095_() == ForgeRegistries.ENTITY_TYPES.getValue(BONE_LORD))
            return new SoulSource(LanternSoulKind.BONE_LORD, BONE_LORD);
        if (victim.m_6095_() == ForgeRegistries.ENTITY_TYPES.getValue(SKULL_LORD))
            return new SoulSource(LanternSoulKind.SKULL_LORD, SKULL_LORD);
        if (victim.m_6095_() == ForgeRegistries.ENTITY_TYPES.getValue(WITHER_NECROMANCER))
            return new SoulSource(LanternSoulKind.WITHER_NECROMANCER, WITHER_NECROMANCER);
        if (victim.m_6095_() == ForgeRegistries.ENTITY_TYPES.getValue(WIGHT))
            return new SoulSource(LanternSoulKind.WIGHT, WIGHT);
        if (victim.m_6095_() == ForgeRegistries.ENTITY_TYPES.getValue(ENDER_KEEPER))
            return new SoulSource(LanternSoulKind.ENDER_KEEPER, ENDER_KEEPER);
        if (victim.m_6095_() == ForgeRegistries.ENTITY_TYPES.getValue(ENDERSENT))
            return new SoulSource(LanternSoulKind.ENDERSENT, ENDERSENT);
        if (friendlyRedstone(victim)) {
            return new SoulSource(LanternSoulKind.REDSTONE_GOLEM, REDSTONE_GOLEM);
        }
        if (victim.m_6095_() == ForgeRegistries.ENTITY_TYPES.getValue(HOSTILE_REDSTONE_GOLEM)) {
            return new SoulSource(LanternSoulKind.REDSTONE_GOLEM, HOSTILE_REDSTONE_GOLEM);
        }
        if (victim.m_6095_() == ForgeRegistries.ENTITY_TYPES.getValue(REDSTONE_MONSTROSITY)) {
            return new SoulSource(LanternSoulKind.REDSTONE_MONSTROSITY, REDSTONE_MONSTROSITY);
        }
        if (victim.m_6095_() == ForgeRegistries.ENTITY_TYPES
                .getValue(HOSTILE_REDSTONE_MONSTROSITY)) {
            return new SoulSource(LanternSoulKind.REDSTONE_MONSTROSITY,
                    HOSTILE_REDSTONE_MONSTROSITY);
        }
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(victim.m_6095_());
        if (victim instanceof Player || id == null || PhylacteryItem.isProjectionEntity(victim)) {
            return null;
        }
        return new SoulSource(LanternSoulKind.GENERIC, id);
    }

    /**
     * A dragon needs f_31084_ at 200 or more and removal reason KILLED. Others must not be
     * removed, except Apostle and Endersent, which may be removed with reason KILLED.
     */
    private static boolean commitRemovalAllowed(LivingEntity victim) {
        if (victim.m_6095_() == EntityType.f_20565_) {
            return victim instanceof EnderDragon dragon && dragon.f_31084_ >= 200
                    && victim.m_146911_() == Entity.RemovalReason.KILLED;
        }
        return !victim.m_213877_() || (victim.m_6095_()
                == ForgeRegistries.ENTITY_TYPES.getValue(APOSTLE)
                || victim.m_6095_() == ForgeRegistries.ENTITY_TYPES.getValue(ENDERSENT))
                && victim.m_146911_() == Entity.RemovalReason.KILLED;
    }

    /**
     * Endersent counts as terminal at f_20919_ 80 or more with reason KILLED, Apostle once removed
     * with reason KILLED; other types use the commit rules.
     */
    private static boolean earlyTerminal(LivingEntity victim) {
        if (victim.m_6095_() == ForgeRegistries.ENTITY_TYPES.getValue(ENDERSENT)) {
            return victim.f_20919_ >= 80
                    && victim.m_146911_() == Entity.RemovalReason.KILLED;
        }
        if (victim.m_6095_() == ForgeRegistries.ENTITY_TYPES.getValue(APOSTLE)) {
            return victim.m_213877_()
                    && victim.m_146911_() == Entity.RemovalReason.KILLED;
        }
        return deathTerminal(victim) && commitRemovalAllowed(victim);
    }

    /**
     * A dragon may commit with m_21223_ up to 1.0 once f_31084_ reaches 200 and it was removed as
     * KILLED; all others need m_21223_ at or below zero.
     */
    private static boolean terminalHealthAcceptable(LivingEntity victim) {
        if (victim instanceof EnderDragon dragon) {
            return dragon.f_31084_ >= 200
                    && victim.m_146911_() == Entity.RemovalReason.KILLED
                    && victim.m_21223_() <= 1.0F;
        }
        return victim.m_21223_() <= 0;
    }

    /**
     * True after m_21224_. Apostle also qualifies at zero m_21223_ when removed as KILLED, and a
     * dragon at f_31084_ 200 when removed as KILLED.
     */
    private static boolean deathTerminal(LivingEntity victim) {
        if (victim.m_21224_()) {
            return true;
        }
        if (victim.m_6095_() == ForgeRegistries.ENTITY_TYPES.getValue(APOSTLE)
                && victim.m_21223_() <= 0
                && victim.m_146911_() == Entity.RemovalReason.KILLED) {
            return true;
        }
        return victim instanceof EnderDragon dragon
                && dragon.f_31084_ >= 200
                && victim.m_146911_() == Entity.RemovalReason.KILLED;
    }

    private static boolean validVictim(LivingEntity victim, DamageSource source) {
        return validVictim(victim, source, null);
    }

    /**
     * Rejects unmapped victims, damage of types f_286979_ or f_268724_, victims already claimed,
     * and phylactery projections or vessel owners. Friendly golems then depend only on their
     * dismissal receipt; every other victim must be unowned and not dismissed.
     */
    private static boolean validVictim(LivingEntity victim, DamageSource source,
                                      @Nullable RedstoneDismissal dismissal) {
        CompoundTag data = victim.getPersistentData();
        if (soulSource(victim) == null || source.m_276093_(DamageTypes.f_286979_)
                || source.m_276093_(DamageTypes.f_268724_)
                || data.m_128471_(CLAIMED) || data.m_128471_("PhylacteryProjection")
                || data.m_128441_("PhylacteryVesselOwner")) {
            return false;
        }
        boolean redstone = friendlyRedstone(victim)
                || victim.m_6095_() == ForgeRegistries.ENTITY_TYPES.getValue(HOSTILE_REDSTONE_GOLEM);
        if (redstone && excludedRedstoneOrigin(victim)) {
            return false;
        }
        if (friendlyRedstone(victim)) {
            return validRedstoneDismissal(victim, source, dismissal);
        }
        return !source.m_276093_(ModDamageSource.DISMISSED) && hasNoOwner(victim);
    }

    /**
     * Any owner id on IOwned, or a non-null m_21805_ on OwnableEntity, counts as owned. A lookup
     * that throws also counts as owned, so no capture happens.
     */
    private static boolean hasNoOwner(LivingEntity victim) {
        try {
            if (victim instanceof IOwned owned && owned.getOwnerId() != null) {
                return false;
            }
            return !(victim instanceof OwnableEntity ownable)
                    || ownable.m_21805_() == null;
        } catch (RuntimeException invalidOwner) {
            return false;
        }
    }

    /**
     * Checks m_21205_ and then m_21206_; the first carrier that can receive wins. A stack whose
     * VesselId key exists but does not read as a UUID is skipped, and a readable id must be
     * unique. Returns the empty stack f_41583_ otherwise.
     */
    private static ItemStack receivingHand(ServerPlayer player) {
        for (ItemStack stack : new ItemStack[]{player.m_21205_(), player.m_21206_()}) {
            if (LanternSoulCarrierPolicy.isSoulCarrier(stack)
                    && LanternSoulData.canReceive(stack.m_41783_(),
                    player.m_9236_().m_46467_())) {
                UUID id = LanternSoulData.vesselId(stack.m_41783_());
                if ((id != null || stack.m_41783_() == null
                        || !stack.m_41783_().m_128441_("VesselId"))
                        && (id == null || LanternSoulCarrierPolicy.unique(
                        PhylacteryCarrierPolicy.accessibleVessels(player), stack, id))) {
                    return stack;
                }
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * Credits a direct player attacker first, then the owner given by servant attribution. Any
     * other living attacker gets no credit.
     */
    @Nullable
    private static ServerPlayer killer(DamageSource source) {
        if (source.m_276093_(ModDamageSource.DISMISSED)) return null;
        Entity attacker = source.m_7639_();
        if (attacker instanceof ServerPlayer player) return player;
        ServantAttackAttribution servant = ServantAttackAttribution.from(source);
        if (servant != null && servant.owner() instanceof ServerPlayer owner) return owner;
        if (attacker instanceof LivingEntity) return null;
        // Otherwise walks up to 16 owner links from attacker or direct entity: projectile owner,
        // IOwned true owner, or OwnableEntity owner. It stops at a living non-player, a removed
        // entity, a UUID seen before, an unknown type, or a throw; e.g. projectile → projectile →
        // player returns the player.
        Entity carrier = attacker != null ? attacker : source.m_7640_();
        HashSet<UUID> seen = new HashSet<>();
        for (int depth = 0; carrier != null && depth < 16; depth++) {
            if (carrier instanceof ServerPlayer player) return player;
            if (carrier instanceof LivingEntity || carrier.m_213877_()
                    || !seen.add(carrier.m_20148_())) {
                return null;
            }
            try {
                if (carrier instanceof Projectile projectile) {
                    carrier = projectile.m_19749_();
                } else if (carrier instanceof IOwned owned) {
                    carrier = owned.getTrueOwner();
                } else if (carrier instanceof OwnableEntity ownable) {
                    carrier = ownable.m_269323_();
                } else {
                    return null;
                }
            } catch (RuntimeException invalidOwner) {
                return null;
            }
        }
        return null;
    }
}
