/*
 * Runs a server-side, timed "speech" that a player channels by using the Godfather book, then
 * grants an inspiration effect to nearby illager servants the player owns. start() records the
 * servants in range as listeners and begins item use; advance() counts at most one step per game
 * tick; complete() stores a cooldown deadline in persisted player NBT and applies the effect.
 * Sessions live in SESSIONS, keyed by server instance and then by player UUID. The
 * hasActiveSessions flag lets the AI hooks and damage hooks return early when no session exists.
 * The event subscribers cancel a session when the player attacks, casts, shoots, switches item,
 * leaves, dies, logs out or changes dimension, while servant death or departure only drops that
 * listener.
 */
package com.renvivel.goeticlegacy.common.item.book;

import com.Polarice3.Goety.common.entities.ally.illager.AbstractIllagerServant;
import com.Polarice3.Goety.common.events.spell.CastingMagicEvent;
import com.Polarice3.Goety.utils.MobUtil;
import com.renvivel.goeticlegacy.Config;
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
     * Length of the inspiration effect given at completion: 600 ticks, or 30 seconds at 20 ticks
     * per second.
     */
    private static final int ILL_WILL_INSPIRATION_DURATION_TICKS = 600;

    public static final int DURATION = 100;
    public static final int COOLDOWN = 600;
    /**
     * Sub-tag under the player's persisted compound, which clone() carries over, so the cooldown
     * deadline survives death and respawn.
     */
    private static final String KEY = "goeticlegacy:godfather_speech";
    /**
     * data() rejects any compound whose stored Version differs from this value, so stale data
     * blocks a new speech instead of being misread.
     */
    private static final int VERSION = 1;

    /**
     * Reads the config on each call; a Session keeps the value from its construction, so config
     * edits only affect speeches started later.
     */
    public static int durationTicks() {
        return Config.read(Config.BOOKS.illWillSpeechDurationTicks);
    }

    /**
     * Outer map compares servers by identity; inner map is keyed by player UUID. After each
     * removal hasActiveSessions is set to !SESSIONS.isEmpty(), and start() sets it to true after
     * inserting.
     */
    private static final Map<MinecraftServer, Map<UUID, Session>> SESSIONS = new IdentityHashMap<>();
    private static volatile boolean hasActiveSessions;

    private GodfatherSpeechService() {
    }

    /**
     * Snapshot of a servant's command state; record equality across all seven fields is how
     * memberValid() detects that the servant was re-commanded, remounted or given a new command
     * entity.
     */
    private record Controls(boolean wandering, boolean staying, boolean guarding, BlockPos position, UUID commandEntity, UUID vehicle, UUID rider) {
        static Controls of(AbstractIllagerServant servant) {
            BlockPos pos = servant.getCommandPos();
            return new Controls(servant.isWandering(), servant.isStaying(), servant.isGuardingArea(),
                    pos == null ? null : pos.m_7949_(), id(servant.getCommandPosEntity()), id(servant.m_20202_()), id(servant.m_6688_()));
        }
    }

    /**
     * A listener. The weak reference keeps the session from holding the entity alive. target and
     * controls are fixed at join time, and departed never resets once set.
     */
    private static final class Member {
        final WeakReference<AbstractIllagerServant> entity;
        final Controls controls;
        final UUID target;
        int commandTick;
        boolean departed;

        Member(AbstractIllagerServant servant) {
            entity = new WeakReference<>(servant);
            controls = Controls.of(servant);
            commandTick = servant.getCommandTick();
            LivingEntity target = servant.m_5448_();
            this.target = id(target);
        }
    }

    /**
     * Radius, duration and cooldown are read from config once per session. token is random per
     * session and goes into every packet, so two speeches by the same player can be told apart.
     * lastUseTick starts at Long.MIN_VALUE, so the first advance() always counts.
     */
    private static final class Session {
        final WeakReference<ServerPlayer> owner;
        final UUID token = UUID.randomUUID();
        final InteractionHand hand;
        final ItemStack stack;
        final ResourceKey<Level> dimension;
        final int duration = durationTicks();
        final int cooldown = Config.read(Config.BOOKS.illWillSpeechCooldownTicks);
        final double radius = Config.read(Config.BOOKS.illWillSpeechRadius);
        final int inspirationDuration = ILL_WILL_INSPIRATION_DURATION_TICKS;
        final Map<UUID, Member> members = new LinkedHashMap<>();
        long lastUseTick = Long.MIN_VALUE;
        int elapsed;
        /**
         * Set by pausedMember() when owner checks fail; ownerValid() then stays false, so the next
         * advance() or server tick cancels the session.
         */
        boolean invalid;

        Session(ServerPlayer player, InteractionHand hand) {
            owner = new WeakReference<>(player);
            this.hand = hand;
            stack = player.m_21120_(hand);
            dimension = player.m_9236_().m_46472_();
        }
    }

    @Nullable
    private static UUID id(@Nullable Entity entity) {
        return entity == null ? null : entity.m_20148_();
    }

    /**
     * Time is read from a level reached through the server, not the player's own level, so stored
     * CooldownUntil deadlines compare against the same clock.
     */
    private static long now(ServerPlayer player) {
        return player.f_8924_.m_129783_().m_46467_();
    }

    @Nullable
    private static CompoundTag data(Player player, boolean create) {
        CompoundTag forge = player.getPersistentData();
        if (forge.m_128441_(Player.PERSISTED_NBT_TAG) && !forge.m_128425_(Player.PERSISTED_NBT_TAG, Tag.TAG_COMPOUND)) {
            return null;
        }
        if (!forge.m_128441_(Player.PERSISTED_NBT_TAG)) {
            if (!create) {
                return null;
            }
            forge.m_128365_(Player.PERSISTED_NBT_TAG, new CompoundTag());
        }
        CompoundTag persisted = forge.m_128469_(Player.PERSISTED_NBT_TAG);
        if (persisted.m_128441_(KEY) && !persisted.m_128425_(KEY, Tag.TAG_COMPOUND)) {
            return null;
        }
        if (!persisted.m_128441_(KEY)) {
            if (!create) {
                return null;
            }
            persisted.m_128365_(KEY, new CompoundTag());
        }
        CompoundTag own = persisted.m_128469_(KEY);
        if (own.m_128441_("Version") && (!own.m_128425_("Version", Tag.TAG_INT) || own.m_128451_("Version") != VERSION)) {
            return null;
        }
        if (own.m_128441_("CooldownUntil") && !own.m_128425_("CooldownUntil", Tag.TAG_LONG)) {
            return null;
        }
        return own;
    }

    @Nullable
    private static Session session(ServerPlayer player) {
        if (!hasActiveSessions) {
            return null;
        }
        var map = SESSIONS.get(player.f_8924_);
        var session = map == null ? null : map.get(player.m_20148_());
        return session != null && session.owner.get() == player ? session : null;
    }

    /**
     * Requires the server's player list to map this UUID to this exact instance, and the hand to
     * still hold the very same stack object (identity, not equality). The stack must also be the
     * Godfather book with its passive not disabled.
     */
    private static boolean heldEligible(ServerPlayer player, InteractionHand hand, ItemStack stack) {
        return ItemEffectQuery.available(player)
                && player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player
                && player.m_21120_(hand) == stack
                && stack.m_150930_(ModItems.GODFATHER_BOOK.get())
                && !GuideBookPassiveToggleHandler.isPassiveDisabled(stack);
    }

    /**
     * Adds to heldEligible(): the session is still the registered one and not marked invalid, the
     * player has not changed dimension, and the player is still using that same hand and the same
     * stack instance.
     */
    private static boolean ownerValid(ServerPlayer player, Session session) {
        return session(player) == session
                && !session.invalid
                && heldEligible(player, session.hand, session.stack)
                && player.m_9236_().m_46472_().equals(session.dimension)
                && player.m_6117_()
                && player.m_7655_() == session.hand
                && player.m_21211_() == session.stack;
    }

    /**
     * A servant qualifies only if it is alive, in the same level and owned by this player. It must
     * not be a projection, and the level's UUID lookup must return this exact instance. The range
     * test uses squared distance: radius 8 allows a squared distance up to 64.
     */
    private static boolean baseMember(ServerPlayer player, AbstractIllagerServant servant, double radius) {
        return servant.m_6084_()
                && !servant.m_213877_()
                && servant.m_9236_() == player.m_9236_()
                && servant.getTrueOwner() == player
                && !PhylacteryItem.isProjectionEntity(servant)
                && player.m_284548_().m_8791_(servant.m_20148_()) == servant
                && player.m_20280_(servant) <= radius * radius;
    }

    /**
     * Checks baseMember() again each time; failure, a changed Controls snapshot or a higher
     * command tick marks the member departed.
     */
    private static boolean memberValid(ServerPlayer player, Session session, Member member) {
        var servant = member.entity.get();
        // Any change of commands or a newer command since joining makes the member leave for good
        if (member.departed || servant == null || !baseMember(player, servant, session.radius)
                || !member.controls.equals(Controls.of(servant)) || servant.getCommandTick() > member.commandTick) {
            member.departed = true;
            return false;
        }
        // Stores the current tick as the baseline, so only a strictly newer command counts as a
        // change.
        member.commandTick = servant.getCommandTick();
        return true;
    }

    /**
     * Fails if the book is not eligible, a session already exists, or the player is already using
     * an item.
     */
    public static boolean start(ServerPlayer player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!heldEligible(player, hand, stack) || session(player) != null || player.m_6117_()) {
            return false;
        }
        // Creates the NBT path if absent; null here means the stored data is malformed or from
        // another VERSION.
        CompoundTag saved = data(player, true);
        if (saved == null) {
            return false;
        }
        // The NBT deadline or an item cooldown blocks the start; restoreCooldown() then puts the
        // item cooldown back in line with the NBT deadline.
        if (now(player) < saved.m_128454_("CooldownUntil") || player.m_36335_().m_41519_(stack.m_41720_())) {
            restoreCooldown(player);
            return false;
        }
        Session session = new Session(player, hand);
        // Entities are first gathered in the bounding box grown by the radius, then baseMember()
        // narrows that to the sphere.
        for (AbstractIllagerServant servant : player.m_284548_().m_6443_(AbstractIllagerServant.class,
                player.m_20191_().m_82400_(session.radius), entity -> baseMember(player, entity, session.radius))) {
            session.members.put(servant.m_20148_(), new Member(servant));
        }
        // Registration must come before starting item use: ownerValid() needs session(player) to
        // return this session, and startOtherUse() must see the book stack as the session's own.
        SESSIONS.computeIfAbsent(player.f_8924_, server -> new HashMap<>()).put(player.m_20148_(), session);
        hasActiveSessions = true;
        player.m_6672_(hand);
        // If item use did not actually begin, ownerValid() fails and cancel() unregisters the
        // session.
        if (!ownerValid(player, session)) {
            cancel(player);
            return false;
        }
        emit(player, session, GodfatherSpeechEvent.Phase.START);
        return true;
    }

    /**
     * Revalidates on every call and cancels if the owner fails. With duration 100, completion
     * happens on the 100th distinct tick that reaches this method.
     */
    public static void advance(ServerPlayer player) {
        var session = session(player);
        if (session == null) {
            return;
        }
        if (!revalidate(player, session)) {
            cancel(player);
            return;
        }
        long tick = now(player);
        // Count at most one step per game tick
        if (session.lastUseTick == tick) {
            return;
        }
        session.lastUseTick = tick;
        session.elapsed++;
        emit(player, session, GodfatherSpeechEvent.Phase.PROGRESS);
        if (session.elapsed >= session.duration) {
            complete(player, session);
        }
    }

    /**
     * Drops members that fail memberValid(); it returns false only for owner failure, so a speech
     * with no listeners left still runs.
     */
    private static boolean revalidate(ServerPlayer player, Session session) {
        if (!ownerValid(player, session)) {
            return false;
        }
        session.members.values().removeIf(member -> !memberValid(player, session, member));
        return true;
    }

    private static void remove(ServerPlayer player, Session session) {
        var map = SESSIONS.get(player.f_8924_);
        if (map != null) {
            // The two-argument remove deletes the entry only if it still maps to this session.
            map.remove(player.m_20148_(), session);
            if (map.isEmpty()) {
                SESSIONS.remove(player.f_8924_);
                hasActiveSessions = !SESSIONS.isEmpty();
            }
        }
    }

    /**
     * data(player, false) finds the compound start() created; if it is now malformed or the owner
     * is invalid, the speech cancels with no cooldown.
     */
    private static void complete(ServerPlayer player, Session session) {
        CompoundTag saved = data(player, false);
        if (saved == null || !revalidate(player, session)) {
            cancel(player);
            return;
        }
        saved.m_128405_("Version", VERSION);
        saved.m_128356_("CooldownUntil", now(player) + session.cooldown);
        // The session is unregistered before use stops, so any cancel() reached afterwards finds
        // nothing, and no CANCEL follows the FINISH.
        remove(player, session);
        player.m_5810_();
        player.m_36335_().m_41524_(ModItems.GODFATHER_BOOK.get(), session.cooldown);
        for (Member member : session.members.values()) {
            var servant = member.entity.get();
            if (servant != null && memberValid(player, session, member)) {
                MobEffectInstance existing = servant.m_21124_(ModEffects.INSPIRATION.get());
                // Never weaken a stronger, infinite or longer inspiration
                if (existing != null && (existing.m_19564_() > 0 || existing.m_267577_() || existing.m_19557_() >= session.inspirationDuration)) {
                    continue;
                }
                servant.m_7292_(new MobEffectInstance(ModEffects.INSPIRATION.get(), session.inspirationDuration, 0));
            }
        }
        emit(player, session, GodfatherSpeechEvent.Phase.FINISH);
    }

    /**
     * Item use is stopped only while the session's own stack is in use, so cancelling because
     * another item started does not interrupt that item.
     */
    public static void cancel(ServerPlayer player) {
        Session session = session(player);
        if (session == null) {
            return;
        }
        remove(player, session);
        if (player.m_6117_() && player.m_21211_() == session.stack) {
            player.m_5810_();
        }
        emit(player, session, GodfatherSpeechEvent.Phase.CANCEL);
    }

    @Nullable
    private static Member pausedMember(Mob mob) {
        if (!hasActiveSessions || mob.m_9236_().f_46443_
                || !(mob instanceof AbstractIllagerServant servant)
                || !(servant.getTrueOwner() instanceof ServerPlayer owner)) {
            return null;
        }
        var session = session(owner);
        if (session == null) {
            return null;
        }
        if (!ownerValid(owner, session)) {
            session.invalid = true;
            return null;
        }
        Member member = session.members.get(mob.m_20148_());
        return member == null || !memberValid(owner, session, member) ? null : member;
    }

    /**
     * True while the mob is a valid listener of an active speech.
     */
    public static boolean pauseGoals(Mob mob) {
        return pausedMember(mob) != null;
    }

    @Nullable
    public static LivingEntity targetView(Mob mob, @Nullable LivingEntity original) {
        Member member = pausedMember(mob);
        if (member == null) {
            return original;
        }
        // A new target makes the listener leave the speech
        if (!Objects.equals(member.target, id(original))) {
            member.departed = true;
            return original;
        }
        return null;
    }

    /**
     * Stops navigation, sets the movement goal to the mob's own position at speed 0, and turns it
     * toward the owner. The 500-degree rotation limit lets it face the owner at once.
     */
    public static void prepareAi(Mob mob) {
        Member member = pausedMember(mob);
        if (member == null) {
            return;
        }
        ServerPlayer owner = (ServerPlayer) ((AbstractIllagerServant) mob).getTrueOwner();
        mob.m_21573_().m_26573_();
        mob.m_21566_().m_6849_(mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), 0.0D);
        MobUtil.instaLook(mob, owner);
        mob.m_21563_().m_24960_(owner, 500.0F, mob.m_8132_());
    }

    /**
     * Covers the speaking player and any servant UUID still in members, including departed ones
     * not yet pruned.
     */
    public static boolean observesDamage(LivingEntity entity) {
        if (!hasActiveSessions) {
            return false;
        }
        if (entity instanceof ServerPlayer player) {
            return session(player) != null;
        }
        if (!(entity instanceof AbstractIllagerServant servant) || !(servant.getTrueOwner() instanceof ServerPlayer owner)) {
            return false;
        }
        Session session = session(owner);
        return session != null && session.members.containsKey(entity.m_20148_());
    }

    /**
     * Damage to the speaker cancels the whole speech; damage to a listener only marks that
     * listener departed.
     */
    public static void damaged(LivingEntity entity) {
        if (!hasActiveSessions) {
            return;
        }
        if (entity instanceof ServerPlayer player) {
            cancel(player);
            return;
        }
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

    /**
     * Packets go out only for START, FINISH and CANCEL, with active true only for START. The Forge
     * event is posted for every phase and lists only listeners not marked departed.
     */
    private static void emit(ServerPlayer player, Session session, GodfatherSpeechEvent.Phase phase) {
        if (phase != GodfatherSpeechEvent.Phase.PROGRESS) {
            ModNetwork.INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                    projection(player, session, phase == GodfatherSpeechEvent.Phase.START));
        }
        MinecraftForge.EVENT_BUS.post(new GodfatherSpeechEvent(phase, player.m_20148_(), session.hand,
                session.elapsed, session.duration, session.members.entrySet().stream()
                .filter(entry -> !entry.getValue().departed).map(Map.Entry::getKey).toList()));
    }

    private static PacketGodfatherSpeech projection(ServerPlayer player, Session session, boolean active) {
        return new PacketGodfatherSpeech(session.dimension.m_135782_(), player.m_20148_(), session.token,
                session.duration, session.elapsed, active);
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer viewer) || !(event.getTarget() instanceof ServerPlayer speaker)) {
            return;
        }
        Session session = session(speaker);
        if (session != null && ownerValid(speaker, session)) {
            ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> viewer), projection(speaker, session, true));
        }
    }

    /**
     * Example: CooldownUntil 1600 at time 1000 gives a 600-tick item cooldown. Larger gaps are
     * clamped to Integer.MAX_VALUE, and an item cooldown already running is left alone.
     */
    private static void restoreCooldown(ServerPlayer player) {
        CompoundTag saved = data(player, false);
        if (saved == null) {
            return;
        }
        long remaining = saved.m_128454_("CooldownUntil") - now(player);
        if (remaining > 0L && !player.m_36335_().m_41519_(ModItems.GODFATHER_BOOK.get())) {
            player.m_36335_().m_41524_(ModItems.GODFATHER_BOOK.get(), (int) Math.min(Integer.MAX_VALUE, remaining));
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !hasActiveSessions) {
            return;
        }
        var map = SESSIONS.get(event.getServer());
        if (map == null) {
            return;
        }
        for (Session session : List.copyOf(map.values())) {
            ServerPlayer player = session.owner.get();
            if (player == null) {
                map.values().remove(session);
            } else if (!revalidate(player, session)) {
                cancel(player);
            }
        }
        // The two-argument remove fails harmlessly if cancel() already removed this server's map
        // and updated the flag.
        if (map.isEmpty() && SESSIONS.remove(event.getServer(), map)) {
            hasActiveSessions = !SESSIONS.isEmpty();
        }
    }

    /**
     * LOWEST priority and the default of skipping cancelled events mean the speech ends only when
     * the attack actually goes ahead; the same holds for the handlers below.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void attack(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            cancel(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void cast(CastingMagicEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            cancel(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void loose(ArrowLooseEvent event) {
        // Only a shot with charge and ammo ends the speech.
        if (event.getCharge() > 0 && event.hasAmmo() && event.getEntity() instanceof ServerPlayer player) {
            cancel(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void startOtherUse(LivingEntityUseItemEvent.Start event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Session session = session(player);
        if (session != null && event.getItem() != session.stack) {
            cancel(player);
        }
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            cancel(player);
        } else if (event.getEntity() instanceof AbstractIllagerServant servant) {
            damaged(servant);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        damaged(event.getEntity());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            cancel(player);
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            cancel(player);
        }
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayer old) {
            cancel(old);
        }
        CompoundTag original = event.getOriginal().getPersistentData();
        CompoundTag replacement = event.getEntity().getPersistentData();
        if (!original.m_128425_(Player.PERSISTED_NBT_TAG, Tag.TAG_COMPOUND)) {
            return;
        }
        Tag own = original.m_128469_(Player.PERSISTED_NBT_TAG).m_128423_(KEY);
        if (own == null || replacement.m_128441_(Player.PERSISTED_NBT_TAG)
                && !replacement.m_128425_(Player.PERSISTED_NBT_TAG, Tag.TAG_COMPOUND)) {
            return;
        }
        if (!replacement.m_128441_(Player.PERSISTED_NBT_TAG)) {
            replacement.m_128365_(Player.PERSISTED_NBT_TAG, new CompoundTag());
        }
        replacement.m_128469_(Player.PERSISTED_NBT_TAG).m_128365_(KEY, own.m_6426_());
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            restoreCooldown(player);
        }
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            restoreCooldown(player);
        }
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            cancel(player);
        }
        SESSIONS.remove(event.getServer());
        hasActiveSessions = !SESSIONS.isEmpty();
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        SESSIONS.remove(event.getServer());
        hasActiveSessions = !SESSIONS.isEmpty();
    }
}
