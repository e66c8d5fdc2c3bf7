/*
 * Implements a wearable vessel that binds one owned servant, keeps its saved body inside the
 * stack's tag, and lets the holder release or recapture that body, send out a weakened projection
 * copy, and finally end the pact. Almost every entry point builds a PhylacteryHandler over the
 * stack, checks that the stack is the only reachable copy of its vessel id, and calls
 * settlePendingDeath first. That call applies deaths and recalls stored in level-wide saved data
 * before any state check. Entities made from the vessel carry persistent-data tags for owner,
 * vessel and projection lineage, which later lookups use to find them again. A static map drives
 * server-tick batch summons of projections across all equipped vessels, 10 ticks apart, and the
 * tooltip code shows the same handler state.
 */
package com.renvivel.goeticlegacy.common.item.curios.phylactery;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.api.entities.ally.IServant;
import com.Polarice3.Goety.utils.BlockFinder;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
import com.renvivel.goeticlegacy.common.entity.statue.core.CoreGuards;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternContractEffects;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternItemCooldowns;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulActiveDispatcher;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulClearService;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulVfxAppearance;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulVisualService;
import com.renvivel.goeticlegacy.common.particle.ServerParticles;
import com.renvivel.goeticlegacy.event.common.AdvancementUtil;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * Curio item whose pact state lives entirely in the stack tag. The instance overrides only
 * delegate to public static methods. Those methods also accept stacks that
 * PhylacteryCarrierPolicy.isLantern reports as lanterns, so both carriers share one path.
 */
public class PhylacteryItem extends Item implements ICurioItem {

    /**
     * Text styles for tooltip roles. SECTION and KEYWORD share a color, as do BODY and HINT. GOOD,
     * WARN and GOLD use fixed RGB values instead of a ChatFormatting color.
     */
    private static final net.minecraft.network.chat.Style TOOLTIP_SECTION = color(ChatFormatting.LIGHT_PURPLE.m_126665_());
    private static final net.minecraft.network.chat.Style TOOLTIP_BODY = color(ChatFormatting.DARK_PURPLE.m_126665_());
    private static final net.minecraft.network.chat.Style TOOLTIP_KEYWORD = color(ChatFormatting.LIGHT_PURPLE.m_126665_());
    private static final net.minecraft.network.chat.Style TOOLTIP_HINT = color(ChatFormatting.DARK_PURPLE.m_126665_());
    private static final net.minecraft.network.chat.Style TOOLTIP_GOOD = color(7587998);
    private static final net.minecraft.network.chat.Style TOOLTIP_WARN = color(14965595);
    private static final net.minecraft.network.chat.Style TOOLTIP_GOLD = color(14989391);
    private static final net.minecraft.network.chat.Style TOOLTIP_DEBUG = color(ChatFormatting.DARK_GRAY.m_126665_());

    /**
     * Starts from the empty base style and sets only the text color, so each constant differs from
     * the default style in color alone.
     */
    private static net.minecraft.network.chat.Style color(int rgb) {
        return net.minecraft.network.chat.Style.f_131099_.m_131148_(TextColor.m_131266_(rgb));
    }

    // Persistent-data keys written on vessel-bound bodies and projections
    public static final String TAG_VESSEL_OWNER = "PhylacteryVesselOwner";
    public static final String TAG_VESSEL_ID = "PhylacteryVesselId";
    public static final String TAG_PROJECTION = "PhylacteryProjection";
    /**
     * Holds the UUID of the root projection. A root stores its own UUID here, and anything it
     * summons inherits the same value through markSummonedProjection, so a whole lineage shares
     * one id.
     */
    public static final String TAG_PROJECTION_ID = "PhylacteryProjectionId";
    public static final String TAG_ROOT_PROJECTION = "PhylacteryRootProjection";
    /**
     * Float ratio a projection was weakened by, kept so that ensureProjectionAttributes and
     * markSummonedProjection can apply the same scaling again later.
     */
    public static final String TAG_PROJECTION_RATIO = "PhylacteryProjectionRatio";
    /**
     * Aliases the container policy's id so the modifier added here and any lookup made there use
     * one UUID. applyProjectionAttributes uses it both to add the modifier and to skip adding it a
     * second time.
     */
    public static final java.util.UUID PROJECTION_SCALE_MODIFIER_ID = PhylacteryContainerPolicy.PROJECTION_SCALE_MODIFIER_ID;

    /**
     * Stack size 1 ties each vessel's tag state to a single item; rarity is EPIC.
     */
    public PhylacteryItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC));
    }

    /**
     * Checks short-circuit in order: the item must be a PhylacteryItem, then the tag must allow
     * servant use, and only then does ContactTracker write the deep-bond flag into the tag,
     * creating the tag if absent. If an earlier check fails, nothing is written. The result is
     * whatever markDeepBondReached returns.
     */
    public static boolean markAwakened(ItemStack stack) {
        return stack.m_41720_() instanceof PhylacteryItem
                && PhylacteryContentPolicy.canUseServant(stack.m_41783_())
                && ContactTracker.markDeepBondReached(stack.m_41784_());
    }

    /**
     * Returning false stops the curio framework from equipping the item on right-click, so
     * right-click is left to useVessel.
     */
    @Override
    public boolean canEquipFromUse(SlotContext slotContext, ItemStack stack) {
        return false;
    }

    // Ticks the vessel while it is worn by a server player.
    @Override
    public void curioTick(SlotContext slotContext, ItemStack stack) {
        // Only server players tick the vessel; client copies and non-player wearers do nothing
        // here.
        if (slotContext.entity() instanceof ServerPlayer player) {
            tickVessel(player, stack);
        }
    }

    /**
     * Runs for a worn vessel every tick, and leaves early unless the pact is BOUND and this stack
     * is the primary copy. Pending deaths are settled next; because they can unbind the pact,
     * BOUND is checked again afterwards. The elapsed ticks reported by the handler then feed bond
     * duration, in-vessel healing and the deep-bond check.
     */
    public static void tickVessel(ServerPlayer player, ItemStack stack) {
        if (!PhylacteryContentPolicy.canUseServant(stack.m_41783_())) return;
        PhylacteryHandler handler = new PhylacteryHandler(stack);
        if (handler.getPactState() != PactState.BOUND) return;

        java.util.UUID vesselId = handler.getOrCreateVesselId();
        if (!isPrimaryVesselInstance(player, stack, vesselId)) return; // Duplicate copies neither run the state machine nor offer vessel interactions.
        // This may set the pact to UNBOUND when a pending entry marks the body as terminated,
        // which is why state is read again on the next line.
        settlePendingDeath(player, handler, vesselId);
        if (handler.getPactState() != PactState.BOUND) return;

        long elapsed = handler.consumeProgressElapsed(player.m_9236_().m_46467_());
        // With no elapsed ticks the rest is skipped, so bond duration and healing only ever
        // advance by positive amounts.
        if (elapsed == 0L) return;
        handler.addBondDuration(elapsed);

        BondedServantRecord record = handler.getBondedServant();
        if (record == null) return;

        // Only a body resting inside the vessel heals, and only while below max health. The new
        // value goes into both the record and the snapshot's Health tag, so a later release
        // restores the healed body.
        if (handler.isStoredInsideVessel() && record.health() < record.maxHealth()) {
            // Converts elapsed ticks to whole seconds. Under 20 ticks, one second is still granted
            // on ticks where the player's tick count is a multiple of 20, so single-tick calls
            // heal about once per second.
            long healingSeconds = elapsed / 20L;
            if (healingSeconds == 0L && player.f_19797_ % 20 == 0) healingSeconds = 1L;
            if (healingSeconds > 0L) {
                // Example: elapsed 45 gives 2 seconds; with max health 40 and a configured rate of
                // 0.05, the body gains 40 × 0.05 × 2 = 4, capped at 40.
                float newHealth = Math.min(record.maxHealth(), record.health()
                        + record.maxHealth() * Config.read(Config.LANTERN_SOULS.contractHealingPerSecond).floatValue() * healingSeconds);
                CompoundTag snapshot = record.sourceNBT().m_6426_();
                snapshot.m_128350_("Health", newHealth);
                handler.setBondedServant(new BondedServantRecord(record.entityType(), record.entityUUID(),
                        snapshot, record.boundAtGameTime(), newHealth, record.maxHealth(), record.displayName()));
            }
        }

        // Lantern carriers award the advancement on every tick where the bond is reached or
        // eligible. Phylactery carriers instead reach markAwakened as the last operand of the
        // condition, only while not yet reached, so its flag write happens during the test and the
        // branch body stays empty.
        if (PhylacteryCarrierPolicy.isLantern(stack)
                && (handler.isDeepBondReached() || handler.isDeepBondEligible(record.maxHealth()))) {
            awardDeepBondAdvancement(player);
        } else if (!PhylacteryCarrierPolicy.isLantern(stack) && !handler.isDeepBondReached()
                && handler.isDeepBondEligible(record.maxHealth()) && markAwakened(stack)) {
            // Soul Lantern awards the advancement above; Phylactery still owns its separate lore unlock flag.
        }
    }

    /**
     * Grants the "bond" criterion of the "lantern_servant_bond" advancement through
     * AdvancementUtil. It is called again on every qualifying tick.
     */
    private static void awardDeepBondAdvancement(ServerPlayer player) {
        AdvancementUtil.award(player, "lantern_servant_bond", "bond");
    }
    // ============= ACTIVE RELEASE: recall the bound servant =============

    // Use releases or recaptures the bound body; sneaking starts or confirms releasing the pact.
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Delegates to the static routine that lantern carriers also call.
        return useVessel(level, player, hand);
    }

    /**
     * Server order of checks: lantern cooldown, sneak-clear, servant content, duplicate copy,
     * pending-death settlement, then the pact state machine. Sneaking on BOUND opens a release
     * window. Sneaking again while CONFIRMING_RELEASE finalizes the release inside the window, or
     * drops back to BOUND once it has expired. A plain use on BOUND toggles the body between
     * vessel and world; any other combination passes.
     */
    public static InteractionResultHolder<ItemStack> useVessel(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // A Lantern on item cooldown cannot be used.
        if (PhylacteryCarrierPolicy.isLantern(stack) && player.m_36335_().m_41519_(stack.m_41720_())) {
            return InteractionResultHolder.m_19100_(stack);
        }
        // When sneaking, a clearable lantern takes priority over every pact action. The client
        // only answers consume and leaves the clearing itself to the server.
        if (player.m_6144_() && LanternSoulClearService.clearable(stack, level.m_46467_())) {
            if (level.f_46443_) return InteractionResultHolder.m_19096_(stack);
            return player instanceof ServerPlayer server && LanternSoulClearService.use(server, hand)
                    ? InteractionResultHolder.m_19092_(stack, false)
                    : InteractionResultHolder.m_19100_(stack);
        }
        // Stops before any client prediction when the stack's content does not allow servant use.
        if (!PhylacteryContentPolicy.canUseServant(stack.m_41783_())) return InteractionResultHolder.m_19100_(stack);
        long gameTime = level.m_46467_();
        // The client repeats the server's cooldown gate against its own copy of the tag, so a
        // blocked use fails locally. Otherwise a lantern consumes without an arm swing, while a
        // phylactery reports a client-side success, which swings the hand.
        if (level.f_46443_) {
            PhylacteryHandler clientHandler = new PhylacteryHandler(stack);
            if (!player.m_6144_() && clientHandler.getPactState() == PactState.BOUND
                    && (clientHandler.isProjectionOnCooldown(gameTime) || clientHandler.isBodyOnCooldown(gameTime))) {
                return InteractionResultHolder.m_19100_(stack);
            }
            return PhylacteryCarrierPolicy.isLantern(stack)
                    ? InteractionResultHolder.m_19096_(stack)
                    : InteractionResultHolder.m_19092_(stack, true);
        }
        // A non-server player on this side of the check only passes.
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResultHolder.m_19098_(stack);
        PhylacteryHandler handler = new PhylacteryHandler(stack);
        java.util.UUID vesselId = handler.getOrCreateVesselId();
        // A duplicate copy of the same vessel id reports failure and changes no state.
        if (!isPrimaryVesselInstance(serverPlayer, stack, vesselId)) {
            PhylacteryMessages.send(serverPlayer, Component.m_237115_("phylactery.message.action_failed").m_130948_(TOOLTIP_WARN));
            return InteractionResultHolder.m_19100_(stack);
        }
        settlePendingDeath(serverPlayer, handler, vesselId);
        PactState state = handler.getPactState();
        boolean shiftDown = serverPlayer.m_6144_();
        // A plain use on BOUND fails silently while either cooldown runs. The sneaking path below
        // uses isAnyCooldownActive and sends a message instead.
        if (state == PactState.BOUND && !shiftDown
                && (handler.isProjectionOnCooldown(gameTime) || handler.isBodyOnCooldown(gameTime))) {
            return InteractionResultHolder.m_19100_(stack);
        }
        // First press of a two-press release: the pact moves to CONFIRMING_RELEASE and a timed
        // window opens at the current game time, but nothing is released yet.
        if (shiftDown && state == PactState.BOUND) {
            if (handler.isAnyCooldownActive(gameTime)) {
                PhylacteryMessages.send(serverPlayer, Component.m_237115_("phylactery.message.cooldown").m_130948_(TOOLTIP_WARN));
                return InteractionResultHolder.m_19100_(stack);
            }
            handler.setPactState(PactState.CONFIRMING_RELEASE);
            handler.openConfirmWindow(gameTime, null);
            PhylacteryMessages.send(serverPlayer, Component.m_237115_("phylactery.message.confirm_release_start").m_130948_(TOOLTIP_WARN));
            return InteractionResultHolder.m_19092_(stack, false);
        }
        // Second press: inside the window the release runs, and a failure only adds a message to
        // whatever state finalizeRelease left. Outside the window it closes and the pact returns
        // to BOUND, so the player must start again.
        if (shiftDown && state == PactState.CONFIRMING_RELEASE) {
            if (handler.isConfirmWindowActive(gameTime)) {
                if (handler.isAnyCooldownActive(gameTime)) {
                    PhylacteryMessages.send(serverPlayer, Component.m_237115_("phylactery.message.cooldown").m_130948_(TOOLTIP_WARN));
                    return InteractionResultHolder.m_19100_(stack);
                }
                if (!finalizeRelease(serverPlayer, stack)) {
                    PhylacteryMessages.send(serverPlayer, Component.m_237115_("phylactery.message.action_failed").m_130948_(TOOLTIP_WARN));
                }
            } else {
                handler.closeConfirmWindow();
                handler.setPactState(PactState.BOUND);
            }
            return InteractionResultHolder.m_19092_(stack, false);
        }
        if (state == PactState.BOUND) {
            // Right after a bind the use is consumed without moving the body, so a use during the
            // just-bound period cannot release it.
            if (handler.isJustBound(gameTime)) return InteractionResultHolder.m_19092_(stack, false);
            // A body out in the world is recaptured and a stored body is released next to the
            // player's block. With neither flag set, the call still returns success.
            if (handler.isBodyOutInWorld()) recaptureBody(serverPlayer, stack);
            else if (handler.isStoredInsideVessel()) releaseBody(serverPlayer, stack, serverPlayer.m_20183_(), false);
            return InteractionResultHolder.m_19092_(stack, false);
        }
        return InteractionResultHolder.m_19098_(stack);
    }

    /**
     * Block-click use delegates to the static routine shared with lantern carriers.
     */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        return useVesselOn(context);
    }

    /**
     * Mirrors useVessel for clicks on a block but never handles sneaking. Sneaking returns PASS,
     * so the game goes on to the plain item use, where clearing and release confirmation live. A
     * plain click toggles the body as useVessel does, except that a released body appears above
     * the clicked block instead of beside the player.
     */
    public static InteractionResult useVesselOn(UseOnContext context) {
        Level level = context.m_43725_();
        Player player = context.m_43723_();
        // A block use with no player attached does nothing.
        if (player == null) return InteractionResult.PASS;
        if (PhylacteryCarrierPolicy.isLantern(context.m_43722_())
                && player.m_36335_().m_41519_(context.m_43722_().m_41720_())) return InteractionResult.FAIL;
        // PASS rather than FAIL, so the plain item-use path still gets to run the clear.
        if (player.m_6144_() && LanternSoulClearService.clearable(context.m_43722_(), level.m_46467_())) return InteractionResult.PASS;
        if (!PhylacteryContentPolicy.canUseServant(context.m_43722_().m_41783_())) return InteractionResult.FAIL;
        if (level.f_46443_) {
            PhylacteryHandler h = new PhylacteryHandler(context.m_43722_());
            // The client answers PASS for sneaking or a non-bound vessel, and also mirrors the
            // server's cooldown gate, so no use is claimed that the server would refuse.
            if (player.m_6144_() || h.getPactState() != PactState.BOUND) return InteractionResult.PASS;
            return h.isProjectionOnCooldown(level.m_46467_()) || h.isBodyOnCooldown(level.m_46467_())
                    ? InteractionResult.PASS
                    : PhylacteryCarrierPolicy.isLantern(context.m_43722_())
                            ? InteractionResult.CONSUME
                            : InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;
        // The server repeats the sneak check because the client branch above returned before
        // reaching it.
        if (player.m_6144_()) return InteractionResult.PASS;

        ItemStack stack = context.m_43722_();
        PhylacteryHandler handler = new PhylacteryHandler(stack);
        java.util.UUID vesselId = handler.getOrCreateVesselId();
        if (!isPrimaryVesselInstance(serverPlayer, stack, vesselId)) return InteractionResult.FAIL;
        settlePendingDeath(serverPlayer, handler, vesselId);
        // Unlike useVessel, a CONFIRMING_RELEASE or UNBOUND vessel simply passes here.
        if (handler.getPactState() != PactState.BOUND) return InteractionResult.PASS;
        if (handler.isProjectionOnCooldown(level.m_46467_()) || handler.isBodyOnCooldown(level.m_46467_()))
            return InteractionResult.PASS;

        if (handler.isBodyOutInWorld()) {
            recaptureBody(serverPlayer, stack);
        } else if (handler.isStoredInsideVessel()) {
            // Passes the clicked block; releaseBody searches for a spot starting from the block
            // above it.
            releaseBody(serverPlayer, stack, context.m_8083_(), false);
        }
        return PhylacteryCarrierPolicy.isLantern(stack) ? InteractionResult.CONSUME : InteractionResult.SUCCESS;
    }

    // ============= CAPTURE: binding a servant into the vessel =============
    public static boolean captureServant(ServerPlayer player, net.minecraft.world.entity.Mob servant, ItemStack stack) {
        // Rejects, in order: lantern item cooldown, a stack that is not a carrier, content that
        // forbids servants, a target not owned by this player, a type PhylacteryEvents refuses,
        // and client-side calls. The servant's own UUID becomes the record's identity and survives
        // later recaptures.
        if (LanternItemCooldowns.blocked(player, stack)) return false;
        if (!PhylacteryCarrierPolicy.isCarrier(stack)) return false;
        if (!PhylacteryContentPolicy.canUseServant(stack.m_41783_())) return false;
        if (!isOwnedServantOf(player, servant)) return false;
        if (!PhylacteryEvents.isContractable(servant)) return false;
        if (servant.m_9236_().f_46443_) return false;

        ResourceLocation typeKey = ForgeRegistries.ENTITY_TYPES.getKey(servant.m_6095_());
        // A type missing from the registry could not be rebuilt on release, so binding stops here.
        if (typeKey == null) return false;

        CompoundTag snap = snapshotMob(servant);
        long gameTime = servant.m_9236_().m_46467_();
        // Only a custom name is stored; otherwise null, and servantDisplayName later falls back to
        // the type's name.
        String displayName = servant.m_8077_() ? servant.m_7770_().getString() : null;

        BondedServantRecord record = new BondedServantRecord(typeKey, servant.m_20148_(),
                snap, gameTime, servant.m_21223_(), servant.m_21233_(), displayName);

        // Bind only into an empty, primary instance of this vessel.
        PhylacteryHandler handler = new PhylacteryHandler(stack);
        java.util.UUID vesselId = handler.getOrCreateVesselId();
        if (!isPrimaryVesselInstance(player, stack, vesselId)
                || handler.getBondedServant() != null || handler.isStoredInsideVessel()
                || handler.isBodyOutInWorld() || handler.isProjectionInWorld()) return false;
        // Resets every body flag and the body cooldown. It also records the just-bound time that
        // makes useVessel ignore uses for a moment, and restarts the progress clock so tickVessel
        // counts bond time from this tick.
        handler.setBondedServant(record);
        handler.setStoredInsideVessel(true);
        handler.setBodyOutInWorld(false);
        handler.setBodyOutEntityUUID(null);
        handler.clearBodyCooldown();
        handler.setWoundedInVessel(false);
        handler.markJustBound(gameTime);
        handler.resetProgressClock(gameTime);

        // The vessel id is written onto the servant before it is discarded, so the data the entity
        // holds at removal names this vessel.
        servant.getPersistentData().m_128362_(TAG_VESSEL_ID, vesselId);
        // Position, yaw and appearance are read before discard so the recall visual plays where
        // the servant stood.
        Vec3 servantPosition = servant.m_20182_();
        float servantYaw = servant.m_146908_();
        LanternSoulVfxAppearance servantAppearance = LanternSoulVisualService.deathAppearance(servant);
        servant.m_9236_().m_5594_(null, servant.m_20183_(), SoundEvents.f_11771_, SoundSource.PLAYERS, 1.0F, 0.75F);
        servant.m_146870_();
        LanternSoulVisualService.recalledProjection(player, vesselId, servantPosition, servantYaw, typeKey, servantAppearance);
        LanternContractEffects.bound(player, stack);
        return true;
    }

    // ============= INTERNALS: the capture/recall mechanics =============

    public static boolean releaseBody(ServerPlayer player, ItemStack stack, BlockPos origin, boolean forceRelease) {
        // With forceRelease false, every cooldown, wound and recovery gate applies.
        // finalizeRelease passes true to skip those gates and to spawn the body without vessel
        // tags, leaving it unclaimed. Needs a BOUND pact with the body stored inside and not
        // already out.
        if (!forceRelease && LanternItemCooldowns.blocked(player, stack)) return false;
        if (!PhylacteryContentPolicy.canUseServant(stack.m_41783_())) return false;
        PhylacteryHandler handler = new PhylacteryHandler(stack);
        if (!isPrimaryVesselInstance(player, stack, handler.getOrCreateVesselId())) return false;
        settlePendingDeath(player, handler, handler.getOrCreateVesselId());
        if (handler.getPactState() != PactState.BOUND || !handler.isStoredInsideVessel()
                || handler.isBodyOutInWorld()) return false;

        BondedServantRecord record = handler.getBondedServant();
        if (record == null) return false;
        ServerLevel level = player.m_284548_();
        // A live projection is removed first, so the body and its projection are not out at the
        // same time. If it cannot be removed, release aborts with a message.
        if (handler.isProjectionInWorld() && !removeProjectionFromWorld(player, handler)) {
            PhylacteryMessages.send(player, Component.m_237115_("phylactery.message.action_failed").m_130948_(TOOLTIP_WARN));
            return false;
        }
        // A wounded body must heal to full before release, and healing only happens in tickVessel.
        // forceRelease skips this gate.
        if (!forceRelease && handler.isWoundedInVessel() && record.health() < record.maxHealth()) {
            PhylacteryMessages.send(player, Component.m_237115_("phylactery.message.recovering").m_130948_(TOOLTIP_WARN));
            return false;
        }
        if (!forceRelease && handler.isBodyOnCooldown(level.m_46467_())) {
            long remainTicks = handler.getBodyCooldownUntil() - level.m_46467_();
            PhylacteryMessages.send(player, Component.m_237115_("phylactery.message.cooldown").m_130948_(TOOLTIP_WARN));
            return false;
        }

        // Builds a fresh entity of the recorded type and loads the snapshot into it. A type no
        // longer registered, or an entity that is not a Mob, aborts with no state change.
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(record.entityType());
        if (type == null) return false;
        Entity entity = type.m_20615_(level);
        if (!(entity instanceof Mob mob)) return false;

        restoreMob(mob, record.sourceNBT());
        // Replaces the snapshot's health with the record's, which tickVessel keeps up to date. A
        // record at zero leaves whatever Health the snapshot holds.
        if (record.health() > 0.0f) {
            mob.m_21153_(record.health());
        }

        // Searches within radius 1 around the block above origin, then centers the mob on the
        // chosen block. If it would collide there it is discarded and the vessel state is left
        // untouched.
        BlockPos pos = BlockFinder.SummonRadius(origin.m_7494_(), mob, level, 1);
        mob.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0f, 0.0f);
        if (!level.m_45786_(mob)) {
            mob.m_146870_();
            return false;
        }
        // Owner and vessel tags are set before the entity is added, so they are present from its
        // first tick. findUniqueBoundBody and findVesselByBoundEntity use them to find the body
        // again.
        if (!forceRelease) {
            mob.getPersistentData().m_128362_(TAG_VESSEL_OWNER, player.m_20148_());
            mob.getPersistentData().m_128362_(TAG_VESSEL_ID, handler.getOrCreateVesselId());
        } else {
            mob.getPersistentData().m_128473_(TAG_VESSEL_OWNER);
            mob.getPersistentData().m_128473_(TAG_VESSEL_ID);
        }
        // If the level refuses the entity, it is discarded and the body stays recorded as stored.
        if (!level.m_7967_(mob)) {
            mob.m_146870_();
            return false;
        }
        if (mob instanceof IServant servant) {
            servant.setFollowing(); // A restored servant follows its owner right away
        }
        // Vessel flags flip only after a successful add, so every earlier failure leaves the body
        // inside the vessel.
        handler.setBodyOutEntityUUID(mob.m_20148_());
        handler.setBodyOutInWorld(true);
        handler.setStoredInsideVessel(false);
        handler.setWoundedInVessel(false);
        level.m_5594_(null, pos, SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0f, 1.0f);
        ServerParticles.addParticlesAroundMiddleSelf(level, ParticleTypes.f_123760_, mob);
        return true;
    }

    public static boolean recaptureBody(ServerPlayer player, ItemStack stack) {
        // Looks the body up by its recorded UUID across all levels, then falls back to scanning
        // for the single live mob tagged with this owner and vessel, adopting that mob's UUID. A
        // missing, unloaded or dead body yields failure without touching state. On success the
        // mob's current data and health replace the record, and the mob is discarded.
        PhylacteryHandler handler = new PhylacteryHandler(stack);
        if (!isPrimaryVesselInstance(player, stack, handler.getOrCreateVesselId())) return false;
        settlePendingDeath(player, handler, handler.getOrCreateVesselId());
        if (handler.getPactState() != PactState.BOUND || !handler.isBodyOutInWorld()) return false;

        java.util.UUID bodyUuid = handler.getBodyOutEntityUUID();
        if (bodyUuid == null) return false;
        ServerLevel level = player.m_284548_();
        Entity entity = findLoadedEntity(player, bodyUuid);
        if (!(entity instanceof Mob)) {
            entity = findUniqueBoundBody(player, handler.getOrCreateVesselId());
            if (entity != null) handler.setBodyOutEntityUUID(entity.m_20148_());
        }
        if (!(entity instanceof Mob mob) || !mob.m_6084_()) {
            // The entity is absent/unloaded — do not clear the state over its absence (the servant may still be alive, just unloaded).
            PhylacteryMessages.send(player, Component.m_237115_("phylactery.message.action_failed").m_130948_(TOOLTIP_WARN));
            return false;
        }

        CompoundTag snap = snapshotMob(mob);
        ResourceLocation typeKey = ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
        if (typeKey == null) return false;
        // Keep the original identity, bind time and display name of the bound servant.
        BondedServantRecord old = handler.getBondedServant();
        // Without an old record, the live mob's UUID and the current game time are used instead,
        // and the name stays null.
        long boundAt = old != null ? old.boundAtGameTime() : mob.m_9236_().m_46467_();
        java.util.UUID identityUuid = old != null ? old.entityUUID() : mob.m_20148_();
        String displayName = old != null ? old.displayName() : null;
        BondedServantRecord updated = new BondedServantRecord(typeKey, identityUuid,
                snap, boundAt, mob.m_21223_(), mob.m_21233_(), displayName);

        handler.setBondedServant(updated);
        handler.setStoredInsideVessel(true);
        handler.setBodyOutInWorld(false);
        handler.setBodyOutEntityUUID(null);
        handler.setWoundedInVessel(false);

        // The mob is discarded only after the new record is saved, so its data is captured first.
        mob.m_146870_();
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11771_, SoundSource.PLAYERS, 1.0f, 0.75f);
        return true;
    }

    // ============= ACTIVE PROJECTION: spawn / adjust / retract =============

    public static float projectionRatio(ItemStack stack) {
        // Returns 0.75 for every stack, independent of its tag.
        return 0.75F;
    }

    /** Spawns a weakened copy of the bound servant near the player. */
    public static boolean spawnProjection(ServerPlayer player, ItemStack stack) {
        // A lantern on item cooldown is refused. A lantern must also be one of the active
        // protection vessels (compared by reference) or the dispatcher's projection source. The
        // vessel then needs BOUND with a record, no body out, no projection out, neither cooldown
        // running, and no unhealed wound.
        if (PhylacteryCarrierPolicy.isLantern(stack) && player.m_36335_().m_41519_(stack.m_41720_())) return false;
        if (!PhylacteryContentPolicy.canUseServant(stack.m_41783_())) return false;
        if (PhylacteryCarrierPolicy.isLantern(stack)
                && PhylacteryCarrierPolicy.protectionVessels(player).stream().noneMatch(active -> active == stack)
                && !LanternSoulActiveDispatcher.isProjectionSource(player, stack)) return false;

        PhylacteryHandler handler = new PhylacteryHandler(stack);
        if (!isPrimaryVesselInstance(player, stack, handler.getOrCreateVesselId())) return false;
        settlePendingDeath(player, handler, handler.getOrCreateVesselId());
        if (handler.getPactState() != PactState.BOUND || handler.getBondedServant() == null) return false;
        ServerLevel level = player.m_284548_();
        long gameTime = level.m_46467_();
        if (handler.isBodyOutInWorld()) {
            PhylacteryMessages.send(player, Component.m_237115_("phylactery.message.projection_body_out").m_130948_(TOOLTIP_WARN));
            return false;
        }
        if (handler.isProjectionInWorld()) return false;
        if (handler.isProjectionOnCooldown(gameTime)) {
            PhylacteryMessages.send(player, Component.m_237115_("phylactery.message.cooldown").m_130948_(TOOLTIP_WARN));
            return false;
        }
        if (handler.isBodyOnCooldown(gameTime)) {
            PhylacteryMessages.send(player, Component.m_237115_("phylactery.message.cooldown").m_130948_(TOOLTIP_WARN));
            return false;
        }
        BondedServantRecord record = handler.getBondedServant();
        if (record == null) return false;
        if (handler.isWoundedInVessel() && record.health() < record.maxHealth()) {
            PhylacteryMessages.send(player, Component.m_237115_("phylactery.message.recovering").m_130948_(TOOLTIP_WARN));
            return false;
        }

        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(record.entityType());
        if (type == null) return false;
        Entity entity = type.m_20615_(level);
        if (!(entity instanceof Mob projection)) return false;

        // The record's snapshot is passed through ProjectionInventoryPolicy.copiedSnapshot before
        // loading, so the projection is built from that result, not from the stored record itself.
        restoreMob(projection, ProjectionInventoryPolicy.copiedSnapshot(record.sourceNBT()));
        // Turns off the summon lifespan on owned entities, so the projection has no timed expiry
        // from that source.
        if (projection instanceof IOwned owned) {
            owned.setHasLifespan(false);
            owned.setLifespan(0);
        }
        float ratio = LanternContractEffects.projectionRatio(player, stack);
        applyProjectionAttributes(projection, ratio);
        // The tags mark owner and vessel, set both projection flags, point the projection id at
        // the entity's own UUID as lineage root, and store the ratio for later reapplication.
        projection.getPersistentData().m_128362_(TAG_VESSEL_OWNER, player.m_20148_());
        projection.getPersistentData().m_128362_(TAG_VESSEL_ID, handler.getOrCreateVesselId());
        projection.getPersistentData().m_128379_(TAG_PROJECTION, true);
        projection.getPersistentData().m_128379_(TAG_ROOT_PROJECTION, true);
        projection.getPersistentData().m_128362_(TAG_PROJECTION_ID, projection.m_20148_());
        projection.getPersistentData().m_128350_(TAG_PROJECTION_RATIO, ratio);
        disableProjectionEquipmentDrops(projection);
        // Picks a random angle and a distance from 3 to 8 blocks, and truncates the offset to
        // whole blocks. SummonRadius then searches within 3 of that anchor. Example: angle 0 and
        // distance 5.6 give an anchor 5 blocks along +x.
        double angle = level.f_46441_.m_188500_() * Math.PI * 2;
        double dist = 3.0 + level.f_46441_.m_188500_() * 5.0;
        BlockPos anchor = player.m_20183_().m_7918_((int) (Math.cos(angle) * dist), 0, (int) (Math.sin(angle) * dist));
        BlockPos pos = BlockFinder.SummonRadius(anchor, projection, level, 3);
        // The projection faces the player's yaw. A colliding spot discards it without touching
        // vessel state.
        projection.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, player.m_146908_(), 0.0f);
        if (!level.m_45786_(projection)) {
            projection.m_146870_();
            return false;
        }
        // The vessel records the projection before the add, and both fields are rolled back if the
        // level refuses the entity.
        handler.setProjectionInWorld(true);
        handler.setProjectionUUID(projection.m_20148_());
        if (!level.m_7967_(projection)) {
            handler.setProjectionInWorld(false);
            handler.setProjectionUUID(null);
            projection.m_146870_();
            return false;
        }
        if (projection instanceof IServant servant) {
            servant.setFollowing();
        }
        handler.setProjectionInWorld(true);
        handler.setProjectionUUID(projection.m_20148_());
        // Success counts a summon toward bond progress and starts the handler's projection
        // cooldown and the item's visible cooldown with the same length.
        handler.incrementProjectionSummons();
        handler.startProjectionCooldown(level.m_46467_(), PhylacteryHandler.projectionSummonCooldownTicks());
        LanternItemCooldowns.start(player, stack, PhylacteryHandler.projectionSummonCooldownTicks());
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12404_, SoundSource.PLAYERS, 1.0f, 1.0f);
        ServerParticles.addParticlesAroundMiddleSelf(level, ParticleTypes.f_235898_, projection);
        return true;
    }

    /** The projection's weakness implementation: a single shared modifier scaled by ratio (full strength 1.0 -> multiplier 0). */
    public static void applyProjectionAttributes(net.minecraft.world.entity.Mob mob, float ratio) {
        // Uses MULTIPLY_BASE, so the amount ratio − 1 adds base × (ratio − 1). Example: ratio 0.75
        // on base max health 40 gives −0.25 and a max of 30 before other modifiers. The same
        // modifier goes on max health and one more attribute, each only when the attribute exists
        // and lacks this id, so repeated calls do not stack.
        double multiplier = ratio - 1.0; // 1.0 = full strength (unchanged); the smaller it is, the weaker
        AttributeModifier modifier = new AttributeModifier(PROJECTION_SCALE_MODIFIER_ID,
                "Phylactery projection scale", multiplier, AttributeModifier.Operation.MULTIPLY_BASE);
        if (mob.m_21051_(Attributes.f_22276_) != null && mob.m_21051_(Attributes.f_22276_).m_22111_(PROJECTION_SCALE_MODIFIER_ID) == null) {
            mob.m_21051_(Attributes.f_22276_).m_22125_(modifier);
        }
        if (mob.m_21051_(Attributes.f_22284_) != null && mob.m_21051_(Attributes.f_22284_).m_22111_(PROJECTION_SCALE_MODIFIER_ID) == null) {
            mob.m_21051_(Attributes.f_22284_).m_22125_(modifier);
        }
        mob.m_21153_(mob.m_21233_()); // Start at the scaled maximum health
    }

    public static void ensureProjectionAttributes(net.minecraft.world.entity.Mob mob) {
        // Drops are disabled on every call. Scaling is applied again only when max health lacks
        // the modifier, using the stored ratio; a missing tag reads as 0, and any non-positive
        // ratio falls back to 0.5.
        disableProjectionEquipmentDrops(mob);
        AttributeInstance maxHealth = mob.m_21051_(Attributes.f_22276_);
        if (maxHealth == null || maxHealth.m_22111_(PROJECTION_SCALE_MODIFIER_ID) != null) return;
        float ratio = mob.getPersistentData().m_128457_(TAG_PROJECTION_RATIO);
        applyProjectionAttributes(mob, ratio <= 0f ? 0.5F : ratio);
    }

    /** A summon made by a projection is marked as part of that projection and weakened alike. */
    public static void markSummonedProjection(net.minecraft.world.entity.Mob mob, net.minecraft.world.entity.LivingEntity projection) {
        // Inherits the parent's stored ratio (0.5 if unset) and its root id. Example: root R
        // stores its own UUID; A, summoned by R, takes R's id, and B, summoned by A, takes it from
        // A's tag, so all three share R's id. The root flag is false here, so only R counts as the
        // root.
        float ratio = projection.getPersistentData().m_128457_(TAG_PROJECTION_RATIO);
        if (ratio <= 0f) ratio = 0.5F;
        applyProjectionAttributes(mob, ratio);
        mob.getPersistentData().m_128379_(TAG_PROJECTION, true);
        mob.getPersistentData().m_128379_(TAG_ROOT_PROJECTION, false);
        CompoundTag parent = projection.getPersistentData();
        UUID rootId = parent.m_128403_(TAG_PROJECTION_ID) ? parent.m_128342_(TAG_PROJECTION_ID) : projection.m_20148_();
        mob.getPersistentData().m_128362_(TAG_PROJECTION_ID, rootId);
        mob.getPersistentData().m_128350_(TAG_PROJECTION_RATIO, ratio);
        disableProjectionEquipmentDrops(mob);
    }

    public static void disableProjectionEquipmentDrops(net.minecraft.world.entity.Mob mob) {
        // Stops loot pickup and sets every equipment slot's drop chance to 0, then hands the mob
        // to ProjectionInventoryPolicy.protectLiveItems.
        mob.m_21553_(false);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            mob.m_21409_(slot, 0.0f);
        }
        ProjectionInventoryPolicy.protectLiveItems(mob);
    }

    public static boolean isProjectionEntity(net.minecraft.world.entity.LivingEntity entity) {
        // Either flag is enough. Failing that, carrying the scale modifier on max health also
        // counts, so entities weakened by applyProjectionAttributes match even without tags.
        if (entity.getPersistentData().m_128471_(TAG_PROJECTION)
                || entity.getPersistentData().m_128471_(TAG_ROOT_PROJECTION)) return true;
        AttributeInstance maxHealth = entity.m_21051_(Attributes.f_22276_);
        return maxHealth != null && maxHealth.m_22111_(PROJECTION_SCALE_MODIFIER_ID) != null;
    }

    /** Recalls the live projection; its remaining health shortens the cooldown. */
    public static boolean recallProjection(ServerPlayer player, ItemStack stack) {
        // Also works when the projection is unloaded: position and yaw fall back to the player's,
        // and the type falls back to the bound record. Health percent comes only from a loaded
        // root projection and is 0 otherwise. Example: a root at 15 of 30 health gives 0.5, which
        // goes to both the handler's and the item's recall methods. Visual data is read before
        // removeProjectionFromWorld discards the entity.
        PhylacteryHandler handler = new PhylacteryHandler(stack);
        if (!isPrimaryVesselInstance(player, stack, handler.getOrCreateVesselId())) return false;
        if (!handler.isProjectionInWorld()) return false;
        ServerLevel level = player.m_284548_();
        UUID projectionUuid = handler.getProjectionUUID();
        Entity loaded = projectionUuid == null ? null : findLoadedEntity(player, projectionUuid);
        Vec3 projectionPosition = loaded != null ? loaded.m_20182_() : player.m_20182_();
        float projectionYaw = loaded != null ? loaded.m_146908_() : player.m_146908_();
        ResourceLocation projectionType = loaded == null ? null : ForgeRegistries.ENTITY_TYPES.getKey(loaded.m_6095_());
        LanternSoulVfxAppearance projectionAppearance = loaded instanceof LivingEntity living ? LanternSoulVisualService.deathAppearance(living) : null;
        BondedServantRecord bondedRecord = handler.getBondedServant();
        if (projectionType == null && bondedRecord != null) projectionType = bondedRecord.entityType();
        float healthPercent = loaded instanceof Mob projection && projection.getPersistentData().m_128471_(TAG_ROOT_PROJECTION)
                && projection.m_21233_() > 0f ? projection.m_21223_() / projection.m_21233_() : 0f;
        if (!removeProjectionFromWorld(player, handler)) {
            PhylacteryMessages.send(player, Component.m_237115_("phylactery.message.action_failed").m_130948_(TOOLTIP_WARN));
            return false;
        }
        LanternSoulVisualService.recalledProjection(player, handler.getOrCreateVesselId(), projectionPosition, projectionYaw,
                projectionType, projectionAppearance);
        handler.reduceProjectionCooldownOnRecall(level.m_46467_(), healthPercent);
        LanternItemCooldowns.recall(player, stack, healthPercent);
        return true;
    }

    /** Recalls the projection if it is out, otherwise spawns it. */
    public static boolean toggleProjection(ServerPlayer player, ItemStack stack) {
        // Chooses by the handler's in-world flag alone; the chosen method applies its own checks.
        if (!PhylacteryContentPolicy.canUseServant(stack.m_41783_())) return false;
        PhylacteryHandler handler = new PhylacteryHandler(stack);
        return handler.isProjectionInWorld() ? recallProjection(player, stack) : spawnProjection(player, stack);
    }

    // Pending batch-spawn state: projections are manifested one after another, 10 ticks apart.
    private static final java.util.Map<java.util.UUID, ProjectionBatch> PENDING_BATCH_SUMMON = new java.util.HashMap<>();
    /**
     * Keyed by player UUID, so each player has at most one batch. An entry holds the vessel ids to
     * summon, the index reached and the server tick when the next summon is due.
     */
    private record ProjectionBatch(java.util.List<java.util.UUID> vessels, int index, int nextTick) {}

    public static void onPlayerLoggedOut(java.util.UUID playerUuid) {
        // Dropping the entry on logout means a returning player does not resume a half-finished
        // batch.
        PENDING_BATCH_SUMMON.remove(playerUuid);
    }

    public static void onServerStopped() {
        // The map is static, so it is cleared when the server stops and no batch carries into a
        // later server run in the same process.
        PENDING_BATCH_SUMMON.clear();
    }

    // Tick the batch-summon state machine on the server
    public static void tickProjectionBatches(net.minecraft.server.MinecraftServer server) {
        // Iterates over a copy of the keys because entries are removed or replaced inside the
        // loop. A player who is absent or dead loses the batch.
        for (java.util.UUID ownerId : new java.util.ArrayList<>(PENDING_BATCH_SUMMON.keySet())) {
            ProjectionBatch batch = PENDING_BATCH_SUMMON.get(ownerId);
            net.minecraft.server.level.ServerPlayer player = server.m_6846_().m_11259_(ownerId);
            if (player == null || !player.m_6084_()) {
                PENDING_BATCH_SUMMON.remove(ownerId);
                continue;
            }
            // Waits until the server tick count reaches nextTick.
            if (server.m_129921_() < batch.nextTick()) continue;
            UUID vesselId = batch.vessels().get(batch.index());
            // Each step looks the vessel id up again among the currently equipped charm vessels. A
            // vessel that is unequipped or duplicated is skipped, but the index still advances.
            ItemStack current = findEquippedCharmVessel(player, vesselId);
            if (!current.m_41619_() && isPrimaryVesselInstance(player, current, vesselId)) {
                spawnProjection(player, current);
            }
            // Example: three vessels queued at tick T spawn at T, T+10 and T+20, after which the
            // entry is removed.
            int next = batch.index() + 1;
            if (next == batch.vessels().size()) {
                PENDING_BATCH_SUMMON.remove(ownerId);
            } else {
                PENDING_BATCH_SUMMON.put(ownerId, new ProjectionBatch(batch.vessels(), next, server.m_129921_() + 10));
            }
        }
    }

    /** Queues all equipped vessels' projections for a batch summon; if any projection is already out, all are recalled instead. */
    public static void toggleAllProjections(net.minecraft.server.level.ServerPlayer player) {
        // The filter runs first, so cancel and recall also skip duplicates and unusable vessels.
        // The batch stores vessel ids rather than stacks, and tickProjectionBatches looks each
        // stack up again later. The first summon is due at the current server tick.
        java.util.List<net.minecraft.world.item.ItemStack> vessels = findEquippedCharmVessels(player);
        vessels.removeIf(stack -> !PhylacteryContentPolicy.canUseServant(stack.m_41783_())
                || !isPrimaryVesselInstance(player, stack, new PhylacteryHandler(stack).getOrCreateVesselId()));

        // A press while a batch summon is still pending cancels it and recalls the projections already out.
        if (PENDING_BATCH_SUMMON.remove(player.m_20148_()) != null) {
            for (net.minecraft.world.item.ItemStack stack : vessels) recallProjection(player, stack);
            return;
        }

        if (vessels.isEmpty()) return;
        boolean anyOut = false;
        for (net.minecraft.world.item.ItemStack v : vessels) {
            // Stops at the first vessel with a projection out; one is enough to turn the press
            // into a recall of all.
            if (new PhylacteryHandler(v).isProjectionInWorld()) { anyOut = true; break; }
        }
        if (anyOut) {
            PENDING_BATCH_SUMMON.remove(player.m_20148_());
            for (net.minecraft.world.item.ItemStack v : vessels) recallProjection(player, v);
            return;
        }
        java.util.List<java.util.UUID> identities = vessels.stream()
                .map(stack -> new PhylacteryHandler(stack).getOrCreateVesselId())
                .toList();
        PENDING_BATCH_SUMMON.put(player.m_20148_(), new ProjectionBatch(identities, 0, player.m_20194_().m_129921_()));
    }

    /** Marks the live projection as recalled, discards it if loaded and clears it from the vessel. */
    public static boolean removeProjectionFromWorld(ServerPlayer player, PhylacteryHandler handler) {
        // Fails only when the vessel records no projection UUID. The recall mark goes to saved
        // data before the discard, and settlePendingDeath reads it to clear the projection fields.
        // The vessel fields here are cleared whether or not the entity was loaded.
        UUID projectionUuid = handler.getProjectionUUID();
        if (projectionUuid == null) return false;
        PhylacteryPendingDeathData.get(player.m_284548_()).markProjectionRecalled(projectionUuid);
        Entity entity = findLoadedEntity(player, projectionUuid);
        if (entity != null) {
            entity.m_146870_();
        }
        handler.setProjectionInWorld(false);
        handler.setProjectionUUID(null);
        return true;
    }

    // Ends the pact once the servant's body no longer carries a vessel claim.
    public static boolean finalizeRelease(ServerPlayer player, ItemStack stack) {
        // Needs usable content and the primary copy, and settles pending deaths first, which may
        // already have changed where the body is. A stored body is spawned unclaimed through a
        // forced releaseBody. A body outside keeps living but loses its owner and vessel tags.
        // With neither, the pact ends directly; in every success case all progress is cleared and
        // the pact becomes UNBOUND.
        if (!PhylacteryContentPolicy.canUseServant(stack.m_41783_())) return false;
        PhylacteryHandler handler = new PhylacteryHandler(stack);
        if (!isPrimaryVesselInstance(player, stack, handler.getOrCreateVesselId())) return false;
        settlePendingDeath(player, handler, handler.getOrCreateVesselId());
        if (handler.isStoredInsideVessel()) {
            handler.setPactState(PactState.BOUND); // Releasing needs the BOUND gate satisfied
            if (!releaseBody(player, stack, player.m_20183_(), true)) {
                // On failure the pact goes back to CONFIRMING_RELEASE instead of staying BOUND.
                handler.setPactState(PactState.CONFIRMING_RELEASE);
                return false;
            }
        } else if (handler.isBodyOutInWorld()) {
            java.util.UUID bodyUuid = handler.getBodyOutEntityUUID();
            Entity body = bodyUuid == null ? null : findLoadedEntity(player, bodyUuid);
            if (!(body instanceof Mob)) body = findUniqueBoundBody(player, handler.getOrCreateVesselId());
            // If the outside body cannot be found by UUID or by a unique tag scan, the release
            // fails and nothing is cleared.
            if (!(body instanceof Mob)) return false;
            body.getPersistentData().m_128473_(TAG_VESSEL_OWNER);
            body.getPersistentData().m_128473_(TAG_VESSEL_ID);
        }
        handler.clearAllProgress();
        handler.setPactState(PactState.UNBOUND);
        return true;
    }

    // ============= TOOLTIP: dynamic pact state + bound-servant information =============

    public static String servantDisplayName(BondedServantRecord record) {
        // Falls back from the custom name to the entity type's description, then to the raw
        // registry id. A null record shows "?".
        if (record == null) return "?";
        if (record.displayName() != null && !record.displayName().isEmpty()) return record.displayName();
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(record.entityType());
        return type != null ? type.m_20676_().getString() : record.entityType().toString();
    }

    /**
     * Shows the enchantment glint only while the stored pact state is BOUND.
     */
    @Override
    public boolean m_5812_(ItemStack stack) {
        return PactState.load(stack.m_41783_()) == PactState.BOUND;
    }

    /**
     * With no level, game time 0 is passed to PhylacteryContentPolicy.
     */
    public static PhylacteryContentPolicy.Content lanternContent(ItemStack stack, @Nullable Level level) {
        return PhylacteryContentPolicy.content(stack.m_41783_(), level == null ? 0L : level.m_46467_());
    }

    /**
     * Delegates to the static routine shared with lantern carriers.
     */
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> list, TooltipFlag flag) {
        appendVesselHoverText(stack, level, list, flag);
    }

    /**
     * Without servant content, a phylactery shows two warning lines and a lantern shows nothing
     * from here. Otherwise it adds lore, then the passive and active sections, then the pact
     * state. Body, projection and bond sections follow only when BOUND with a record, and a debug
     * block is added for phylacteries when shift is held on the client.
     */
    public static void appendVesselHoverText(ItemStack stack, @Nullable Level level, List<Component> list, TooltipFlag flag) {
        boolean lantern = PhylacteryCarrierPolicy.isLantern(stack);
        if (!PhylacteryContentPolicy.canUseServant(stack.m_41783_())) {
            if (!lantern) {
                list.add(Component.m_237115_("lantern.tooltip.content_occupied").m_130948_(TOOLTIP_WARN));
                list.add(Component.m_237115_("lantern.tooltip.servant_unavailable").m_130948_(TOOLTIP_WARN));
            }
            return;
        }
        PactState state = PactState.load(stack.m_41783_());
        // Without a level the time is 0, and both cooldown lines further down are skipped.
        long gameTime = level == null ? 0L : level.m_46467_();
        PhylacteryHandler handler = new PhylacteryHandler(stack);
        BondedServantRecord record = handler.getBondedServant();

        list.add(Component.m_237119_());
        list.add(Component.m_237115_(lantern ? "lantern.tooltip.servant_lore" : "phylactery.tooltip.lore").m_130948_(TOOLTIP_BODY));
        list.add(Component.m_237119_());
        list.add(Component.m_237115_("phylactery.tooltip.passive_title").m_130948_(TOOLTIP_SECTION));
        list.add(Component.m_237115_("phylactery.tooltip.passive_owner_guard").m_130948_(TOOLTIP_BODY));
        list.add(Component.m_237115_("phylactery.tooltip.passive_servant_recall").m_130948_(TOOLTIP_BODY));
        list.add(Component.m_237115_("phylactery.tooltip.passive_recovery").m_130948_(TOOLTIP_BODY));
        list.add(Component.m_237119_());
        list.add(Component.m_237115_("phylactery.tooltip.active_title").m_130948_(TOOLTIP_SECTION));
        list.add(Component.m_237115_("phylactery.tooltip.active_projection_normal").m_130948_(TOOLTIP_BODY));
        if (!lantern) {
            // Adds the client's key binding name for the projection key in gold; lanterns skip
            // this line.
            list.add(Component.m_237115_("phylactery.tooltip.keybind_prefix").m_130948_(TOOLTIP_BODY)
                    .m_7220_(ClientDistUtil.getPhylacteryProjectionKeyName().m_6881_().m_130948_(TOOLTIP_GOLD)));
        }

        list.add(Component.m_237119_());
        list.add(Component.m_237115_("phylactery.tooltip.title").m_130948_(TOOLTIP_SECTION));
        switch (state) {
            case UNBOUND -> list.add(Component.m_237115_("phylactery.tooltip.state_unbound_short").m_130948_(TOOLTIP_BODY));
            case CONFIRMING_BIND -> list.add(Component.m_237115_("phylactery.tooltip.state_confirming_bind").m_130948_(TOOLTIP_KEYWORD));
            case BOUND -> {
                MutableComponent bound = Component.m_237115_("phylactery.tooltip.state_bound").m_130948_(TOOLTIP_GOOD);
                if (record != null) {
                    bound.m_7220_(Component.m_237110_("phylactery.tooltip.bound_servant",
                            servantDisplayName(record)).m_130948_(TOOLTIP_BODY));
                }
                list.add(bound);
            }
            case CONFIRMING_RELEASE -> list.add(Component.m_237115_("phylactery.tooltip.state_confirming_release").m_130948_(TOOLTIP_WARN));
        }

        if (state == PactState.BOUND && record != null) {
            // > Body
            list.add(Component.m_237119_());
            list.add(Component.m_237115_("phylactery.tooltip.body_title").m_130948_(TOOLTIP_SECTION));
            if (handler.isBodyOutInWorld()) {
                list.add(Component.m_237115_("phylactery.tooltip.body_out_short").m_130948_(TOOLTIP_KEYWORD));
            } else if (handler.isStoredInsideVessel()) {
                // The 0.01 margin keeps a body that is full except for float rounding off the
                // recovering line. The percent truncates: 13.7 of 20 is 68.5, shown as 68%.
                if (handler.isWoundedInVessel() && record.health() < record.maxHealth() - 0.01f) {
                    int pct = (int) (record.health() / record.maxHealth() * 100f);
                    list.add(Component.m_237115_("phylactery.tooltip.body_recovering_prefix").m_130948_(TOOLTIP_WARN)
                            .m_7220_(Component.m_237113_(pct + "%").m_130948_(TOOLTIP_GOLD))
                            .m_7220_(Component.m_237115_("phylactery.tooltip.body_recovering_suffix").m_130948_(TOOLTIP_WARN)));
                } else {
                    list.add(Component.m_237115_("phylactery.tooltip.body_inside_short").m_130948_(TOOLTIP_BODY));
                }
            }
            // Shown only with a level and a running cooldown, and only when at least one
            // rounded-up second remains.
            if (level != null && handler.isBodyOnCooldown(gameTime)) {
                long sec = cooldownSeconds(handler.getBodyCooldownUntil(), gameTime);
                if (sec > 0) list.add(Component.m_237115_("phylactery.tooltip.body_cooldown_prefix").m_130948_(TOOLTIP_WARN)
                        .m_7220_(Component.m_237110_("phylactery.tooltip.seconds", sec).m_130948_(TOOLTIP_GOLD)));
            }

            // > Projection
            list.add(Component.m_237119_());
            list.add(Component.m_237115_("phylactery.tooltip.projection_title").m_130948_(TOOLTIP_SECTION));
            if (handler.isProjectionInWorld()) {
                list.add(Component.m_237115_("phylactery.tooltip.projection_out_short").m_130948_(TOOLTIP_KEYWORD));
            } else {
                list.add(Component.m_237115_("phylactery.tooltip.projection_inside").m_130948_(TOOLTIP_BODY));
            }
            if (level != null) {
                // Shows whichever of the summon cooldown and the guard cooldown ends later.
                long projSec = cooldownSeconds(Math.max(handler.getProjectionCooldownUntil(),
                        handler.getProjectionGuardCooldownUntil()), gameTime);
                if (projSec > 0) list.add(Component.m_237115_("phylactery.tooltip.projection_cooldown_prefix").m_130948_(TOOLTIP_WARN)
                        .m_7220_(Component.m_237110_("phylactery.tooltip.seconds", projSec).m_130948_(TOOLTIP_GOLD)));
            }

            // > Deep bond
            list.add(Component.m_237119_());
            // Bold line in gold once the deep bond is reached, otherwise in the section color.
            if (handler.isDeepBondReached()) {
                list.add(Component.m_237115_("phylactery.bond.familiar")
                    .m_130938_(s -> s.m_131136_(true).m_131148_(TOOLTIP_GOLD.m_131135_())));
            } else {
                list.add(Component.m_237115_("phylactery.bond.estranged")
                    .m_130938_(s -> s.m_131136_(true).m_131148_(TOOLTIP_SECTION.m_131135_())));
            }
        }

        // The debug block appears only on the client dist while shift is held; lanterns never show
        // it.
        if (!lantern && FMLEnvironment.dist.isClient()
                && ClientDistUtil.hasShiftDown()) {
            list.add(Component.m_237119_());
            appendContactDebug(list, stack, handler, record);
        }

    }

    /**
     * Each counter defaults to zero when the tag has no progress. The damage target is the
     * servant's max health times the configured multiplier, e.g. 40 × 2.5 = 100. Duration is shown
     * as seconds and as in-game days of 24000 ticks, so 36000 ticks reads 1800 and 1.50.
     */
    private static void appendContactDebug(List<Component> list, ItemStack stack, PhylacteryHandler handler, BondedServantRecord record) {
        CompoundTag tag = stack.m_41783_();
        boolean has = ContactTracker.hasProgress(tag);
        int summons = has ? ContactTracker.getProjectionSummons(tag) : 0;
        long duration = has ? ContactTracker.getBondDurationTicks(tag) : 0L;
        float damage = has ? ContactTracker.getTotalDamageTaken(tag) : 0f;
        int deaths = has ? ContactTracker.getProjectionDeaths(tag) : 0;
        boolean deep = has && ContactTracker.isDeepBondReached(tag);

        list.add(Component.m_237115_("phylactery.tooltip.debug.title").m_130948_(TOOLTIP_DEBUG));
        if (record != null) {
            float servantMax = record.maxHealth();
            float damageThreshold = servantMax * Config.read(Config.LANTERN_SOULS.contractBondDamageMultiplier).floatValue();
            list.add(Component.m_237110_("phylactery.tooltip.debug.damage_threshold",
                    String.format(java.util.Locale.ROOT, "%.0f", damage),
                    String.format(java.util.Locale.ROOT, "%.0f", damageThreshold)).m_130948_(TOOLTIP_DEBUG));
        } else {
            list.add(Component.m_237115_("phylactery.tooltip.debug.no_record").m_130948_(TOOLTIP_DEBUG));
            list.add(Component.m_237110_("phylactery.tooltip.debug.damage_no_threshold",
                    String.format(java.util.Locale.ROOT, "%.0f", damage)).m_130948_(TOOLTIP_DEBUG));
        }
        list.add(Component.m_237110_("phylactery.tooltip.debug.summons", summons,
                Config.read(Config.LANTERN_SOULS.contractBondSummons)).m_130948_(TOOLTIP_DEBUG));
        list.add(Component.m_237110_("phylactery.tooltip.debug.duration",
                duration / 20L, String.format(java.util.Locale.ROOT, "%.2f", duration / 24000.0D),
                (Config.read(Config.LANTERN_SOULS.contractBondDurationTicks)) / 20L).m_130948_(TOOLTIP_DEBUG));
        list.add(Component.m_237110_("phylactery.tooltip.debug.deaths", deaths,
                Config.read(Config.LANTERN_SOULS.contractBondDeaths)).m_130948_(TOOLTIP_DEBUG));
        list.add(Component.m_237115_(deep ? "phylactery.tooltip.debug.awakened" : "phylactery.tooltip.debug.not_awakened")
                .m_130948_(TOOLTIP_DEBUG));
    }

    /**
     * Returns whole seconds rounded up, and 0 for an unset deadline (0 or less) or one already
     * passed. Example: 21 ticks left gives (21 + 19) / 20 = 2, and exactly 20 gives 1.
     */
    private static long cooldownSeconds(long until, long gameTime) {
        if (until <= 0L) return 0L;
        long remain = until - gameTime;
        return remain > 0L ? (remain + 19L) / 20L : 0L;
    }

    /**
     * No custom tooltip image for either carrier.
     */
    @Override
    public Optional<TooltipComponent> m_142422_(ItemStack stack) {
        return Optional.empty();
    }

    // ============= ITEM LOOKUP HELPERS =============

    /** First equipped Phylactery or Soul Lantern. */
    public static ItemStack findEquippedVessel(Player player) {
        // Empty stack when nothing is equipped. The order comes from
        // PhylacteryCarrierPolicy.protectionVessels.
        List<ItemStack> vessels = findEquippedVessels(player);
        return vessels.isEmpty() ? ItemStack.f_41583_ : vessels.get(0);
    }

    /** All equipped Phylacterys and Soul Lanterns. */
    public static List<ItemStack> findEquippedVessels(Player player) {
        return PhylacteryCarrierPolicy.protectionVessels(player);
    }

    /** All equipped vessels that can manifest a projection. */
    public static List<ItemStack> findEquippedCharmVessels(Player player) {
        return PhylacteryCarrierPolicy.projectionVessels(player);
    }

    /** Finds the accessible vessel that the given body or projection belongs to. */
    public static ItemStack findVesselByBoundEntity(Player player, net.minecraft.world.entity.LivingEntity entity) {
        // First tries a match by the entity's vessel id tag. For a projection, that vessel must
        // currently record this exact entity as its projection; otherwise empty is returned
        // without trying other vessels. Failing a tag match, a vessel whose projection or body
        // UUID equals the entity's matches even without tags. A duplicate copy yields empty; a
        // vessel with no id is accepted.
        UUID vesselId = entity.getPersistentData().m_128403_(TAG_VESSEL_ID)
                ? entity.getPersistentData().m_128342_(TAG_VESSEL_ID) : null;
        UUID targetUuid = entity.m_20148_();
        for (ItemStack v : findAccessibleVessels(player)) {
            PhylacteryHandler h = new PhylacteryHandler(v);
            if (vesselId != null && vesselId.equals(h.getVesselId())) {
                if (isProjectionEntity(entity)
                        && (!h.isProjectionInWorld() || !targetUuid.equals(h.getProjectionUUID()))) return ItemStack.f_41583_;
                return isPrimaryVesselInstance(player, v, vesselId) ? v : ItemStack.f_41583_;
            }
            if (targetUuid.equals(h.getProjectionUUID()) || targetUuid.equals(h.getBodyOutEntityUUID())) {
                UUID id = h.getVesselId();
                return id == null || isPrimaryVesselInstance(player, v, id) ? v : ItemStack.f_41583_;
            }
        }
        return ItemStack.f_41583_;
    }

    private static ItemStack findEquippedCharmVessel(Player player, UUID vesselId) {
        for (ItemStack stack : findEquippedCharmVessels(player)) {
            if (vesselId.equals(new PhylacteryHandler(stack).getVesselId())) return stack;
        }
        return ItemStack.f_41583_;
    }

    /** Locate an entity currently loaded on the server, regardless of which level it lives in. */
    private static Entity findLoadedEntity(ServerPlayer player, UUID entityId) {
        // Returns the first level's hit, or null when no level has the entity loaded.
        for (ServerLevel level : player.m_20194_().m_129785_()) {
            Entity found = level.m_8791_(entityId);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Scans every entity in every level for a live, non-projection mob tagged with this player as
     * owner and with this vessel id. A second match returns null at once, so an ambiguous result
     * counts as not found.
     */
    private static Entity findUniqueBoundBody(ServerPlayer player, UUID vesselId) {
        Entity match = null;
        for (ServerLevel level : player.m_20194_().m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (!(entity instanceof Mob mob) || !mob.m_6084_()) continue;
                CompoundTag data = mob.getPersistentData();
                if (data.m_128471_(TAG_PROJECTION) || !data.m_128403_(TAG_VESSEL_OWNER) || !player.m_20148_().equals(data.m_128342_(TAG_VESSEL_OWNER))
                        || !data.m_128403_(TAG_VESSEL_ID) || !vesselId.equals(data.m_128342_(TAG_VESSEL_ID))) continue;
                if (match != null) return null;
                match = mob;
            }
        }
        return match;
    }

    /** Whether the recorded root projection is loaded and alive. */
    public static boolean isRootProjectionLoaded(ServerPlayer player, PhylacteryHandler handler) {
        // Requires a live Mob with the root flag at the recorded UUID.
        UUID id = handler.getProjectionUUID();
        Entity entity = id == null ? null : findLoadedEntity(player, id);
        return entity instanceof Mob && entity.getPersistentData().m_128471_(TAG_ROOT_PROJECTION) && entity.m_6084_();
    }

    // ============= ENTITY SNAPSHOT / RECREATION UTILITIES =============

    public static CompoundTag snapshotMob(Mob mob) {
        // The Health value is written explicitly after the keys are stripped, so the snapshot
        // always carries the mob's current health.
        CompoundTag snapshot = new CompoundTag();
        mob.m_20240_(snapshot);
        // Strip the UUID, world placement and transient runtime state so the snapshot can be respawned anywhere.
        for (String key : List.of("UUID", "Pos", "Motion", "Rotation", "Dimension",
                "FallDistance", "Fire", "Air", "OnGround", "PortalCooldown")) snapshot.m_128473_(key);
        snapshot.m_128350_("Health", mob.m_21223_());
        return snapshot;
    }

    /**
     * Loads a copy of the snapshot, so loading never alters the stored tag. It then restores the
     * UUID the fresh entity was created with, so a snapshot that still holds a UUID cannot give
     * the new mob an old one.
     */
    public static void restoreMob(Mob mob, CompoundTag snapshot) {
        UUID runtimeId = mob.m_20148_();
        mob.m_20258_(snapshot.m_6426_());
        mob.m_20084_(runtimeId);
    }

    /** Whether the candidate is the unique accessible instance of this vessel id. */
    public static boolean isPrimaryVesselInstance(Player player, ItemStack candidate, UUID vesselId) {
        // Passes the comparison to PhylacteryCarrierPolicy.isUniqueInstance over every vessel the
        // player can reach, not only the equipped ones.
        return PhylacteryCarrierPolicy.isUniqueInstance(findAccessibleVessels(player), candidate, vesselId);
    }

    /** All vessels the player can currently reach. */
    public static List<ItemStack> findAccessibleVessels(Player player) {
        return PhylacteryCarrierPolicy.accessibleVessels(player);
    }

    /**
     * Applies saved-data events in a fixed order. A recorded projection death clears the
     * projection, starts the summon cooldown plus a death penalty from the time of death, and
     * counts a death; a recall mark only clears the fields. Then one body entry is taken.
     * Terminate ends the pact with a message. Without a record or a type, the entry is put back
     * for a later call. Otherwise the pending snapshot becomes the stored body.
     */
    public static void settlePendingDeath(ServerPlayer player, PhylacteryHandler handler, UUID vesselId) {
        PhylacteryPendingDeathData data = PhylacteryPendingDeathData.get(player.m_284548_());
        Long projectionDeath = data.consumeProjectionDeath(player.m_20148_(), vesselId, handler.getProjectionUUID());
        if (handler.getProjectionUUID() != null && data.isProjectionRecalled(handler.getProjectionUUID())) {
            handler.setProjectionInWorld(false);
            handler.setProjectionUUID(null);
        }
        if (projectionDeath != null) {
            handler.setProjectionInWorld(false);
            handler.setProjectionUUID(null);
            handler.startProjectionCooldownAt(projectionDeath,
                    PhylacteryHandler.projectionSummonCooldownTicks() + PhylacteryHandler.projectionDeathExtraTicks());
            handler.incrementProjectionDeaths();
        }
        PhylacteryPendingDeathData.Entry pending = data.consume(player.m_20148_(), vesselId);
        if (pending == null) return;
        if (pending.terminate()) {
            BondedServantRecord deceased = handler.getBondedServant();
            handler.clearAllProgress();
            handler.setPactState(PactState.UNBOUND);
            PhylacteryMessages.send(player, Component.m_237110_("phylactery.message.body_died",
                    deceased == null ? "" : servantDisplayName(deceased)).m_130948_(TOOLTIP_WARN));
            return;
        }
        BondedServantRecord old = handler.getBondedServant();
        if (old == null || pending.entityType() == null) {
            data.put(player.m_20148_(), vesselId, pending);
            return;
        }
        CompoundTag snapshot = pending.snapshot().m_6426_();
        // The dismissal marker is read, then removed, so it never reaches the stored snapshot. A
        // dismissed body comes back unwounded with no cooldown or message. Otherwise it is stored
        // wounded, with the body cooldown counted from the entry's time.
        boolean dismissed = snapshot.m_128471_("PhylacteryPendingDismissal");
        snapshot.m_128473_("PhylacteryPendingDismissal");
        snapshot.m_128350_("Health", pending.health());
        handler.setBondedServant(new BondedServantRecord(pending.entityType(), old.entityUUID(), snapshot,
                old.boundAtGameTime(), pending.health(), pending.maxHealth(), old.displayName()));
        handler.setStoredInsideVessel(true);
        handler.setBodyOutInWorld(false);
        handler.setBodyOutEntityUUID(null);
        handler.setWoundedInVessel(!dismissed);
        if (!dismissed) handler.startBodyCooldownAt(pending.occurredAt());
        if (!dismissed) PhylacteryMessages.send(player, Component.m_237110_("phylactery.message.body_protected",
                servantDisplayName(old)).m_130948_(TOOLTIP_WARN));
    }

    /** Whether the target is a servant, or an owner-bound statue, of this player. */
    public static boolean isOwnedServantOf(Player player, LivingEntity target) {
        // Entities marked by CoreGuards never count. A statue needs an owner-bound type with this
        // player as owner; a servant needs a non-null owner equal to this player. Anything else is
        // rejected.
        if (CoreGuards.marked(target)) return false;
        if (target instanceof StatueEntity statue) {
            return statue.isOwnerBoundEntityType()
                    && player.m_20148_().equals(statue.getOwnerId());
        }
        if (target instanceof IServant servant) {
            java.util.UUID ownerId = servant.getOwnerId();
            return ownerId != null && ownerId.equals(player.m_20148_());
        }
        return false;
    }

}
