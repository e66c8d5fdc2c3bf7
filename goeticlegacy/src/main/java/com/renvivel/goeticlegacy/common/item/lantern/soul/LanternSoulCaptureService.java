/*
 * Stores the soul of a dying entity in a soul-carrier stack held by the responsible player, and
 * defers the write to finishTick. Ordinary deaths go through a DeathCycle kept on the entity:
 * healthCommitted or beginNativeDeath choose the vessel, and endNativeDeath queues a Pending
 * capture. Redstone-golem dismissals and the three delayed bosses go through observe instead, and
 * observeDamage records Early lethal-hit receipts that finishTick promotes once the boss is
 * terminal. finishTick then drains each server's queue, and commit re-checks player, stack, vessel
 * id and victim before writing and marking the victim claimed. The clear overloads drop state tied
 * to a server, a player or a stack.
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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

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

public final class LanternSoulCaptureService {
    private static final Logger LOGGER = LoggerFactory.getLogger(LanternSoulCaptureService.class);
    /**
     * Registry ids of the entity types that get a dedicated LanternSoulKind in soulSource; any
     * other registered non-player type falls back to GENERIC. The id is also the entityId stored
     * with the capture and passed to the visuals and NightCube progress.
     */
    private static final ResourceLocation BROOD = new ResourceLocation("goety", "brood_mother");
    private static final ResourceLocation ENDER_DRAGON = new ResourceLocation("minecraft", "ender_dragon");
    private static final ResourceLocation WITHER = new ResourceLocation("minecraft", "wither");
    private static final ResourceLocation APOSTLE = new ResourceLocation("goety", "apostle");
    private static final ResourceLocation CRONE = new ResourceLocation("goety", "crone");
    private static final ResourceLocation HERESIARCH = new ResourceLocation("goety", "heresiarch");
    private static final ResourceLocation VIZIER = new ResourceLocation("goety", "vizier");
    private static final ResourceLocation MINISTER = new ResourceLocation("goety", "minister");
    private static final ResourceLocation BONE_LORD = new ResourceLocation("goety", "bone_lord");
    private static final ResourceLocation SKULL_LORD = new ResourceLocation("goety", "skull_lord");
    private static final ResourceLocation WITHER_NECROMANCER = new ResourceLocation("goety", "wither_necromancer");
    private static final ResourceLocation WIGHT = new ResourceLocation("goety", "wight");
    private static final ResourceLocation ENDER_KEEPER = new ResourceLocation("goety", "ender_keeper");
    private static final ResourceLocation ENDERSENT = new ResourceLocation("goety", "endersent");
    private static final ResourceLocation REDSTONE_GOLEM = new ResourceLocation("goety", "redstone_golem");
    private static final ResourceLocation HOSTILE_REDSTONE_GOLEM =
            new ResourceLocation("goety", "hostile_redstone_golem");
    private static final ResourceLocation REDSTONE_MONSTROSITY =
            new ResourceLocation("goety", "redstone_monstrosity");
    private static final ResourceLocation HOSTILE_REDSTONE_MONSTROSITY =
            new ResourceLocation("goety", "hostile_redstone_monstrosity");
    /**
     * Persistent-data flag that commit sets on the victim after a soul is written. validVictim
     * rejects any victim carrying it, so later commits for the same entity fail even if several
     * paths queued it.
     */
    private static final String CLAIMED = "goeticlegacy:lantern_soul_claimed";
    /**
     * Captures waiting for finishTick, per server and keyed by the victim object. LinkedHashMap
     * keeps enqueue order for the commit loop. Every writer uses putIfAbsent, so the first capture
     * queued for a victim wins until finishTick drains the map.
     */
    private static final Map<MinecraftServer, Map<LivingEntity, Pending>> PENDING = new HashMap<>();
    /**
     * Lethal-hit receipts for delayed bosses, per server and keyed by the victim's UUID. observe
     * and finishTick turn them into Pending captures. finishTick drops them when they stop being
     * valid or after 2,400 ticks.
     */
    private static final Map<MinecraftServer, Map<UUID, Early>> EARLY = new HashMap<>();
    /**
     * Death cycles that still hold a ReceivingVessel, per server, so revokeVessels can strip the
     * vessel when its player or stack is cleared. The set is backed by a WeakHashMap, so it does
     * not by itself keep a cycle alive.
     */
    private static final Map<MinecraftServer, Set<DeathCycle>> UNCONSUMED = new HashMap<>();
    /**
     * Per-entity storage reached by casting the victim, so every LivingEntity passed to the cycle
     * methods must implement it or the cast throws ClassCastException. It holds the entity's
     * current DeathCycle. goeticLegacy$nativeDeathStarted is what commit requires for a
     * native-path capture whose victim is not yet removed.
     */
    public interface NativeDeathState {
        boolean goeticLegacy$nativeDeathStarted();
        @Nullable
        DeathCycle goeticLegacy$lanternDeathCycle();
        void goeticLegacy$lanternDeathCycle(@Nullable DeathCycle cycle);
    }
    /**
     * The player and stack chosen to receive a soul, the vessel id stamped on that stack, and the
     * damage source the vessel was chosen for. The references are weak, so a player or stack that
     * is gone makes commit return without writing.
     */
    private record ReceivingVessel(WeakReference<ServerPlayer> owner,
                                   WeakReference<ItemStack> stack,
                                   UUID id,
                                   DamageSource source) {}
    /**
     * One death of one entity, stored on the entity through NativeDeathState. A null vessel still
     * marks the death as handled, so beginNativeDeath does not create a second cycle. clearReceipt
     * and revokeVessels null the vessel to keep the cycle from being enqueued.
     */
    public static final class DeathCycle {
        @Nullable
        private ReceivingVessel vessel;
        /**
         * Set the first time beginNativeDeath hands the cycle out, and preset by joined, so later
         * death events in the same cycle get null.
         */
        private boolean eventSeen;
        private DeathCycle(@Nullable ReceivingVessel vessel) { this.vessel = vessel; }
    }
    /**
     * Records compare by value, so observe and commit can confirm that the victim still maps to
     * the same kind and id it was queued with.
     */
    private record SoulSource(LanternSoulKind kind, ResourceLocation entityId) {}
    /**
     * The LivingDamageEvent itself is kept so validEarlyDamage can re-read it after later handlers
     * may have cancelled or reduced it. lethalHealth is the victim's m_21223_ value before the
     * hit, and the final amount must still reach it.
     */
    private record Early(LivingEntity victim,
                         WeakReference<ServerPlayer> owner,
                         WeakReference<ItemStack> stack,
                         UUID vessel,
                         SoulSource source,
                         DamageSource damageSource,
                         @Nullable LanternSoulApostleIdentity apostle,
                         long observedTick, LivingDamageEvent damage, float lethalHealth) {}
    /**
     * event is null when finishTick promotes an Early receipt on its own. snapshot is set only for
     * GENERIC souls and apostle only for APOSTLE souls. dismissal marks redstone-golem dismissals,
     * lethalReceipt links back to the Early receipt, and cycle is set only by endNativeDeath.
     * Position, yaw and appearance are sampled when the capture is queued, so the visual uses the
     * place of death.
     */
    private record Pending(LivingEntity victim,
                           @Nullable LivingDeathEvent event,
                           WeakReference<ServerPlayer> owner,
                           WeakReference<ItemStack> stack,
                           UUID vessel,
                           SoulSource source,
                           DamageSource damageSource,
                           @Nullable LanternSoulGenericSnapshot snapshot,
                           @Nullable LanternSoulApostleIdentity apostle,
                           long observedTick, @Nullable RedstoneDismissal dismissal, @Nullable LanternSoulVfxAppearance appearance,
                           Vec3 deathPosition,
                           float deathYaw,@Nullable Early lethalReceipt,
                           @Nullable DeathCycle cycle) {}

    /**
     * Returned by redstoneControl for try-with-resources use. completed() must be called once the
     * dismissal has gone through, because commit refuses a dismissal capture whose receipt was
     * never marked returned. close() restores the previous thread-local control.
     */
    public interface RedstoneControlScope extends AutoCloseable {
        void completed();
        @Override
        void close();
    }
    private LanternSoulCaptureService() {}
    /**
     * Identity of one authorized golem dismissal, kept as UUIDs. validRedstoneDismissal uses them
     * to resolve the controller again and to require the golem's owner to be unchanged.
     */
    private static final class RedstoneDismissal {
        final UUID controller, victim, directOwner;
        final boolean batch;
        /**
         * Set only by RedstoneControlScope.completed; commit rejects a dismissal capture while it
         * is false.
         */
        boolean returned;
        RedstoneDismissal(ServerPlayer player, LivingEntity victim, Entity owner, boolean batch) {
            controller = player.m_20148_();
            this.victim = victim.m_20148_();
            directOwner = owner.m_20148_();
            this.batch = batch;
        }
    }
    private record RedstoneControl(ServerPlayer player, LivingEntity victim, RedstoneDismissal receipt) {}
    /**
     * The dismissal authorized on the current thread. It only affects death events raised on this
     * thread while a scope is open, read through currentRedstoneDismissal.
     */
    private static final ThreadLocal<RedstoneControl> REDSTONE_CONTROL = new ThreadLocal<>();

    /**
     * Opens a scope that authorizes capturing a friendly redstone golem the player is dismissing.
     * A control is admitted only for a golem that passes the m_6084_ and m_213877_ checks, is not
     * of excluded origin, and has an owner accepted by redstoneControlOwner. Batch dismissals also
     * need nativeBatchEligible. Null arguments or a rejected candidate yield a scope that admits
     * nothing.
     */
    public static RedstoneControlScope redstoneControl(
            @Nullable ServerPlayer player, @Nullable Entity candidate, boolean batch) {
        RedstoneControl parent = REDSTONE_CONTROL.get();
        RedstoneControl current = null;
        if (player != null && candidate instanceof LivingEntity victim
                && friendlyRedstone(victim) && victim.m_6084_() && !victim.m_213877_()
                && !excludedRedstoneOrigin(victim)) {
            Entity owner = redstoneControlOwner(player, victim, batch);
            if (owner != null && (!batch || nativeBatchEligible(player, victim)))
                current = new RedstoneControl(player, victim, new RedstoneDismissal(player, victim,
                        owner, batch));
        }
        // A rejected candidate clears the thread-local instead of inheriting the parent, so an
        // outer authorization never applies inside this scope; close() puts the parent back.
        if (current == null) REDSTONE_CONTROL.remove();
        else REDSTONE_CONTROL.set(current);
        RedstoneControl admitted = current;
        // The scope restores the enclosing control on close so nested dismissals keep their context.
        return new RedstoneControlScope() {
            // Marks the admitted receipt returned; it does nothing when no control was admitted.
            @Override public void completed() { if (admitted != null) admitted.receipt().returned = true; }
            @Override public void close() {
                if (parent == null) REDSTONE_CONTROL.remove(); else REDSTONE_CONTROL.set(parent);
            }
        };
    }

    /**
     * True only for an IOwned victim with limited life that the player has not grounded, either as
     * that entity or by its type. Any runtime exception from these lookups counts as ineligible.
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

    /**
     * Returns the golem's direct owner when the player may control it. The server must pass
     * m_18695_, and the player must have item effects available and share the victim's level. The
     * m_6846_().m_11259_ lookup for the player's UUID must also return this same object.
     */
    @Nullable private static Entity redstoneControlOwner(
            ServerPlayer player, LivingEntity victim, boolean batch) {
        if (!player.f_8924_.m_18695_() || !ItemEffectQuery.available(player)
                || player.f_8924_.m_6846_().m_11259_(player.m_20148_()) != player
                || player.m_9236_() != victim.m_9236_() || !(victim instanceof IOwned owned)) return null;
        try {
            LivingEntity owner = owned.getTrueOwner();
            if (owner == player) return owner;
            // Non-batch control also accepts one intermediary: a player owning a summoner that
            // owns the golem passes for a single dismissal, but gets null for batch.
            if (batch || !(owner instanceof IOwned nested) || nested.getTrueOwner() != player) return null;
            return owner;
        } catch (RuntimeException unavailableOwner) {
            return null;
        }
    }
    /**
     * Returns the receipt only when the thread's open control is for this very entity object and
     * the damage is of the DISMISSED type. Otherwise it returns null, which tells observe the
     * death is not a dismissal.
     */
    @Nullable private static RedstoneDismissal currentRedstoneDismissal(
            LivingEntity victim, DamageSource source) {
        RedstoneControl control = REDSTONE_CONTROL.get();
        return control != null && control.victim() == victim
                && source.m_276093_(ModDamageSource.DISMISSED) ? control.receipt() : null;
    }
    /**
     * Checks a dismissal again at queue and commit time. The victim must still be a friendly
     * golem, the source must be DISMISSED, the victim's UUID must match the receipt, and the
     * victim must be in a ServerLevel.
     */
    private static boolean validRedstoneDismissal(LivingEntity victim, DamageSource source,
                                                  @Nullable RedstoneDismissal receipt) {
        if (receipt == null || !friendlyRedstone(victim)
                || !source.m_276093_(ModDamageSource.DISMISSED)
                || !victim.m_20148_().equals(receipt.victim)
                || !(victim.m_9236_() instanceof ServerLevel level)) return false;
        // The controller is looked up again by UUID and the owner recomputed with the same batch
        // rule. A golem whose owner changed in between no longer matches directOwner.
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(receipt.controller);
        Entity owner = player == null ? null : redstoneControlOwner(player, victim, receipt.batch);
        return owner != null && owner.m_20148_().equals(receipt.directOwner);
    }
    /**
     * Only the friendly golem type; the hostile variant is a separate registry entry and fails
     * validVictim under DISMISSED damage.
     */
    private static boolean friendlyRedstone(LivingEntity victim) {
        return victim.m_6095_() == ForgeRegistries.ENTITY_TYPES.getValue(REDSTONE_GOLEM);
    }
    /**
     * Golems that are phylactery projections or vessel-bound, support summons, NightCube summons
     * or temporary summons. validVictim refuses these even with a valid dismissal.
     */
    private static boolean excludedRedstoneOrigin(LivingEntity victim) {
        CompoundTag data = victim.getPersistentData();
        return PhylacteryItem.isProjectionEntity(victim)
                || data.m_128471_("PhylacteryProjection")
                || data.m_128441_("PhylacteryVesselOwner")
                || LanternSoulSupportSummons.marked(victim)
                || NightCubeSummonUtil.isNightCubeSummoned(victim)
                || "temporary_summon".equals(data.m_128461_("GLMyriadOrigin"));
    }
    /**
     * Receives the entity's m_21223_ value from before a damage commit. It acts only on the step
     * from above zero to exactly zero, on the server thread, for entities that have a soul source
     * and are not delayed bosses. The negated test also rejects a NaN before value. The vessel is
     * chosen at this moment, from the killer of this source.
     */
    public static void healthCommitted(LivingEntity victim, DamageSource source, float before) {
        if (!(before > 0.0F) || victim.m_21223_() != 0.0F || victim.m_213877_()
                || isDelayedBoss(victim)) return;
        MinecraftServer server = victim.m_20194_();
        if (victim.m_9236_().f_46443_ || server == null || !server.m_18695_()) return;
        SoulSource soul = soulSource(victim); if (soul == null) return;
        ReceivingVessel vessel = validVictim(victim, source)
                ? selectVessel(victim, soul, source, killer(source)) : null;
        // Any earlier cycle is dropped, and the new one is stored even without a vessel.
        // beginNativeDeath then reuses it instead of choosing a vessel of its own.
        forgetCycle(server, victim);
        setCycle(server, victim, new DeathCycle(vessel));
    }
    /**
     * A revived entity loses its cycle and any native-path capture, so its next death is judged
     * afresh.
     */
    public static void revived(LivingEntity victim) {
        MinecraftServer server = victim.m_20194_();
        if (!victim.m_9236_().f_46443_ && server != null && server.m_18695_()) forgetCycle(server, victim);
    }
    /**
     * Stores a vessel-less cycle already marked eventSeen, so beginNativeDeath returns null for an
     * entity that enters with m_21223_ at zero.
     */
    public static void joined(LivingEntity victim) {
        MinecraftServer server = victim.m_20194_();
        if (server == null || isDelayedBoss(victim) || victim.m_21223_() != 0.0F
                || soulSource(victim) == null) return;
        // An entity joining already dead must not produce a fresh capture.
        forgetCycle(server, victim); DeathCycle cycle = new DeathCycle(null);
        cycle.eventSeen = true; setCycle(server, victim, cycle);
    }
    /**
     * The cycle survives only if the entity was removed with reason KILLED and a native-path
     * capture, one with a cycle, is still queued for this exact object, so finishTick can still
     * commit it. Any other departure forgets the cycle and drops such a capture.
     */
    public static void left(LivingEntity victim) {
        MinecraftServer server = victim.m_20194_();
        if (server == null) return;
        Map<LivingEntity, Pending> pending = PENDING.get(server);
        Pending capture = pending == null ? null : pending.get(victim);
        if (victim.m_146911_() != Entity.RemovalReason.KILLED || capture == null
                || capture.victim() != victim || capture.cycle() == null) forgetCycle(server, victim);
    }
    @Nullable private static DeathCycle cycle(LivingEntity victim) {
        return ((NativeDeathState) victim).goeticLegacy$lanternDeathCycle();
    }
    /**
     * Only cycles that hold a vessel are tracked in UNCONSUMED, since revokeVessels has nothing to
     * strip from the others.
     */
    private static void setCycle(MinecraftServer server, LivingEntity victim, DeathCycle cycle) {
        ((NativeDeathState) victim).goeticLegacy$lanternDeathCycle(cycle);
        if (cycle.vessel != null) UNCONSUMED.computeIfAbsent(server,
                ignored -> Collections.newSetFromMap(new WeakHashMap<>())).add(cycle);
    }
    /**
     * Nulls the vessel first, so endNativeDeath can no longer enqueue this cycle. It then stops
     * tracking the cycle and drops the server's set once that set is empty.
     */
    private static void clearReceipt(MinecraftServer server, @Nullable DeathCycle cycle) {
        if (cycle == null) return; cycle.vessel = null;
        Set<DeathCycle> receipts = UNCONSUMED.get(server);
        if (receipts == null) return; receipts.remove(cycle);
        if (receipts.isEmpty()) UNCONSUMED.remove(server);
    }
    /**
     * Removes the entity's cycle and any queued native-path capture for it. Captures queued by
     * observe or finishTick carry no cycle and stay queued.
     */
    private static void forgetCycle(MinecraftServer server, LivingEntity victim) {
        clearReceipt(server, cycle(victim));
        ((NativeDeathState) victim).goeticLegacy$lanternDeathCycle(null);
        Map<LivingEntity, Pending> pending = PENDING.get(server); if (pending == null) return;
        Pending capture = pending.get(victim);
        if (capture != null && capture.cycle() != null) pending.remove(victim);
        if (pending.isEmpty()) PENDING.remove(server);
    }
    /**
     * Death-event path for redstone-golem dismissals and delayed bosses; other deaths are left to
     * beginNativeDeath and endNativeDeath. A boss with a matching Early receipt is queued straight
     * from that receipt. Otherwise the killer, or the dismissal's controller, is resolved and a
     * vessel is chosen now.
     */
    public static void observe(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        MinecraftServer server = victim.m_20194_();
        if (victim.m_9236_().f_46443_ || server == null || !server.m_18695_()) return;
        RedstoneDismissal dismissal = currentRedstoneDismissal(victim, event.getSource());
        if (dismissal == null && !isDelayedBoss(victim)) return;
        // A cancelled death discards the victim's lethal receipt, so a later death needs a new
        // lethal hit.
        if (event.isCanceled()) {
            Map<UUID, Early> early = EARLY.get(victim.m_20194_());
            if (early != null) { early.remove(victim.m_20148_());
                if (early.isEmpty()) EARLY.remove(victim.m_20194_()); }
            return;
        }
        Map<UUID, Early> early = EARLY.get(victim.m_20194_());
        Early earlyReceipt = early == null ? null : early.remove(victim.m_20148_());
        if (early != null && early.isEmpty()) EARLY.remove(victim.m_20194_());
        // The receipt is used only if its damage event still shows a lethal amount and the victim
        // still maps to the same soul source. No snapshot is needed, because none of the delayed
        // bosses resolves to GENERIC.
        if (earlyReceipt != null && validEarlyDamage(earlyReceipt)
                && earlyReceipt.source().equals(soulSource(victim))) {
            ServerPlayer owner = earlyReceipt.owner().get();
            ItemStack stack = earlyReceipt.stack().get();
            // If the player or stack has been collected, the receipt is already gone and the code
            // falls through to choose a vessel from the death event.
            if (owner != null && stack != null) {
                PENDING.computeIfAbsent(owner.f_8924_, ignored -> new LinkedHashMap<>())
                        .putIfAbsent(victim, new Pending(victim, event, earlyReceipt.owner(),
                                earlyReceipt.stack(), earlyReceipt.vessel(), earlyReceipt.source(),
                                earlyReceipt.damageSource(), null, earlyReceipt.apostle(),
                                earlyReceipt.observedTick(), null, LanternSoulVisualService.deathAppearance(victim),
                                victim.m_20182_(), victim.m_146908_(), earlyReceipt, null));
                if (isDelayedBoss(victim)) LOGGER.info(
                        "[LanternCapture] final death receipt entity={} source={} owner={} tick={}",
                        ForgeRegistries.ENTITY_TYPES.getKey(victim.m_6095_()),
                        earlyReceipt.damageSource().m_269150_().m_203543_().map(k -> k.m_135782_()).orElse(null),
                        owner.m_36316_().getName(), owner.f_8924_.m_129921_());
                return;
            }
        }
        // validVictim guarantees that soul is non-null below; a dismissal credits its controller
        // rather than the damage source's player.
        DamageSource source = event.getSource();
        if (!validVictim(victim, source, dismissal)) return;
        SoulSource soul = soulSource(victim);
        ServerPlayer player = dismissal == null ? killer(source)
                : server.m_6846_().m_11259_(dismissal.controller);
        ReceivingVessel vessel = selectVessel(victim, soul, source, player);
        if (vessel != null) enqueue(server, victim, event, soul, vessel, dismissal, null);
    }
    /**
     * Called as the entity's own death handling starts, paired with endNativeDeath. Delayed bosses
     * and dismissals are excluded because observe handles them. It reuses the cycle from
     * healthCommitted when present; otherwise it creates one with a vessel chosen from this event.
     * The null returned for repeat events makes the paired endNativeDeath a no-op.
     */
    @Nullable public static DeathCycle beginNativeDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        MinecraftServer server = victim.m_20194_();
        if (victim.m_9236_().f_46443_ || server == null || !server.m_18695_() || victim.m_213877_()
                || isDelayedBoss(victim) || currentRedstoneDismissal(victim, event.getSource()) != null) return null;
        DeathCycle cycle = cycle(victim);
        if (cycle == null) {
            SoulSource soul = soulSource(victim);
            if (soul == null) return null;
            DamageSource source = event.getSource();
            ReceivingVessel vessel = validVictim(victim, source)
                    ? selectVessel(victim, soul, source, killer(source)) : null;
            // With no vessel and m_21223_ still above zero no cycle is recorded, so nothing blocks
            // a later cycle from healthCommitted.
            if (vessel == null && victim.m_21223_() > 0.0F) return null;
            cycle = new DeathCycle(vessel); setCycle(server, victim, cycle);
        }
        // Only the first death event of a cycle is handed out.
        if (cycle.eventSeen) return null; cycle.eventSeen = true; return cycle;
    }
    /**
     * Closes the cycle from beginNativeDeath. Whenever a cycle and a server exist, the vessel is
     * taken and the receipt cleared, so a cycle is consumed once. The capture is queued only if
     * the death was accepted, the entity still holds this same cycle, a vessel was chosen, and the
     * victim is still valid for the source that vessel was chosen with.
     */
    public static void endNativeDeath(LivingDeathEvent event, @Nullable DeathCycle cycle,
                                      boolean accepted) {
        if (cycle == null) return;
        LivingEntity victim = event.getEntity();
        MinecraftServer server = victim.m_20194_(); if (server == null) return;
        ReceivingVessel vessel = cycle.vessel; clearReceipt(server, cycle);
        if (!accepted || cycle(victim) != cycle || vessel == null
                || !validVictim(victim, vessel.source())) return;
        SoulSource soul = soulSource(victim);
        if (soul != null) enqueue(server, victim, event, soul, vessel, null, cycle);
    }
    /**
     * Chooses the held stack that will receive the soul. The player must have item effects
     * available, be in the victim's level, and still be the instance the player list returns for
     * their UUID. For GENERIC souls the ordinary-soul filter must also allow it. A stack without a
     * vessel id is stamped with a random VesselId here, even if no capture follows. That id must
     * be unique among the player's accessible vessels.
     */
    @Nullable private static ReceivingVessel selectVessel(LivingEntity victim, SoulSource soul,
                                                          DamageSource source,
                                                          @Nullable ServerPlayer player) {
        if (player == null || !ItemEffectQuery.available(player)
                || player.m_9236_() != victim.m_9236_()
                || player.f_8924_.m_6846_().m_11259_(player.m_20148_()) != player
                || (soul.kind() == LanternSoulKind.GENERIC
                && LanternSoulCaptureFilter.blocksOrdinary(player))) return null;
        ItemStack stack = receivingHand(player);
        if (stack.m_41619_()) return null;
        UUID id = LanternSoulData.vesselId(stack.m_41783_());
        // receivingHand only returns an id-less stack when it has no VesselId key at all, so this
        // write never replaces an existing key.
        if (id == null) { id = UUID.randomUUID();
            stack.m_41784_().m_128362_("VesselId", id); }
        if (!LanternSoulCarrierPolicy.unique(PhylacteryCarrierPolicy.accessibleVessels(player),
                stack, id)) return null;
        return new ReceivingVessel(new WeakReference<>(player), new WeakReference<>(stack), id, source);
    }
    /**
     * Samples what the capture needs at death time and queues it. GENERIC souls need a snapshot of
     * the victim and APOSTLE souls an identity; if sampling yields nothing, the capture is dropped
     * without notice.
     */
    private static void enqueue(MinecraftServer server, LivingEntity victim, LivingDeathEvent event,
                                SoulSource soul, ReceivingVessel vessel,
                                @Nullable RedstoneDismissal dismissal,
                                @Nullable DeathCycle cycle) {
        LanternSoulGenericSnapshot snapshot = soul.kind() == LanternSoulKind.GENERIC
                ? LanternSoulGenericSnapshot.sample(victim).orElse(null) : null;
        if (soul.kind() == LanternSoulKind.GENERIC && snapshot == null) return;
        LanternSoulApostleIdentity apostle = soul.kind() == LanternSoulKind.APOSTLE
                ? LanternSoulApostleIdentity.sample(victim) : null;
        if (soul.kind() == LanternSoulKind.APOSTLE && apostle == null) return;
        Pending pending = new Pending(victim, event, vessel.owner(), vessel.stack(), vessel.id(),
                soul, vessel.source(), snapshot, apostle, server.m_129921_(), dismissal,
                LanternSoulVisualService.deathAppearance(victim),victim.m_20182_(), victim.m_146908_(), null,
                cycle);
        // putIfAbsent keeps whichever capture for this victim was queued first before the next
        // finishTick.
        PENDING.computeIfAbsent(server, ignored -> new LinkedHashMap<>())
                .putIfAbsent(victim, pending);
    }
    /**
     * Records a lethal hit on one of the isDelayedBoss types and chooses the player and stack at
     * the moment of the hit. The hit counts as lethal when the current m_21223_ value is positive
     * and no greater than the finite, positive amount. Example: health 12 with amount 15 passes,
     * while health 20 with amount 15 returns early. No ordinary-soul filter applies, since these
     * bosses never resolve to GENERIC.
     */
    public static void observeDamage(LivingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().f_46443_ || event.isCanceled() || !isDelayedBoss(victim)
                || !Float.isFinite(event.getAmount()) || event.getAmount() <= 0.0F
                || !Float.isFinite(victim.m_21223_()) || victim.m_21223_() <= 0.0F
                || victim.m_21223_() > event.getAmount()) return;
        MinecraftServer server = victim.m_20194_();
        if (server == null || !validVictim(victim, event.getSource())) return;
        SoulSource soulSource = soulSource(victim);
        ServerPlayer player = killer(event.getSource());
        if (soulSource == null || player == null || !ItemEffectQuery.available(player)
                || player.m_9236_() != victim.m_9236_()) return;
        ItemStack stack = receivingHand(player); if (stack.m_41619_()) return;
        LanternSoulApostleIdentity apostle = soulSource.kind() == LanternSoulKind.APOSTLE
                ? LanternSoulApostleIdentity.sample(victim) : null;
        if (soulSource.kind() == LanternSoulKind.APOSTLE && apostle == null) return;
        UUID id = LanternSoulData.vesselId(stack.m_41783_());
        if (id == null) {
            // A VesselId key that does not parse as an id aborts the receipt rather than being
            // overwritten.
            if (stack.m_41783_() != null && stack.m_41783_().m_128441_("VesselId")) return;
            id = UUID.randomUUID(); stack.m_41784_().m_128362_("VesselId", id);
        }
        if (!LanternSoulCarrierPolicy.unique(PhylacteryCarrierPolicy.accessibleVessels(player),
                stack, id)) return;
        Map<UUID, Early> early = EARLY.computeIfAbsent(server, ignored -> new LinkedHashMap<>());
        Early previous = early.get(victim.m_20148_());
        // An existing receipt survives only while its damage stays lethal and the victim has
        // entered death. Otherwise this hit replaces it; a surviving receipt keeps the first hit's
        // player and stack.
        if (previous != null && (!validEarlyDamage(previous) || !enteredDeath(victim)))
            early.remove(victim.m_20148_());
        early.putIfAbsent(victim.m_20148_(), new Early(victim, new WeakReference<>(player),
                new WeakReference<>(stack), id, soulSource, event.getSource(), apostle,
                server.m_129921_(), event, victim.m_21223_()));
        LOGGER.info("[LanternCapture] lethal receipt entity={} source={} owner={} tick={}",
                        ForgeRegistries.ENTITY_TYPES.getKey(victim.m_6095_()),
                        event.getSource().m_269150_().m_203543_().map(k -> k.m_135782_()).orElse(null),
                        player.m_36316_().getName(), server.m_129921_());
    }
    /**
     * Re-reads the stored damage event. The receipt stays valid only while that event is not
     * cancelled and its amount is finite and at least the health before the hit. Example:
     * lethalHealth 12 with the amount later lowered to 10 is invalid.
     */
    private static boolean validEarlyDamage(Early receipt) {
        return !receipt.damage().isCanceled() && Float.isFinite(receipt.damage().getAmount())
                && receipt.damage().getAmount() >= receipt.lethalHealth();
    }
    /**
     * True when m_21223_ is at or below zero, or for an ender dragon whose current phase is the
     * one compared here.
     */
    private static boolean enteredDeath(LivingEntity victim) {
        return victim.m_21223_() <= 0.0F || victim instanceof EnderDragon dragon
                && dragon.m_31157_().m_31415_().m_7309_() == EnderDragonPhase.f_31386_;
    }
    /**
     * The three types captured through observe and observeDamage instead of the native cycle: the
     * type soulSource maps to ENDER_DRAGON, plus endersent and apostle.
     */
    private static boolean isDelayedBoss(LivingEntity victim) {
        return victim.m_6095_() == EntityType.f_20565_
                || victim.m_6095_() == ForgeRegistries.ENTITY_TYPES.getValue(ENDERSENT)
                || victim.m_6095_() == ForgeRegistries.ENTITY_TYPES.getValue(APOSTLE);
    }
    /**
     * Drains the per-server queues. First it promotes Early receipts whose boss is terminal, and
     * drops receipts that lost validity or left death and those older than 2,400 ticks. Then it
     * detaches the whole pending map, so captures queued during the commits land in a fresh map
     * for the next call. An ender dragon that is not yet removed is carried over while every check
     * holds; each other capture gets one commit attempt.
     */
    public static void finishTick(MinecraftServer server) {
        Map<UUID, Early> early = EARLY.get(server);
        if (early != null) {
            Iterator<Map.Entry<UUID, Early>> iterator = early.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<UUID, Early> entry = iterator.next();
                Early receipt = entry.getValue(); LivingEntity victim = receipt.victim();
                // A promoted receipt becomes a Pending with no event. It keeps the receipt as
                // lethalReceipt, so commit can re-check that the damage is still lethal.
                if (!validEarlyDamage(receipt) || !enteredDeath(victim)) iterator.remove();
                else if (terminalHealthAcceptable(victim)
                        && earlyTerminal(victim)) {
                    PENDING.computeIfAbsent(server, ignored -> new LinkedHashMap<>())
                            .putIfAbsent(victim, new Pending(victim, null, receipt.owner(), receipt.stack(),
                                    receipt.vessel(), receipt.source(), receipt.damageSource(), null,
                                    receipt.apostle(), receipt.observedTick(), null,
                                    LanternSoulVisualService.deathAppearance(victim),victim.m_20182_(),
                                    victim.m_146908_(), receipt, null));
                    iterator.remove();
                } else if (server.m_129921_() - receipt.observedTick() > 2_400L)
                    iterator.remove();
            }
            if (early.isEmpty()) EARLY.remove(server);
        }
        // Removing the map rather than reading it means a capture that fails commit is not
        // retried.
        Map<LivingEntity, Pending> pending = PENDING.remove(server);
        if (pending == null) return;
        for (Pending capture : pending.values()) {
            LivingEntity victim = capture.victim();
            // A dragon still playing its death animation is carried over to the next tick.
            if (victim.m_6095_() == EntityType.f_20565_ && victim instanceof EnderDragon dragon
                    && !dragon.m_213877_()) {
                ServerPlayer owner = capture.owner().get(); ItemStack stack = capture.stack().get();
                // The carried-over capture must still be within 2,400 ticks of the receipt,
                // uncancelled and backed by a valid lethal receipt. Player, held stack, vessel id,
                // uniqueness, receive check and victim validity must all still hold, and the
                // dragon must still be dying by either test. Failing any of these drops the
                // capture.
                if (server.m_129921_() - capture.observedTick() <= 2_400L
                        && (capture.event() == null || !capture.event().isCanceled())
                        && (capture.lethalReceipt() == null || validEarlyDamage(capture.lethalReceipt()))
                        && owner != null
                        && stack != null && ItemEffectQuery.available(owner)
                        && server.m_6846_().m_11259_(owner.m_20148_()) == owner
                        && owner.m_9236_() == dragon.m_9236_()
                        && (owner.m_21205_() == stack || owner.m_21206_() == stack)
                        && capture.vessel().equals(LanternSoulData.vesselId(stack.m_41783_()))
                        && LanternSoulCarrierPolicy.unique(PhylacteryCarrierPolicy.accessibleVessels(owner),
                        stack, capture.vessel())
                        && LanternSoulData.canReceive(stack.m_41783_(), dragon.m_9236_().m_46467_())
                        && validVictim(dragon, capture.damageSource())
                        && (dragon.m_21224_() || dragon.m_31157_().m_31415_().m_7309_()
                        == EnderDragonPhase.f_31386_)) PENDING.computeIfAbsent(server,
                        ignored -> new LinkedHashMap<>()).putIfAbsent(dragon, capture);
                continue;
            }
            // The finally block also runs when commit throws. A native-path cycle still on the
            // victim is forgotten once the victim is removed or back above zero. A victim still at
            // zero keeps its spent cycle, so beginNativeDeath hands out nothing more for it.
            try { commit(server, capture); } finally {
                if (capture.cycle() != null && cycle(victim) == capture.cycle()
                        && (victim.m_213877_() || victim.m_21223_() > 0.0F))
                    forgetCycle(server, victim);
            }
        }
    }
    /**
     * Drops every queue for the server; cycles stored on entities are left as they are.
     */
    public static void clear(MinecraftServer server) {
        PENDING.remove(server); EARLY.remove(server);
        UNCONSUMED.remove(server);
    }
    /**
     * Strips the vessel from tracked cycles owned by the player, limited to one stack when stack
     * is non-null, so endNativeDeath will not enqueue them. Cycles that already lost their vessel
     * or whose player reference is gone are only removed from tracking; other players' cycles
     * stay.
     */
    private static void revokeVessels(ServerPlayer player, @Nullable ItemStack stack) {
        Set<DeathCycle> receipts = UNCONSUMED.get(player.f_8924_);
        if (receipts == null) return;
        receipts.removeIf(cycle -> {
            ReceivingVessel vessel = cycle.vessel;
            if (vessel == null || vessel.owner().get() == null)
                return true;
            if (vessel.owner().get() != player
                    || stack != null && vessel.stack().get() != stack)
                return false;
            cycle.vessel = null;
            return true;
        });
        if (receipts.isEmpty()) UNCONSUMED.remove(player.f_8924_);
    }
    /**
     * Forgets everything tied to the player, and also any queued entry whose player reference has
     * already been collected.
     */
    public static void clear(ServerPlayer player) {
        revokeVessels(player, null);
        Map<LivingEntity, Pending> pending = PENDING.get(player.f_8924_);
        if (pending != null) { pending.values().removeIf(capture -> capture.owner().get() == null
                || capture.owner().get() == player);
            if (pending.isEmpty()) PENDING.remove(player.f_8924_); }
        Map<UUID, Early> early = EARLY.get(player.f_8924_);
        if (early != null) { early.values().removeIf(capture -> capture.owner().get() == null
                || capture.owner().get() == player);
            if (early.isEmpty()) EARLY.remove(player.f_8924_); }
    }
    /**
     * Like clear(player), but limited to entries for this exact stack object; entries with a
     * collected player are left alone.
     */
    public static void clear(ServerPlayer player, ItemStack stack) {
        revokeVessels(player, stack);
        Map<LivingEntity, Pending> pending = PENDING.get(player.f_8924_);
        if (pending != null) { pending.values().removeIf(capture -> capture.owner().get() == player
                && capture.stack().get() == stack);
            if (pending.isEmpty()) PENDING.remove(player.f_8924_); }
        Map<UUID, Early> early = EARLY.get(player.f_8924_);
        if (early != null) { early.values().removeIf(capture -> capture.owner().get() == player
                && capture.stack().get() == stack);
            if (early.isEmpty()) EARLY.remove(player.f_8924_); }
    }
    /**
     * Writes the soul into the stack only if every condition still holds at the end of the tick.
     * Any failed check returns without writing: player or stack gone, cancelled event or stale
     * lethal receipt, player no longer registered or in the victim's level, or victim not
     * terminal. The same holds for a changed soul source, an unreturned or foreign dismissal, the
     * ordinary-soul filter, a stack no longer held, a changed vessel id, a stack that cannot
     * receive now, or a vessel that is not unique.
     */
    private static void commit(MinecraftServer server, Pending pending) {
        LivingEntity victim = pending.victim();
        ServerPlayer player = pending.owner().get();
        ItemStack stack = pending.stack().get();
        // A capture without a cycle is terminal by deathTerminal plus commitRemovalAllowed. A
        // native-path capture needs the entity to still hold the same cycle and either be removed
        // with reason KILLED or, while not removed, have started its own death handling.
        boolean terminal = pending.cycle() == null ? deathTerminal(victim)
                && commitRemovalAllowed(victim) : cycle(victim) == pending.cycle()
                && (victim.m_213877_() ? victim.m_146911_() == Entity.RemovalReason.KILLED
                : ((NativeDeathState) victim).goeticLegacy$nativeDeathStarted());
        if (player == null || stack == null
                || (pending.event() != null && pending.event().isCanceled()) || !server.m_18695_()
                || (pending.lethalReceipt() != null && !validEarlyDamage(pending.lethalReceipt()))
                || server.m_6846_().m_11259_(player.m_20148_()) != player
                || !ItemEffectQuery.available(player) || player.m_9236_() != victim.m_9236_()
                || !terminalHealthAcceptable(victim) || !terminal
                || !validVictim(victim, pending.damageSource(), pending.dismissal())
                || !pending.source().equals(soulSource(victim))
                || (pending.dismissal() != null && (!pending.dismissal().returned
                || !pending.dismissal().controller.equals(player.m_20148_())))
                || (pending.source().kind() == LanternSoulKind.GENERIC
                        && LanternSoulCaptureFilter.blocksOrdinary(player))
                || (player.m_21205_() != stack && player.m_21206_() != stack)
                || !pending.vessel().equals(LanternSoulData.vesselId(stack.m_41783_()))
                || !LanternSoulData.canReceive(stack.m_41783_(),
                        victim.m_9236_().m_46467_())
                || !LanternSoulCarrierPolicy.isSoulCarrier(stack)
                || !LanternSoulCarrierPolicy.unique(PhylacteryCarrierPolicy.accessibleVessels(player),
                        stack, pending.vessel())) return;
        // GENERIC souls store the snapshot sampled at death. Other kinds get the kind's base
        // payload, and apostles add their identity to it.
        CompoundTag payload;
        if (pending.source().kind() == LanternSoulKind.GENERIC) {
            if (pending.snapshot() == null) return;
            payload = pending.snapshot().payload();
        } else payload = LanternSoulData.payload(pending.source().kind());
        if (pending.source().kind() == LanternSoulKind.APOSTLE) {
            if (pending.apostle() == null) return;
            pending.apostle().write(payload);
        }
        // Keep a copy of the tag so a failed write can be rolled back.
        CompoundTag before = stack.m_41783_() == null ? null : stack.m_41783_().m_6426_();
        try {
            // The reservation sits inside the try, so an exception from it or from the write
            // restores the earlier tag; a false reservation returns with the stack untouched.
            if (!PhylacteryContentPolicy.tryReserveSoul(player, stack)) return;
            // The new tag is built on a copy and applied in one m_41751_ call.
            CompoundTag committed = stack.m_41784_().m_6426_();
            committed.m_128365_("LanternSoul", payload);
            stack.m_41751_(committed);
        } catch (RuntimeException failure) {
            stack.m_41751_(before);
            LOGGER.error("Unable to commit lantern soul", failure); return;
        }
        // The victim is flagged only after a successful write, so a failed write leaves it
        // unclaimed.
        victim.getPersistentData().m_128379_(CLAIMED, true);
        player.m_150109_().m_6596_();
        AdvancementUtil.award(player, "lantern_soul_capture", "capture");
        LanternSoulVisualService.captured(player, pending.vessel(), pending.source().kind(),
                pending.source().entityId(), pending.deathPosition(),
                pending.deathYaw(), pending.appearance());
        if (isDelayedBoss(victim)) LOGGER.info(
                "[LanternCapture] committed entity={} kind={} owner={} vessel={}",
                ForgeRegistries.ENTITY_TYPES.getKey(victim.m_6095_()), pending.source().kind().id(),
                player.m_36316_().getName(), pending.vessel());
        // Progress recording runs after the soul is stored and in its own try, so a failure here
        // is logged without undoing the capture.
        try {
            NightCubeApi.recordSoulCaptured(player, pending.source().entityId());
            if (pending.source().kind() == LanternSoulKind.GENERIC)
                NightCubeEntryService.signal(player, LanternSoulKind.GENERIC.correction(),
                        LanternSoulGenericEffects.CAPTURE_SIGNAL);
        } catch (RuntimeException failure) {
            LOGGER.error("Captured lantern soul {}, but could not record NightCube progress",
                    pending.source().kind().id(), failure);
        }
    }
    /**
     * Dedicated types are checked before the GENERIC fallback. Players, unregistered types and
     * phylactery projections have no soul. The friendly and hostile redstone golems share the
     * REDSTONE_GOLEM kind but keep their own ids; the two monstrosities do the same with
     * REDSTONE_MONSTROSITY.
     */
    @Nullable private static SoulSource soulSource(LivingEntity victim) {
        if (victim.m_6095_() == EntityType.f_20565_)
            return new SoulSource(LanternSoulKind.ENDER_DRAGON, ENDER_DRAGON);
        if (victim.m_6095_() == EntityType.f_20496_)
            return new SoulSource(LanternSoulKind.WITHER, WITHER);
        if (victim.m_6095_() == ForgeRegistries.ENTITY_TYPES.getValue(BROOD))
            return new SoulSource(LanternSoulKind.BROOD_MOTHER, BROOD);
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
        if (friendlyRedstone(victim))
            return new SoulSource(LanternSoulKind.REDSTONE_GOLEM, REDSTONE_GOLEM);
        if (victim.m_6095_() == ForgeRegistries.ENTITY_TYPES.getValue(HOSTILE_REDSTONE_GOLEM))
            return new SoulSource(LanternSoulKind.REDSTONE_GOLEM, HOSTILE_REDSTONE_GOLEM);
        if (victim.m_6095_() == ForgeRegistries.ENTITY_TYPES.getValue(REDSTONE_MONSTROSITY))
            return new SoulSource(LanternSoulKind.REDSTONE_MONSTROSITY, REDSTONE_MONSTROSITY);
        if (victim.m_6095_() == ForgeRegistries.ENTITY_TYPES.getValue(HOSTILE_REDSTONE_MONSTROSITY))
            return new SoulSource(LanternSoulKind.REDSTONE_MONSTROSITY, HOSTILE_REDSTONE_MONSTROSITY);
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(victim.m_6095_());
        return victim instanceof Player || id == null
                || PhylacteryItem.isProjectionEntity(victim) ? null
                : new SoulSource(LanternSoulKind.GENERIC, id);
    }
    /**
     * An ender dragon needs f_31084_ of at least 200 and removal with reason KILLED. Other
     * entities pass while not removed; of removed entities, only apostle and endersent pass, and
     * only with reason KILLED.
     */
    private static boolean commitRemovalAllowed(LivingEntity victim) {
        if (victim.m_6095_() == EntityType.f_20565_) return victim instanceof EnderDragon dragon
                && dragon.f_31084_ >= 200 && victim.m_146911_() == Entity.RemovalReason.KILLED;
        return !victim.m_213877_() || (victim.m_6095_()
                == ForgeRegistries.ENTITY_TYPES.getValue(APOSTLE)
                || victim.m_6095_() == ForgeRegistries.ENTITY_TYPES.getValue(ENDERSENT))
                && victim.m_146911_() == Entity.RemovalReason.KILLED;
    }
    /**
     * Decides when finishTick may promote a boss's lethal receipt. An endersent qualifies once
     * f_20919_ reaches 80 and its removal reason is KILLED, and an apostle once it is removed with
     * reason KILLED. The dragon, the remaining delayed boss, qualifies by deathTerminal and
     * commitRemovalAllowed.
     */
    private static boolean earlyTerminal(LivingEntity victim) {
        if (victim.m_6095_() == ForgeRegistries.ENTITY_TYPES.getValue(ENDERSENT))
            return victim.f_20919_ >= 80 && victim.m_146911_() == Entity.RemovalReason.KILLED;
        if (victim.m_6095_() == ForgeRegistries.ENTITY_TYPES.getValue(APOSTLE))
            return victim.m_213877_() && victim.m_146911_() == Entity.RemovalReason.KILLED;
        return deathTerminal(victim) && commitRemovalAllowed(victim);
    }
    /**
     * The ender dragon may have m_21223_ up to 1 once f_31084_ reaches 200 and its removal reason
     * is KILLED; every other entity must be at zero or below.
     */
    private static boolean terminalHealthAcceptable(LivingEntity victim) {
        if (victim instanceof EnderDragon dragon)
            return dragon.f_31084_ >= 200 && victim.m_146911_() == Entity.RemovalReason.KILLED
                    && victim.m_21223_() <= 1.0F;
        return victim.m_21223_() <= 0.0F;
    }
    /**
     * True when m_21224_ is true. Otherwise it is true for an apostle at zero or below with reason
     * KILLED, or for an ender dragon with f_31084_ at 200 or more and reason KILLED.
     */
    private static boolean deathTerminal(LivingEntity victim) {
        if (victim.m_21224_()) return true;
        if (victim.m_6095_() == ForgeRegistries.ENTITY_TYPES.getValue(APOSTLE))
            return victim.m_21223_() <= 0.0F && victim.m_146911_() == Entity.RemovalReason.KILLED;
        return victim instanceof EnderDragon dragon && dragon.f_31084_ >= 200
                && victim.m_146911_() == Entity.RemovalReason.KILLED;
    }
    private static boolean validVictim(LivingEntity victim, DamageSource source) {
        return validVictim(victim, source, null);
    }
    /**
     * Refuses entities without a soul, damage of the two vanilla types tested here, claimed
     * victims, and projection or vessel-bound entities. Redstone golems of excluded origin are
     * refused. A friendly golem passes only through a valid dismissal receipt; every other entity
     * passes only when the damage is not DISMISSED and it has no owner.
     */
    private static boolean validVictim(LivingEntity victim, DamageSource source,
                                       @Nullable RedstoneDismissal dismissal) {
        CompoundTag data = victim.getPersistentData();
        if (soulSource(victim) == null || source.m_276093_(DamageTypes.f_286979_)
                || source.m_276093_(DamageTypes.f_268724_)
                || data.m_128471_(CLAIMED)
                || data.m_128471_("PhylacteryProjection")
                || data.m_128441_("PhylacteryVesselOwner")) return false;
        boolean redstone = friendlyRedstone(victim) || victim.m_6095_()
                == ForgeRegistries.ENTITY_TYPES.getValue(HOSTILE_REDSTONE_GOLEM);
        if (redstone && excludedRedstoneOrigin(victim)) return false;
        if (friendlyRedstone(victim)) return validRedstoneDismissal(victim, source, dismissal);
        return !source.m_276093_(ModDamageSource.DISMISSED) && hasNoOwner(victim);
    }
    /**
     * An entity counts as owned if either ownership interface reports an owner. An exception while
     * reading ownership is treated as owned, which refuses the capture.
     */
    private static boolean hasNoOwner(LivingEntity victim) {
        try {
            return !(victim instanceof IOwned owned && owned.getOwnerId() != null)
                    && !(victim instanceof OwnableEntity ownable && ownable.m_21805_() != null);
        } catch (RuntimeException invalidOwner) {
            return false;
        }
    }
    /**
     * Checks the m_21205_ stack, then the m_21206_ one, and returns the first soul carrier that
     * can receive at the level's m_46467_ value. A stack with an unparseable VesselId key is
     * skipped, and a stack with an id must be unique among accessible vessels. An id-less stack is
     * accepted so selectVessel can stamp it.
     */
    private static ItemStack receivingHand(ServerPlayer player) {
        for (ItemStack stack : new ItemStack[]{player.m_21205_(), player.m_21206_()}) {
            if (LanternSoulCarrierPolicy.isSoulCarrier(stack)
                    && LanternSoulData.canReceive(stack.m_41783_(), player.m_9236_().m_46467_())) {
                UUID id = LanternSoulData.vesselId(stack.m_41783_());
                if ((id != null || stack.m_41783_() == null || !stack.m_41783_().m_128441_(
                        "VesselId"))
                        && (id == null || LanternSoulCarrierPolicy.unique(
                        PhylacteryCarrierPolicy.accessibleVessels(player), stack, id)))
                    return stack;
            }
        }
        return ItemStack.f_41583_;
    }
    /**
     * Resolves the player responsible for the damage. DISMISSED damage credits nobody. A player
     * attacker is returned directly, a servant attack credits its owning player, and any other
     * living attacker credits nobody. Otherwise ownership links are followed from the attacker, or
     * from the direct source entity when there is no attacker.
     */
    @Nullable private static ServerPlayer killer(DamageSource source) {
        if (source.m_276093_(ModDamageSource.DISMISSED)) return null;
        Entity attacker = source.m_7639_();
        if (attacker instanceof ServerPlayer player) return player;
        ServantAttackAttribution servant = ServantAttackAttribution.from(source);
        if (servant != null && servant.owner() instanceof ServerPlayer player) return player;
        if (attacker instanceof LivingEntity) return null;
        // Follow projectile and ownership links to the responsible player, guarding against cycles.
        Entity carrier = attacker != null ? attacker : source.m_7640_();
        Set<UUID> seen = new HashSet<>();
        // Stops after 16 hops or at a UUID seen twice, so ownership loops end. Example: arrow,
        // then a non-living IOwned owner, then a player returns the player on the third pass. A
        // living non-player or a removed entity on the chain gives null.
        for (int depth = 0; carrier != null && depth < 16; depth++) {
            if (carrier instanceof ServerPlayer player) return player;
            if (carrier instanceof LivingEntity || carrier.m_213877_()
                    || !seen.add(carrier.m_20148_())) return null;
            // Projectiles follow m_19749_, IOwned entities their true owner, and OwnableEntity
            // m_269323_. Any other entity or a lookup exception ends the walk with null.
            try {
                if (carrier instanceof Projectile projectile)
                    carrier = projectile.m_19749_();
                else if (carrier instanceof IOwned owned) carrier = owned.getTrueOwner();
                else if (carrier instanceof OwnableEntity ownable)
                    carrier = ownable.m_269323_();
                else return null;
            } catch (RuntimeException invalidOwner) {
                return null;
            }
        }
        return null;
    }
}
