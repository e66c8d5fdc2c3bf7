/*
 * Runs a timed speech on the server while a player keeps using the held book. `start` records the
 * player's nearby illager servants as members, `using` advances a counter once per game tick, and
 * after DURATION counted ticks `complete` gives members INSPIRATION and stores a cooldown end time
 * in the player's persistent data. Sessions sit in a static map keyed by server instance and then
 * player UUID, and they hold the player and servants only through weak references. Each use step
 * and server tick re-checks the owner and prunes members. An attack, a cast, a charged arrow, use
 * of another item, death, leaving the level, logout, a dimension change or a server stop cancels
 * the session. Every phase is posted as a Forge event and sent in a packet to the player and to
 * clients tracking them, while mob hooks pause member AI during the speech.
 */
package com.renvivel.goeticlegacy.common.item.book;

import com.Polarice3.Goety.common.entities.ally.illager.AbstractIllagerServant;
import com.Polarice3.Goety.common.events.spell.CastingMagicEvent;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryItem;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.event.passive.GuideBookPassiveToggleHandler;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.book.PacketGodfatherSpeech;
import com.renvivel.goeticlegacy.registries.ModEffects;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.ArrowLooseEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class GodfatherSpeechService {

    /**
     * Counts distinct game ticks in which `using` advanced the session, not ticks since start, and
     * is also sent to clients as the total length.
     */
    public static final int DURATION = 100;
    /**
     * Serves three purposes: the item cooldown length in ticks, the stored cooldown offset, and
     * both the duration and the refresh threshold of the INSPIRATION effect.
     */
    public static final int COOLDOWN = 600;

    /**
     * Compared with squared distances so no square root is taken; this is a 16-block radius.
     */
    private static final double RADIUS_SQUARED = 16.0D * 16.0D;
    private static final String KEY = "goeticlegacy:godfather_speech";
    private static final int VERSION = 1;
    /**
     * Identity keys on the server object keep sessions from separate server instances apart; inner
     * maps are dropped when they become empty or when the server stops.
     */
    private static final Map<MinecraftServer, Map<UUID, Session>> SESSIONS = new IdentityHashMap<>();

    private GodfatherSpeechService() {
    }

    @Nullable
    private static UUID id(@Nullable Entity entity) {
        return entity == null ? null : entity.m_20148_();
    }
    private static long now(ServerPlayer player) {
        // Takes the time from the level returned by the player's server rather than from the
        // player's current level, so stored cooldown end times are read against a single clock.
        return player.f_8924_.m_129783_().m_46467_();
    }
    /**
     * With create false, a missing PlayerPersisted entry or mod entry returns null; with create
     * true, empty compounds are inserted. An existing entry of the wrong type returns null in both
     * cases, so callers never overwrite it.
     */
    @Nullable private static CompoundTag data(Player player, boolean create) {
        CompoundTag forge = player.getPersistentData();
        if (forge.m_128441_("PlayerPersisted") && !forge.m_128425_("PlayerPersisted", 10)) return null;
        if (!forge.m_128441_("PlayerPersisted")) {
            if (!create) return null;
            forge.m_128365_("PlayerPersisted", new CompoundTag());
        }
        CompoundTag persisted = forge.m_128469_("PlayerPersisted");
        if (persisted.m_128441_(KEY) && !persisted.m_128425_(KEY, 10)) return null;
        if (!persisted.m_128441_(KEY)) {
            if (!create) return null;
            persisted.m_128365_(KEY, new CompoundTag());
        }
        CompoundTag own = persisted.m_128469_(KEY);
        // Missing data means pristine state; present but malformed data fails closed.
        if (own.m_128441_("Version") && (!own.m_128425_("Version", 3) || own.m_128451_("Version") != VERSION)) return null;
        if (own.m_128441_("CooldownUntil") && !own.m_128425_("CooldownUntil", 4)) return null;
        return own;
    }

    @Nullable private static Session session(ServerPlayer player) {
        Map<UUID, Session> map = SESSIONS.get(player.f_8924_);
        Session session = map == null ? null : map.get(player.m_20148_());
        // The identity check against the weak reference keeps a session that belongs to an earlier
        // ServerPlayer object with the same UUID from being returned for a new one.
        return session != null && session.owner.get() == player ? session : null;
    }

    /**
     * The hand must still hold this exact stack instance, and the player list must map the UUID to
     * this very player object.
     */
    private static boolean heldEligible(ServerPlayer player, InteractionHand hand, ItemStack stack) {
        return ItemEffectQuery.available(player)
                && player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player
                && player.m_21120_(hand) == stack
                && stack.m_150930_(ModItems.GODFATHER_BOOK.get())
                && !GuideBookPassiveToggleHandler.isPassiveDisabled(stack);
    }

    private static boolean ownerValid(ServerPlayer player, Session session) {
        // Also fails for good once `pausedMember` has set `invalid`, or when the player leaves the
        // recorded dimension, stops using the item, or uses a different hand or stack.
        return session(player) == session && !session.invalid && heldEligible(player, session.hand, session.stack)
                && player.m_9236_().m_46472_().equals(session.dimension)
                && player.m_6117_() && player.m_7655_() == session.hand
                && player.m_21211_() == session.stack;
    }

    private static boolean baseMember(ServerPlayer player, AbstractIllagerServant servant) {
        // The level's UUID lookup must return this same object, so stale or duplicate entity
        // instances are rejected.
        return servant.m_6084_() && !servant.m_213877_() && servant.m_9236_() == player.m_9236_()
                && servant.getTrueOwner() == player && !PhylacteryItem.isProjectionEntity(servant)
                && player.m_284548_().m_8791_(servant.m_20148_()) == servant
                && player.m_20280_(servant) <= RADIUS_SQUARED;
    }

    private static boolean memberValid(ServerPlayer player, Member member) {
        AbstractIllagerServant servant = member.entity.get();
        // Departure is permanent: a changed Controls snapshot or a command tick above the recorded
        // one ends membership. For example, if 40 was recorded and the servant now reports 41, it
        // is marked departed.
        if (member.departed || servant == null || !baseMember(player, servant)
                || !member.controls.equals(Controls.of(servant)) || servant.getCommandTick() > member.commandTick) {
            member.departed = true;
            return false;
        }
        // Storing the latest value makes later comparisons measure against the most recent tick
        // that was seen.
        member.commandTick = servant.getCommandTick();
        return true;
    }

    public static boolean start(ServerPlayer player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Refuses when a session already exists or the player is already using any item.
        if (!heldEligible(player, hand, stack) || session(player) != null || player.m_6117_()) return false;
        CompoundTag saved = data(player, true);
        if (saved == null) return false;
        // Either the stored end time or a running item cooldown blocks the start, and
        // `restoreCooldown` re-applies the item cooldown from the stored value so the two agree.
        if (now(player) < saved.m_128454_("CooldownUntil") || player.m_36335_().m_41519_(stack.m_41720_()))
        { restoreCooldown(player); return false; }
        Session session = new Session(player, hand);
        // Members are collected only here, and servants that arrive later never join. The box
        // query reaches past 16 blocks at its corners, and `baseMember` trims it back to the
        // radius.
        for (AbstractIllagerServant servant : player.m_284548_().m_6443_(AbstractIllagerServant.class,
                player.m_20191_().m_82400_(16.0D), e -> baseMember(player, e)))
            session.members.put(servant.m_20148_(), new Member(servant));
        // The session is registered before use begins, so the Start event for this same stack
        // passes the identity check in `startOtherUse` and `ownerValid` can find the session right
        // after.
        SESSIONS.computeIfAbsent(player.f_8924_, server -> new HashMap<>()).put(player.m_20148_(), session);
        player.m_6672_(hand);
        // If use did not actually begin on this stack and hand, `cancel` unregisters the session
        // and emits CANCEL.
        if (!ownerValid(player, session)) { cancel(player); return false; }
        emit(player, session, GodfatherSpeechEvent.Phase.START);
        return true;
    }

    /**
     * May be called several times per game tick, and the `lastUseTick` guard counts each tick only
     * once.
     */
    public static void using(ServerPlayer player) {
        Session session = session(player);
        if (session == null) return;
        if (!revalidate(player, session)) { cancel(player); return; }
        long tick = now(player);
        if (session.lastUseTick == tick) return;
        session.lastUseTick = tick;
        session.elapsed++;
        emit(player, session, GodfatherSpeechEvent.Phase.PROGRESS);
        // For example, on the hundredth distinct tick `elapsed` reaches 100 and the speech
        // completes.
        if (session.elapsed >= DURATION) complete(player, session);
    }

    /**
     * Fails only on an owner problem; members that fail are only pruned, and the session goes on.
     */
    private static boolean revalidate(ServerPlayer player, Session session) {
        if (!ownerValid(player, session)) return false;
        session.members.values().removeIf(member -> !memberValid(player, member));
        return true;
    }

    private static void remove(ServerPlayer player, Session session) {
        Map<UUID, Session> map = SESSIONS.get(player.f_8924_);
        if (map != null) {
            // The two-argument remove deletes the entry only while it still maps to this session.
            map.remove(player.m_20148_(), session);
            if (map.isEmpty()) SESSIONS.remove(player.f_8924_);
        }
    }

    private static void complete(ServerPlayer player, Session session) {
        CompoundTag saved = data(player, false);
        // The data was created in `start`, so null here means it has since become malformed, and
        // the session is cancelled instead of finished.
        if (saved == null || !revalidate(player, session)) { cancel(player); return; }
        saved.m_128405_("Version", VERSION);
        // Stored as an absolute game time; for example, a time of 12000 stores 12600.
        saved.m_128356_("CooldownUntil", now(player) + COOLDOWN);
        // The session is unregistered before the m_5810_ call, so `cancel` calls reached from
        // there find no session.
        remove(player, session);
        player.m_5810_();
        player.m_36335_().m_41524_(ModItems.GODFATHER_BOOK.get(), COOLDOWN);
        for (Member member : session.members.values()) {
            AbstractIllagerServant servant = member.entity.get();
            if (servant == null || !memberValid(player, member)) continue;
            MobEffectInstance existing = servant.m_21124_(ModEffects.INSPIRATION.get());
            // An existing instance is replaced only when its m_19564_ value is at most 0,
            // m_267577_ is false and m_19557_ is below COOLDOWN; otherwise the stronger or longer
            // effect is kept.
            if (existing == null || (existing.m_19564_() <= 0 && !existing.m_267577_() && existing.m_19557_() < COOLDOWN))
                servant.m_7292_(new MobEffectInstance(ModEffects.INSPIRATION.get(), COOLDOWN, 0));
        }
        // At this point the session is already unregistered, and its packet carries false for the
        // active flag.
        emit(player, session, GodfatherSpeechEvent.Phase.FINISH);
    }

    /**
     * Does nothing when there is no session, so the many event handlers below can call it freely.
     */
    public static void cancel(ServerPlayer player) {
        Session session = session(player);
        if (session == null) return;
        remove(player, session);
        // Use is stopped only if it is still on the session's stack, which leaves an unrelated
        // item use running.
        if (player.m_6117_() && player.m_21211_() == session.stack) player.m_5810_();
        emit(player, session, GodfatherSpeechEvent.Phase.CANCEL);
    }

    @Nullable private static Member pausedMember(Mob mob) {
        if (mob.m_9236_().f_46443_ || !(mob instanceof AbstractIllagerServant servant)
                || !(servant.getTrueOwner() instanceof ServerPlayer owner)) return null;
        Session session = session(owner);
        if (session == null) return null;
        // Instead of cancelling here, the session is flagged invalid, so the next `using` call or
        // server tick fails `ownerValid` and cancels it.
        if (!ownerValid(owner, session)) {
            session.invalid = true;
            return null;
        }
        Member member = session.members.get(mob.m_20148_());
        // `memberValid` can mark the member departed and updates its command tick as a side
        // effect.
        return member != null && memberValid(owner, member) ? member : null;
    }

    public static boolean pauseGoals(Mob mob) {
        return pausedMember(mob) != null;
    }

    @Nullable public static LivingEntity targetView(Mob mob, @Nullable LivingEntity original) {
        Member member = pausedMember(mob);
        if (member == null) return original;
        // Any target other than the one recorded at start releases the member from the speech.
        if (!Objects.equals(member.target, id(original))) { member.departed = true; return original; }
        // Stays set once the member has been seen holding its recorded target.
        member.combatPath |= original != null;
        // Returning null hides the recorded target from the caller for as long as the member is
        // paused.
        return null;
    }

    public static void prepareAi(Mob mob) {
        Member member = pausedMember(mob);
        if (member == null) return;
        // The cast holds because `pausedMember` returns a member only for a servant whose owner is
        // a ServerPlayer.
        ServerPlayer owner = (ServerPlayer) ((AbstractIllagerServant) mob).getTrueOwner();
        // Only members that had a target stop their navigation and have their move control held at
        // their current position.
        if (member.combatPath) {
            mob.m_21573_().m_26573_();
            mob.m_21566_().m_6849_(mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), 0.0D);
        }
        mob.m_21563_().m_24960_(owner, mob.m_8085_(), mob.m_8132_());
    }

    /**
     * Tells callers whether `damaged` would affect an active session.
     */
    public static boolean observesDamage(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) return session(player) != null;
        if (!(entity instanceof AbstractIllagerServant servant)
                || !(servant.getTrueOwner() instanceof ServerPlayer owner)) return false;
        Session session = session(owner);
        return session != null && session.members.containsKey(entity.m_20148_());
    }

    public static void damaged(LivingEntity entity) {
        // Damage to the player cancels the whole speech, while damage to a servant only releases
        // that member.
        if (entity instanceof ServerPlayer player) { cancel(player); return; }
        if (entity instanceof AbstractIllagerServant servant && servant.getTrueOwner() instanceof ServerPlayer owner) {
            Session session = session(owner);
            if (session != null) {
                Member member = session.members.get(servant.m_20148_());
                if (member != null) {
                    member.departed = true;
                }
            }
        }
    }

    private static void emit(ServerPlayer player, Session session, GodfatherSpeechEvent.Phase phase) {
        MinecraftForge.EVENT_BUS.post(new GodfatherSpeechEvent(phase, player.m_20148_(), session.hand,
                session.elapsed, session.members.entrySet().stream().filter(entry -> !entry.getValue().departed)
                .map(Map.Entry::getKey).toList()));
        ModNetwork.INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), new PacketGodfatherSpeech(
                session.dimension.m_135782_(), player.m_20148_(), session.id, DURATION, session.elapsed,
                phase == GodfatherSpeechEvent.Phase.START || phase == GodfatherSpeechEvent.Phase.PROGRESS));
    }

    private static void restoreCooldown(ServerPlayer player) {
        CompoundTag saved = data(player, false);
        if (saved == null) return;
        long remaining = saved.m_128454_("CooldownUntil") - now(player);
        // Sets the cooldown only when none is running, and caps it to the int range; for example,
        // 450 remaining ticks set a 450-tick cooldown.
        if (remaining > 0 && !player.m_36335_().m_41519_(ModItems.GODFATHER_BOOK.get()))
            player.m_36335_().m_41524_(ModItems.GODFATHER_BOOK.get(), (int) Math.min(Integer.MAX_VALUE, remaining));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Map<UUID, Session> map = SESSIONS.get(event.getServer());
        if (map == null) return;
        // Iterates over a copy because `cancel` removes entries from this map during the loop.
        for (Session session : List.copyOf(map.values())) {
            ServerPlayer player = session.owner.get();
            // When the player has been collected, the session is dropped without emitting
            // anything, because there is no player to send for.
            if (player == null) { map.values().remove(session); continue; }
            if (!revalidate(player, session)) cancel(player);
        }
        if (map.isEmpty()) SESSIONS.remove(event.getServer());
    }

    /**
     * At LOWEST priority this runs after other handlers, and Forge does not deliver events that
     * are already cancelled to a handler that does not ask for them, so a cancelled attack leaves
     * the speech running.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void attack(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancel(player);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void cast(CastingMagicEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancel(player);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void loose(ArrowLooseEvent event) {
        // Only a release with charge and ammo ends the speech.
        if (event.getCharge() > 0 && event.hasAmmo() && event.getEntity() instanceof ServerPlayer player) cancel(player);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void startOtherUse(LivingEntityUseItemEvent.Start event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Session session = session(player);
            // Compared by identity, so starting use of any other stack cancels the speech.
            if (session != null && event.getItem() != session.stack) cancel(player);
        }
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancel(player);
        else if (event.getEntity() instanceof AbstractIllagerServant servant) damaged(servant);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) { damaged(event.getEntity()); }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancel(player);
    }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancel(player);
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Cancels on the old player object, then copies the mod's tag to the new player through
        // m_6426_ so the stored cooldown survives the clone.
        if (event.getOriginal() instanceof ServerPlayer old) cancel(old);
        CompoundTag original = event.getOriginal().getPersistentData();
        CompoundTag replacement = event.getEntity().getPersistentData();
        if (!original.m_128425_("PlayerPersisted", 10)) return;
        Tag own = original.m_128469_("PlayerPersisted").m_128423_(KEY);
        // Skips the copy when there is nothing to copy or when the replacement's PlayerPersisted
        // entry exists with the wrong type, so that entry is never replaced.
        if (own == null || replacement.m_128441_("PlayerPersisted") && !replacement.m_128425_("PlayerPersisted", 10)) return;
        if (!replacement.m_128441_("PlayerPersisted")) replacement.m_128365_("PlayerPersisted", new CompoundTag());
        replacement.m_128469_("PlayerPersisted").m_128365_(KEY, own.m_6426_());
    }
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // Re-derives the item cooldown from the stored end time.
        if (event.getEntity() instanceof ServerPlayer player) restoreCooldown(player);
    }
    @SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) restoreCooldown(player);
    }
    @SubscribeEvent public static void stopping(ServerStoppingEvent event) {
        // Each player is cancelled first so CANCEL is emitted before the map is dropped.
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) cancel(player);
        SESSIONS.remove(event.getServer());
    }
    /**
     * Removes the entry again so nothing added between stopping and stopped stays keyed by this
     * server.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { SESSIONS.remove(event.getServer()); }

    /**
     * A snapshot compared with record equality: any change in the wander, stay or guard flags,
     * command position, command entity, vehicle or rider ends membership.
     */
    private record Controls(boolean wandering, boolean staying, boolean guarding, BlockPos position,
                            UUID commandEntity, UUID vehicle, UUID rider) {
        static Controls of(AbstractIllagerServant servant) {
            BlockPos pos = servant.getCommandPos();
            return new Controls(servant.isWandering(), servant.isStaying(), servant.isGuardingArea(),
                    pos == null ? null : pos.m_7949_(), id(servant.getCommandPosEntity()),
                    id(servant.m_20202_()), id(servant.m_6688_()));
        }
    }

    private static final class Member {
        final WeakReference<AbstractIllagerServant> entity;
        final Controls controls;
        /**
         * The UUID of the target held at start, or null when the servant had none.
         */
        final UUID target;
        int commandTick;
        boolean combatPath;
        boolean departed;

        Member(AbstractIllagerServant servant) {
            this.entity = new WeakReference<>(servant);
            this.controls = Controls.of(servant);
            this.commandTick = servant.getCommandTick();
            LivingEntity target = servant.m_5448_();
            this.target = id(target);
            // Starts true when a target existed, so `prepareAi` freezes movement from the first
            // paused tick.
            this.combatPath = target != null;
        }
    }

    private static final class Session {
        final WeakReference<ServerPlayer> owner;
        final InteractionHand hand;
        final ItemStack stack;
        final ResourceKey<Level> dimension;
        /**
         * A random id that tells sessions apart in the packets.
         */
        final UUID id = UUID.randomUUID();
        final Map<UUID, Member> members = new LinkedHashMap<>();
        /**
         * MIN_VALUE ensures the first `using` call always counts.
         */
        long lastUseTick = Long.MIN_VALUE;
        int elapsed;
        boolean invalid;

        Session(ServerPlayer player, InteractionHand hand) {
            this.owner = new WeakReference<>(player);
            this.hand = hand;
            this.stack = player.m_21120_(hand);
            this.dimension = player.m_9236_().m_46472_();
        }
    }
}
