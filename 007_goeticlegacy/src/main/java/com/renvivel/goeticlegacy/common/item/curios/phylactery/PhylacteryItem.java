/*
 * Binds one owned servant mob to a vessel stack and stores that servant's NBT snapshot in the
 * stack's tag. It lets the player release the stored body into the world, recapture it, or summon
 * a smaller projection copy. Every state-changing path follows the same order: confirm the stack
 * is the single instance of its vessel id among the player's accessible vessels, call
 * settlePendingDeath to apply deaths recorded in world data, then reconcile the recovery clock
 * before reading cooldowns. State is split between the stack tag, accessed through
 * PhylacteryHandler, and persistent-data tags on spawned mobs that point back to the owner and
 * vessel id. A static per-player map spaces multi-vessel projection summons across server ticks.
 */
package com.renvivel.goeticlegacy.common.item.curios.phylactery;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.api.entities.ally.IServant;
import com.Polarice3.Goety.utils.BlockFinder;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
import com.renvivel.goeticlegacy.common.entity.statue.core.CoreGuards;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternContractEffects;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternItemCooldowns;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulActiveDispatcher;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulClearService;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulVfxAppearance;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulVisualService;
import com.renvivel.goeticlegacy.common.particle.ServerParticles;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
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
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * Worn as a curio, but most logic is static so lantern carriers can reuse it by passing their own
 * stacks.
 */
public class PhylacteryItem extends Item implements ICurioItem {

    /**
     * Starts from the empty style and sets only a 24-bit RGB text color.
     */
    private static Style color(int rgb) {
        return Style.f_131099_.m_131148_(TextColor.m_131266_(rgb));
    }

    /**
     * SECTION and KEYWORD resolve to the same color, and so do BODY and HINT, so changing one of a
     * pair leaves its twin unchanged.
     */
    private static final Style TOOLTIP_SECTION = color(ChatFormatting.LIGHT_PURPLE.m_126665_());
    private static final Style TOOLTIP_BODY = color(ChatFormatting.DARK_PURPLE.m_126665_());
    private static final Style TOOLTIP_KEYWORD = color(ChatFormatting.LIGHT_PURPLE.m_126665_());
    private static final Style TOOLTIP_HINT = color(ChatFormatting.DARK_PURPLE.m_126665_());
    private static final Style TOOLTIP_GOOD = color(0x73C89E);
    private static final Style TOOLTIP_WARN = color(0xE45B5B);
    private static final Style TOOLTIP_GOLD = color(0xE4B84F);
    /**
     * Owner and vessel-id keys are written into mob persistent data so that released bodies and
     * projections can be traced back to the stack that spawned them.
     */
    public static final String TAG_VESSEL_OWNER = "PhylacteryVesselOwner";
    public static final String TAG_VESSEL_ID = "PhylacteryVesselId";
    public static final String TAG_PROJECTION = "PhylacteryProjection";
    public static final String TAG_PROJECTION_ID = "PhylacteryProjectionId";
    /**
     * Only the projection spawned directly from a vessel gets this flag set to true; summons made
     * by a projection get it set to false.
     */
    public static final String TAG_ROOT_PROJECTION = "PhylacteryRootProjection";
    /**
     * The ratio is stored on the mob so that reapplying the attributes after a reload, or for a
     * projection's own summons, uses the same scale.
     */
    public static final String TAG_PROJECTION_RATIO = "PhylacteryProjectionRatio";
    /**
     * If this modifier id is present on a mob, isProjectionEntity treats that mob as a projection
     * even without the tags.
     */
    public static final UUID PROJECTION_SCALE_MODIFIER_ID =
            PhylacteryContainerPolicy.PROJECTION_SCALE_MODIFIER_ID;

    public PhylacteryItem() {
        // The stack size is limited to one, which fits the rule that each vessel id may belong to
        // only one accessible stack.
        super(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC));
    }

    @Override
    public boolean canEquipFromUse(SlotContext slotContext, ItemStack stack) {
        // Returning false keeps right-click use from equipping the item, so a right-click always
        // reaches useVessel.
        return false;
    }

    @Override
    public void curioTick(SlotContext slotContext, ItemStack stack) {
        // Ticks only on the server, and only for a player wearer; other wearers are ignored.
        if (slotContext.entity() instanceof ServerPlayer player) {
            tickVessel(player, stack);
        }
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Runs while the stack sits in any inventory slot, so BOUND vessels keep their recovery
        // clock current even when not worn. It never heals; healing happens only in tickVessel.
        super.m_6883_(stack, level, entity, slot, selected);
        if (!(entity instanceof ServerPlayer) || PactState.load(stack.m_41783_()) != PactState.BOUND) {
            return;
        }
        new PhylacteryHandler(stack).reconcileRecoveryClock(PhylacteryHandler.recoveryTime(level));
    }

    /**
     * Heals a servant body stored inside the vessel in proportion to the time elapsed. Each early
     * return leaves the stored record unchanged.
     */
    public static void tickVessel(ServerPlayer player, ItemStack stack) {
        if (!PhylacteryContentPolicy.canUseServant(stack.m_41783_())) {
            return;
        }
        PhylacteryHandler h = new PhylacteryHandler(stack);
        if (h.getPactState() != PactState.BOUND) {
            return;
        }
        UUID vesselId = h.getOrCreateVesselId();
        // Duplicate copies of the same vessel id are ignored, so healing is applied once per
        // vessel rather than once per copy.
        if (!isPrimaryVesselInstance(player, stack, vesselId)) {
            return;
        }
        // A recorded death may unbind the pact, so the state is checked again afterwards.
        settlePendingDeath(player, h, vesselId);
        if (h.getPactState() != PactState.BOUND) {
            return;
        }
        long now = PhylacteryHandler.recoveryTime(player.m_9236_());
        h.reconcileRecoveryClock(now);
        // Returns the ticks since progress was last consumed and advances the marker; zero means
        // there is nothing new to apply.
        long elapsed = h.consumeProgressElapsed(now);
        if (elapsed == 0L) {
            return;
        }

        BondedServantRecord record = h.getBondedServant();
        if (record == null) {
            return;
        }

        if (!h.isStoredInsideVessel()) {
            return;
        }
        if (record.health() >= record.maxHealth()) {
            return;
        }
        // Integer division turns ticks into whole seconds within this call, e.g. 45 ticks gives 2.
        // When fewer than 20 ticks elapsed, one second is granted on player ticks that are a
        // multiple of 20.
        long healingSeconds = elapsed / 20L;
        if (healingSeconds == 0L && player.f_19797_ % 20 == 0) {
            healingSeconds = 1L;
        }
        if (healingSeconds <= 0L) {
            return;
        }
        // Healing is a fraction of max health per second and is capped at max. Example: max 20,
        // rate 0.05, 2 seconds, health 15 gives 15 + 20*0.05*2 = 17.
        float newHealth = Math.min(record.maxHealth(), record.health()
                + record.maxHealth() * Config.read(Config.LANTERN_SOULS.contractHealingPerSecond).floatValue() * healingSeconds);
        // The snapshot is copied and its Health key overwritten so that restoreMob later spawns
        // the body at the healed value.
        CompoundTag snapshot = record.sourceNBT().m_6426_();
        snapshot.m_128350_("Health", newHealth);
        h.setBondedServant(new BondedServantRecord(record.entityType(), record.entityUUID(), snapshot,
                record.boundAtGameTime(), newHealth, record.maxHealth(), record.displayName()));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return useVessel(level, player, hand);
    }

    /**
     * Right-click dispatcher. Sneak-use runs the two-step release of the pact; plain use toggles
     * the body between the vessel and the world.
     */
    public static InteractionResultHolder<ItemStack> useVessel(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // A lantern on item cooldown refuses any use before other checks run.
        if (PhylacteryCarrierPolicy.isLantern(stack)
                && player.m_36335_().m_41519_(stack.m_41720_())) {
            return InteractionResultHolder.m_19100_(stack);
        }
        // A sneak-use on lantern content that can be cleared goes to the clear service instead.
        // The client only consumes the use and leaves the result to the server.
        if (player.m_6144_() && LanternSoulClearService.clearable(stack, level.m_46467_())) {
            if (level.f_46443_) return InteractionResultHolder.m_19096_(stack);
            return player instanceof ServerPlayer sp && LanternSoulClearService.use(sp, hand)
                    ? InteractionResultHolder.m_19092_(stack, false)
                    : InteractionResultHolder.m_19100_(stack);
        }

        if (!PhylacteryContentPolicy.canUseServant(stack.m_41783_())) {
            return InteractionResultHolder.m_19100_(stack);
        }

        long now = PhylacteryHandler.recoveryTime(level);

        // The client predicts the server's cooldown refusal using the same clock, so a refused
        // plain use shows no success. Lanterns consume the use instead of reporting success.
        if (level.f_46443_) {
            PhylacteryHandler h = new PhylacteryHandler(stack);
            if (!player.m_6144_() && h.getPactState() == PactState.BOUND) {
                if (h.isProjectionOnCooldown(now) || h.isBodyOnCooldown(now)) {
                    return InteractionResultHolder.m_19100_(stack);
                }
            }
            return PhylacteryCarrierPolicy.isLantern(stack)
                    ? InteractionResultHolder.m_19096_(stack)
                    : InteractionResultHolder.m_19092_(stack, true);
        }

        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.m_19098_(stack);
        }

        PhylacteryHandler h = new PhylacteryHandler(stack);
        UUID vesselId = h.getOrCreateVesselId();
        // A duplicate copy of a vessel id is refused with a failure message rather than acting on
        // stale data.
        if (!isPrimaryVesselInstance(serverPlayer, stack, vesselId)) {
            PhylacteryMessages.send(serverPlayer, Component.m_237115_("phylactery.message.action_failed").m_130948_(TOOLTIP_WARN));
            return InteractionResultHolder.m_19100_(stack);
        }
        // Deaths are settled and the clock reconciled before the state is read, so a body that
        // died elsewhere unbinds the pact before any toggle is attempted.
        settlePendingDeath(serverPlayer, h, vesselId);
        h.reconcileRecoveryClock(now);

        PactState state = h.getPactState();
        boolean sneak = serverPlayer.m_6144_();

        // A plain use on a BOUND vessel fails silently while either cooldown runs.
        if (state == PactState.BOUND && !sneak) {
            if (h.isProjectionOnCooldown(now) || h.isBodyOnCooldown(now)) {
                return InteractionResultHolder.m_19100_(stack);
            }
        }

        // The first sneak-use on a BOUND vessel enters CONFIRMING_RELEASE and opens the confirm
        // window, unless any cooldown is running.
        if (sneak && state == PactState.BOUND) {
            if (h.isAnyCooldownActive(now)) {
                PhylacteryMessages.send(serverPlayer, Component.m_237115_("phylactery.message.cooldown").m_130948_(TOOLTIP_WARN));
                return InteractionResultHolder.m_19100_(stack);
            }
            h.setPactState(PactState.CONFIRMING_RELEASE);
            h.openConfirmWindow(now, null);
            PhylacteryMessages.send(serverPlayer, Component.m_237115_("phylactery.message.confirm_release_start").m_130948_(TOOLTIP_WARN));
            return InteractionResultHolder.m_19092_(stack, false);
        }

        // A second sneak-use inside the window finalizes the release. Once the window has expired,
        // the same click only reverts the state to BOUND, and the player must start again.
        if (sneak && state == PactState.CONFIRMING_RELEASE) {
            if (h.isConfirmWindowActive(now)) {
                if (h.isAnyCooldownActive(now)) {
                    PhylacteryMessages.send(serverPlayer, Component.m_237115_("phylactery.message.cooldown").m_130948_(TOOLTIP_WARN));
                    return InteractionResultHolder.m_19100_(stack);
                }
                if (!finalizeRelease(serverPlayer, stack)) {
                    PhylacteryMessages.send(serverPlayer, Component.m_237115_("phylactery.message.action_failed").m_130948_(TOOLTIP_WARN));
                }
            } else {
                h.closeConfirmWindow();
                h.setPactState(PactState.BOUND);
            }
            return InteractionResultHolder.m_19092_(stack, false);
        }

        if (state == PactState.BOUND) {
            // The just-bound guard swallows a click straight after capture, so the binding click
            // does not also release the body.
            if (h.isJustBound(now)) {
                return InteractionResultHolder.m_19092_(stack, false);
            }
            // The body is either out in the world or stored in the vessel; when neither flag is
            // set, the click succeeds without effect.
            if (h.isBodyOutInWorld()) {
                recaptureBody(serverPlayer, stack);
            } else if (h.isStoredInsideVessel()) {
                releaseBody(serverPlayer, stack, serverPlayer.m_20183_(), false);
            }
            return InteractionResultHolder.m_19092_(stack, false);
        }

        // UNBOUND, CONFIRMING_BIND and a plain use during CONFIRMING_RELEASE all pass.
        return InteractionResultHolder.m_19098_(stack);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        return useVesselOn(context);
    }

    /**
     * Block-targeted version of useVessel. A sneak returns PASS, so sneak actions fall through to
     * the item's plain use path and the release confirmation lives only there.
     */
    public static InteractionResult useVesselOn(UseOnContext context) {
        Level level = context.m_43725_();
        Player player = context.m_43723_();
        if (player == null) return InteractionResult.PASS;

        if (PhylacteryCarrierPolicy.isLantern(context.m_43722_())
                && player.m_36335_().m_41519_(context.m_43722_().m_41720_())) {
            return InteractionResult.FAIL;
        }

        if (player.m_6144_() && LanternSoulClearService.clearable(context.m_43722_(), level.m_46467_())) {
            return InteractionResult.PASS;
        }

        if (!PhylacteryContentPolicy.canUseServant(context.m_43722_().m_41783_())) {
            return InteractionResult.FAIL;
        }

        // On the client this only predicts the result for BOUND plain clicks. It reads level game
        // time, whereas the server reads recoveryTime.
        if (level.f_46443_) {
            PhylacteryHandler h = new PhylacteryHandler(context.m_43722_());
            if (!player.m_6144_() && h.getPactState() == PactState.BOUND) {
                if (h.isProjectionOnCooldown(level.m_46467_()) || h.isBodyOnCooldown(level.m_46467_())) {
                    return InteractionResult.PASS;
                }
                return PhylacteryCarrierPolicy.isLantern(context.m_43722_())
                        ? InteractionResult.CONSUME
                        : InteractionResult.SUCCESS;
            }
            return InteractionResult.PASS;
        }

        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }

        if (player.m_6144_()) {
            return InteractionResult.PASS;
        }

        ItemStack stack = context.m_43722_();
        PhylacteryHandler h = new PhylacteryHandler(stack);
        UUID vesselId = h.getOrCreateVesselId();
        if (!isPrimaryVesselInstance(serverPlayer, stack, vesselId)) {
            return InteractionResult.FAIL;
        }
        settlePendingDeath(serverPlayer, h, vesselId);
        long now = PhylacteryHandler.recoveryTime(level);
        h.reconcileRecoveryClock(now);
        // Unlike useVessel, this path never moves the pact state; anything other than BOUND
        // passes.
        if (h.getPactState() != PactState.BOUND) {
            return InteractionResult.PASS;
        }

        if (h.isProjectionOnCooldown(now) || h.isBodyOnCooldown(now)) {
            return InteractionResult.PASS;
        }

        if (h.isBodyOutInWorld()) {
            recaptureBody(serverPlayer, stack);
        } else if (h.isStoredInsideVessel()) {
            // Releases at the clicked block; releaseBody searches from one block above it.
            releaseBody(serverPlayer, stack, context.m_8083_(), false);
        }
        return PhylacteryCarrierPolicy.isLantern(stack)
                ? InteractionResult.CONSUME
                : InteractionResult.SUCCESS;
    }

    /**
     * Moves a living servant the player owns into an empty vessel and discards the mob. Returns
     * false without changing anything when any precondition fails.
     */
    public static boolean captureServant(ServerPlayer player, Mob target, ItemStack stack) {
        if (LanternItemCooldowns.blocked(player, stack)) return false;
        if (!PhylacteryCarrierPolicy.isCarrier(stack)) return false;
        if (!PhylacteryContentPolicy.canUseServant(stack.m_41783_())) return false;
        if (!isOwnedServantOf(player, target)) return false;
        if (!PhylacteryEvents.isContractable(target)) return false;
        if (target.m_9236_().f_46443_) return false;

        // The registry key is stored rather than the type object, so a type that is later
        // unregistered makes releaseBody and spawnProjection fail at lookup.
        ResourceLocation typeId = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
        if (typeId == null) return false;

        CompoundTag snapshot = snapshotMob(target);
        long now = target.m_9236_().m_46467_();
        // A name is kept only when the mob has a custom name; otherwise servantDisplayName later
        // falls back to the type name.
        String displayName = target.m_8077_() ? target.m_7770_().getString() : null;
        BondedServantRecord record = new BondedServantRecord(
                typeId, target.m_20148_(), snapshot, now,
                target.m_21223_(), target.m_21233_(), displayName
        );

        PhylacteryHandler h = new PhylacteryHandler(stack);
        UUID vesselId = h.getOrCreateVesselId();
        if (!isPrimaryVesselInstance(player, stack, vesselId)) return false;
        // The record is built first, but the vessel must hold no servant and must have no body or
        // projection out, so capture never replaces an existing binding.
        if (h.getBondedServant() != null) return false;
        if (h.isStoredInsideVessel() || h.isBodyOutInWorld() || h.isProjectionInWorld()) return false;

        // The body starts stored and unwounded, with cleared body cooldown. The just-bound mark
        // and the progress clock start at capture time, so no healing is credited for time before
        // the binding.
        h.setBondedServant(record);
        h.setStoredInsideVessel(true);
        h.setBodyOutInWorld(false);
        h.setBodyOutEntityUUID(null);
        h.clearBodyCooldown();
        h.setWoundedInVessel(false);
        h.markJustBound(now);
        h.resetProgressClock(now);

        // The vessel id is stamped on the captured mob before it is discarded.
        target.getPersistentData().m_128362_(TAG_VESSEL_ID, vesselId);
        // The position, yaw and appearance are read before the discard because the recall visual
        // is drawn at the mob's last spot.
        Vec3 capturedPosition = target.m_20182_();
        float capturedYaw = target.m_146908_();
        LanternSoulVfxAppearance capturedAppearance = LanternSoulVisualService.deathAppearance(target);
        target.m_9236_().m_5594_(null, target.m_20183_(), SoundEvents.f_11771_, SoundSource.PLAYERS, 1.0F, 0.75F);
        target.m_146870_();
        LanternSoulVisualService.recalledProjection(player, vesselId, capturedPosition, capturedYaw,
                typeId, capturedAppearance);
        LanternContractEffects.bound(player, stack);
        return true;
    }

    /**
     * Spawns the stored body near basePos. With force set, the item cooldown, wound and
     * body-cooldown checks are skipped and the ownership tags are removed, so the spawned mob is
     * no longer linked to the vessel; finalizeRelease relies on this.
     */
    public static boolean releaseBody(ServerPlayer player, ItemStack stack, BlockPos basePos, boolean force) {
        if (!force && LanternItemCooldowns.blocked(player, stack)) return false;
        if (!PhylacteryContentPolicy.canUseServant(stack.m_41783_())) return false;

        PhylacteryHandler h = new PhylacteryHandler(stack);
        if (!isPrimaryVesselInstance(player, stack, h.getOrCreateVesselId())) return false;
        settlePendingDeath(player, h, h.getOrCreateVesselId());
        if (h.getPactState() != PactState.BOUND) return false;
        // Release requires the body to be stored and not already out; the two flags are expected
        // never to be true together.
        if (!h.isStoredInsideVessel() || h.isBodyOutInWorld()) return false;

        BondedServantRecord record = h.getBondedServant();
        if (record == null) return false;
        ServerLevel level = player.m_284548_();

        // A projection and a released body are mutually exclusive, so the projection is removed
        // first; if no projection UUID is recorded, the release aborts.
        if (h.isProjectionInWorld() && !removeProjectionFromWorld(player, h)) {
            PhylacteryMessages.send(player, Component.m_237115_("phylactery.message.action_failed").m_130948_(TOOLTIP_WARN));
            return false;
        }

        long now = PhylacteryHandler.recoveryTime(level);
        h.reconcileRecoveryClock(now);

        // Lantern carriers keep a wounded body inside until it is fully healed; a phylactery
        // relies only on the body cooldown below.
        if (!force && PhylacteryCarrierPolicy.isLantern(stack)
                && h.isWoundedInVessel() && record.health() < record.maxHealth()) {
            PhylacteryMessages.send(player, Component.m_237115_("phylactery.message.recovering").m_130948_(TOOLTIP_WARN));
            return false;
        }

        long bodyRemaining = h.bodyRecoveryRemaining(now);
        if (!force && bodyRemaining > 0L) {
            PhylacteryMessages.send(player, Component.m_237115_("phylactery.message.cooldown").m_130948_(TOOLTIP_WARN));
            return false;
        }

        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(record.entityType());
        if (type == null) return false;
        var spawned = type.m_20615_(level);
        // Only Mob types are supported; any other created entity is dropped unspawned.
        if (!(spawned instanceof Mob mob)) return false;

        // Loads the snapshot into the fresh entity and then forces back the entity's own UUID, so
        // every spawn has a new identity.
        restoreMob(mob, record.sourceNBT());

        // Health is set only when positive; a record at zero keeps whatever health the snapshot
        // load produced.
        if (record.health() > 0.0F) {
            mob.m_21153_(record.health());
        }

        // The search starts one block above basePos with radius 1. The mob is centred on the
        // chosen block with zero yaw and pitch.
        BlockPos findPos = basePos.m_7494_();
        BlockPos safePos = BlockFinder.SummonRadius(findPos, mob, level, 1);
        mob.m_7678_(safePos.m_123341_() + 0.5, safePos.m_123342_(), safePos.m_123343_() + 0.5, 0.0F, 0.0F);
        // If the spot is rejected, or the level refuses to add the mob, the mob is discarded and
        // the stack keeps its stored state, so a failed release loses nothing.
        if (!level.m_45786_(mob)) {
            mob.m_146870_();
            return false;
        }

        if (!force) {
            mob.getPersistentData().m_128362_(TAG_VESSEL_OWNER, player.m_20148_());
            mob.getPersistentData().m_128362_(TAG_VESSEL_ID, h.getOrCreateVesselId());
        } else {
            mob.getPersistentData().m_128473_(TAG_VESSEL_OWNER);
            mob.getPersistentData().m_128473_(TAG_VESSEL_ID);
        }
        if (!level.m_7967_(mob)) {
            mob.m_146870_();
            return false;
        }

        // Released servants are switched to following their owner.
        if (mob instanceof IServant servant) {
            servant.setFollowing();
        }

        // The stack flips to body-out only after a successful spawn, and it records the new entity
        // UUID for recapture.
        h.setBodyOutEntityUUID(mob.m_20148_());
        h.setBodyOutInWorld(true);
        h.setStoredInsideVessel(false);
        h.setWoundedInVessel(false);
        level.m_5594_(null, safePos, SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0F, 1.0F);
        ServerParticles.addParticlesAroundMiddleSelf(level, ParticleTypes.f_123760_, mob);
        return true;
    }

    /**
     * Pulls the released body back into the vessel and refreshes the stored snapshot with the
     * body's current state.
     */
    public static boolean recaptureBody(ServerPlayer player, ItemStack stack) {
        PhylacteryHandler h = new PhylacteryHandler(stack);
        if (!isPrimaryVesselInstance(player, stack, h.getOrCreateVesselId())) return false;
        settlePendingDeath(player, h, h.getOrCreateVesselId());
        if (h.getPactState() != PactState.BOUND) return false;
        if (!h.isBodyOutInWorld()) return false;

        UUID bodyUUID = h.getBodyOutEntityUUID();
        if (bodyUUID == null) return false;

        ServerLevel level = player.m_284548_();
        // Looks the body up by UUID across all levels first. If that fails, it scans for the one
        // mob still tagged with this owner and vessel, and if found re-points the stored UUID to
        // it.
        Entity found = findLoadedEntity(player, bodyUUID);
        if (!(found instanceof Mob)) {
            found = findUniqueBoundBody(player, h.getOrCreateVesselId());
            if (found != null) h.setBodyOutEntityUUID(found.m_20148_());
        }
        if (found instanceof Mob mob && mob.m_6084_()) {
            CompoundTag snapshot = snapshotMob(mob);
            ResourceLocation typeId = ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
            if (typeId == null) return false;
            BondedServantRecord prev = h.getBondedServant();
            // The original bind time, servant UUID and display name come from the previous record.
            // Only the snapshot, type and health come from the live mob.
            long boundTime = prev != null ? prev.boundAtGameTime() : mob.m_9236_().m_46467_();
            UUID preservedUUID = prev != null ? prev.entityUUID() : mob.m_20148_();
            String dn = prev != null ? prev.displayName() : null;
            BondedServantRecord updated = new BondedServantRecord(
                    typeId, preservedUUID, snapshot,
                    boundTime, mob.m_21223_(), mob.m_21233_(), dn
            );
            h.setBondedServant(updated);
            h.setStoredInsideVessel(true);
            h.setBodyOutInWorld(false);
            h.setBodyOutEntityUUID(null);
            h.setWoundedInVessel(false);
            // The world mob is discarded only after the stack has been updated.
            mob.m_146870_();
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11771_, SoundSource.PLAYERS, 1.0F, 0.75F);
            return true;
        }
        // A body that is not loaded, not a Mob, or dead cannot be recaptured, and the stack keeps
        // its body-out state.
        PhylacteryMessages.send(player, Component.m_237115_("phylactery.message.action_failed").m_130948_(TOOLTIP_WARN));
        return false;
    }

    public static float projectionRatio(ItemStack stack) {
        // Returns a fixed 0.75 for any stack; spawnProjection takes its ratio from
        // LanternContractEffects instead.
        return 0.75F;
    }

    /**
     * Summons a weakened copy of the bound servant while its body stays stored. Both a per-vessel
     * cooldown and an item cooldown start on success.
     */
    public static boolean spawnProjection(ServerPlayer player, ItemStack stack) {
        if (PhylacteryCarrierPolicy.isLantern(stack) && player.m_36335_().m_41519_(stack.m_41720_())) {
            return false;
        }
        if (!PhylacteryContentPolicy.canUseServant(stack.m_41783_())) return false;
        // A lantern may project only if it is among the player's protection vessels or is the
        // active projection source.
        if (PhylacteryCarrierPolicy.isLantern(stack)
                && PhylacteryCarrierPolicy.protectionVessels(player).stream().noneMatch(candidate -> candidate == stack)
                && !LanternSoulActiveDispatcher.isProjectionSource(player, stack)) {
            return false;
        }
        PhylacteryHandler h = new PhylacteryHandler(stack);
        if (!isPrimaryVesselInstance(player, stack, h.getOrCreateVesselId())) return false;
        settlePendingDeath(player, h, h.getOrCreateVesselId());
        if (h.getPactState() != PactState.BOUND || h.getBondedServant() == null) return false;

        ServerLevel level = player.m_284548_();
        long now = PhylacteryHandler.recoveryTime(level);
        h.reconcileRecoveryClock(now);

        // Projecting requires the body to be inside; a body out in the world refuses with a
        // message, while an existing projection refuses silently.
        if (h.isBodyOutInWorld()) {
            PhylacteryMessages.send(player, Component.m_237115_("phylactery.message.projection_body_out").m_130948_(TOOLTIP_WARN));
            return false;
        }
        if (h.isProjectionInWorld()) return false;

        if (h.isProjectionOnCooldown(now)) {
            PhylacteryMessages.send(player, Component.m_237115_("phylactery.message.cooldown").m_130948_(TOOLTIP_WARN));
            return false;
        }
        if (h.isBodyOnCooldown(now)) {
            PhylacteryMessages.send(player, Component.m_237115_("phylactery.message.cooldown").m_130948_(TOOLTIP_WARN));
            return false;
        }

        BondedServantRecord record = h.getBondedServant();
        if (record == null) return false;

        if (PhylacteryCarrierPolicy.isLantern(stack)
                && h.isWoundedInVessel() && record.health() < record.maxHealth()) {
            PhylacteryMessages.send(player, Component.m_237115_("phylactery.message.recovering").m_130948_(TOOLTIP_WARN));
            return false;
        }

        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(record.entityType());
        if (type == null) return false;
        var spawned = type.m_20615_(level);
        if (!(spawned instanceof Mob mob)) return false;

        // The projection is restored from a copied snapshot produced by the inventory policy
        // rather than from the stored tag itself.
        restoreMob(mob, ProjectionInventoryPolicy.copiedSnapshot(record.sourceNBT()));
        // Owned projections have their lifespan turned off and set to zero.
        if (mob instanceof IOwned owned) {
            owned.setHasLifespan(false);
            owned.setLifespan(0);
        }

        float ratio = LanternContractEffects.projectionRatio(player, stack);
        applyProjectionAttributes(mob, ratio);
        mob.getPersistentData().m_128362_(TAG_VESSEL_OWNER, player.m_20148_());
        mob.getPersistentData().m_128362_(TAG_VESSEL_ID, h.getOrCreateVesselId());
        mob.getPersistentData().m_128379_(TAG_PROJECTION, true);
        mob.getPersistentData().m_128379_(TAG_ROOT_PROJECTION, true);
        // The root projection's id is its own UUID; markSummonedProjection copies this id onto
        // anything the projection summons.
        mob.getPersistentData().m_128362_(TAG_PROJECTION_ID, mob.m_20148_());
        mob.getPersistentData().m_128350_(TAG_PROJECTION_RATIO, ratio);
        disableProjectionEquipmentDrops(mob);

        // The target point is a random angle at distance 3 to 8 from the player, truncated toward
        // zero. Example: angle 0 and distance 5.5 give an offset of (5, 0, 0). The summon search
        // radius is 3.
        double angle = level.f_46441_.m_188500_() * Math.PI * 2;
        double dist = 3.0 + level.f_46441_.m_188500_() * 5.0;
        BlockPos basePos = player.m_20183_().m_7918_((int) (Math.cos(angle) * dist), 0, (int) (Math.sin(angle) * dist));
        BlockPos safePos = BlockFinder.SummonRadius(basePos, mob, level, 3);
        mob.m_7678_(safePos.m_123341_() + 0.5, safePos.m_123342_(), safePos.m_123343_() + 0.5, player.m_146908_(), 0.0F);
        if (!level.m_45786_(mob)) {
            mob.m_146870_();
            return false;
        }

        // The stack names the projection before it is added to the level and reverts if the add is
        // refused. It is set again afterwards with the same values.
        h.setProjectionInWorld(true);
        h.setProjectionUUID(mob.m_20148_());
        if (!level.m_7967_(mob)) {
            h.setProjectionInWorld(false);
            h.setProjectionUUID(null);
            mob.m_146870_();
            return false;
        }

        if (mob instanceof IServant servant) {
            servant.setFollowing();
        }

        h.setProjectionInWorld(true);
        h.setProjectionUUID(mob.m_20148_());
        // The vessel's own projection cooldown and the item cooldown start together, both with the
        // same tick count.
        h.startProjectionCooldown(now, PhylacteryHandler.projectionSummonCooldownTicks());
        LanternItemCooldowns.start(player, stack, PhylacteryHandler.projectionSummonCooldownTicks());

        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12404_, SoundSource.PLAYERS, 1.0F, 1.0F);
        ServerParticles.addParticlesAroundMiddleSelf(level, ParticleTypes.f_235898_, mob);
        return true;
    }

    /**
     * Shrinks a projection by a MULTIPLY_BASE modifier of ratio minus one. Example: ratio 0.75
     * gives -0.25, so base max health 20 becomes 15.
     */
    public static void applyProjectionAttributes(Mob mob, float ratio) {
        double visualMultiplier = ratio - 1.0;
        AttributeModifier mod = new AttributeModifier(
                PROJECTION_SCALE_MODIFIER_ID, "Phylactery projection scale",
                visualMultiplier, AttributeModifier.Operation.MULTIPLY_BASE
        );
        // Each attribute gets the modifier only if it is not already present, so repeated calls do
        // not stack it.
        if (mob.m_21051_(Attributes.f_22276_) != null && mob.m_21051_(Attributes.f_22276_).m_22111_(PROJECTION_SCALE_MODIFIER_ID) == null) {
            mob.m_21051_(Attributes.f_22276_).m_22125_(mod);
        }
        if (mob.m_21051_(Attributes.f_22284_) != null && mob.m_21051_(Attributes.f_22284_).m_22111_(PROJECTION_SCALE_MODIFIER_ID) == null) {
            mob.m_21051_(Attributes.f_22284_).m_22125_(mod);
        }
        // Health is filled to the new maximum so the projection spawns at full strength.
        mob.m_21153_(mob.m_21233_());
    }

    /**
     * Reapplies the scale to a projection that has lost its modifier. If the stored ratio tag is
     * missing, it reads as 0 and the fallback is 0.5.
     */
    public static void ensureProjectionAttributes(Mob mob) {
        disableProjectionEquipmentDrops(mob);
        AttributeInstance attr = mob.m_21051_(Attributes.f_22276_);
        // The early return also skips mobs with no max-health attribute, but the drop settings
        // above are applied first anyway.
        if (attr == null || attr.m_22111_(PROJECTION_SCALE_MODIFIER_ID) != null) return;
        float ratio = mob.getPersistentData().m_128457_(TAG_PROJECTION_RATIO);
        if (ratio <= 0.0F) ratio = 0.5F;
        applyProjectionAttributes(mob, ratio);
    }

    /**
     * Marks a mob summoned by a projection as a non-root projection of the same chain, scaled by
     * the caster's ratio.
     */
    public static void markSummonedProjection(Mob summon, LivingEntity caster) {
        float ratio = caster.getPersistentData().m_128457_(TAG_PROJECTION_RATIO);
        if (ratio <= 0.0F) ratio = 0.5F;
        applyProjectionAttributes(summon, ratio);
        summon.getPersistentData().m_128379_(TAG_PROJECTION, true);
        summon.getPersistentData().m_128379_(TAG_ROOT_PROJECTION, false);

        CompoundTag casterTag = caster.getPersistentData();
        // All summons share the root's id. Example: root P summons S, so S gets P; S then summons
        // T, and T also gets P.
        UUID root = casterTag.m_128403_(TAG_PROJECTION_ID)
                ? casterTag.m_128342_(TAG_PROJECTION_ID)
                : caster.m_20148_();
        summon.getPersistentData().m_128362_(TAG_PROJECTION_ID, root);
        summon.getPersistentData().m_128350_(TAG_PROJECTION_RATIO, ratio);
        disableProjectionEquipmentDrops(summon);
    }

    /**
     * Zeroes the drop chance of every equipment slot so projections never drop copied gear, then
     * lets the inventory policy protect live items.
     */
    public static void disableProjectionEquipmentDrops(Mob mob) {
        mob.m_21553_(false);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            mob.m_21409_(slot, 0.0F);
        }
        ProjectionInventoryPolicy.protectLiveItems(mob);
    }

    /**
     * Either projection tag, or the scale modifier alone, identifies a projection, so a tag lost
     * on reload still counts through the attribute.
     */
    public static boolean isProjectionEntity(LivingEntity entity) {
        if (entity.getPersistentData().m_128471_(TAG_PROJECTION)
                || entity.getPersistentData().m_128471_(TAG_ROOT_PROJECTION)) {
            return true;
        }
        AttributeInstance attr = entity.m_21051_(Attributes.f_22276_);
        return attr != null && attr.m_22111_(PROJECTION_SCALE_MODIFIER_ID) != null;
    }

    /**
     * Removes the projection and shortens its cooldown according to how healthy it was when
     * recalled.
     */
    public static boolean recallProjection(ServerPlayer player, ItemStack stack) {
        PhylacteryHandler h = new PhylacteryHandler(stack);
        if (!isPrimaryVesselInstance(player, stack, h.getOrCreateVesselId())) return false;
        if (!h.isProjectionInWorld()) return false;

        ServerLevel level = player.m_284548_();
        UUID projUUID = h.getProjectionUUID();
        Entity found = projUUID == null ? null : findLoadedEntity(player, projUUID);
        // When the projection is not loaded, the visual falls back to the player's position and
        // yaw and to the bound servant's type.
        Vec3 visualPosition = found != null ? found.m_20182_() : player.m_20182_();
        float visualYaw = found != null ? found.m_146908_() : player.m_146908_();
        ResourceLocation type = found == null ? null
                : ForgeRegistries.ENTITY_TYPES.getKey(found.m_6095_());
        LanternSoulVfxAppearance visualAppearance = found instanceof LivingEntity livingProjection
                ? LanternSoulVisualService.deathAppearance(livingProjection) : null;
        BondedServantRecord servant = h.getBondedServant();
        if (type == null && servant != null) type = servant.entityType();
        // Only a root projection yields a health ratio; any other case gives 0. Example: 12 of 15
        // health gives 0.8.
        float healthRatio = found instanceof Mob projection
                && projection.getPersistentData().m_128471_(TAG_ROOT_PROJECTION)
                && projection.m_21233_() > 0.0F
                ? projection.m_21223_() / projection.m_21233_() : 0.0F;
        if (!removeProjectionFromWorld(player, h)) {
            PhylacteryMessages.send(player, Component.m_237115_("phylactery.message.action_failed").m_130948_(TOOLTIP_WARN));
            return false;
        }
        LanternSoulVisualService.recalledProjection(
                player, h.getOrCreateVesselId(), visualPosition, visualYaw, type, visualAppearance);

        long now = PhylacteryHandler.recoveryTime(level);
        h.reduceProjectionCooldownOnRecall(now, healthRatio);
        LanternItemCooldowns.recall(player, stack, healthRatio);
        return true;
    }

    /**
     * Flips one vessel between recalled and projected, based only on the stack's in-world flag.
     */
    public static boolean toggleProjection(ServerPlayer player, ItemStack stack) {
        if (!PhylacteryContentPolicy.canUseServant(stack.m_41783_())) {
            return false;
        }
        PhylacteryHandler handler = new PhylacteryHandler(stack);
        if (handler.isProjectionInWorld()) {
            return recallProjection(player, stack);
        }
        return spawnProjection(player, stack);
    }

    /**
     * Holds the vessel ids, the index of the next one to summon, and the server tick when that
     * summon may run.
     */
    private record ProjectionBatch(List<UUID> vessels, int index, int nextTick) {}
    /**
     * Keyed by player UUID and cleared on logout and server stop, so batches never outlive their
     * player or server.
     */
    private static final Map<UUID, ProjectionBatch> PENDING_BATCH_SUMMON = new HashMap<>();

    public static void onPlayerLoggedOut(UUID playerUUID) {
        PENDING_BATCH_SUMMON.remove(playerUUID);
    }

    public static void onServerStopped() {
        PENDING_BATCH_SUMMON.clear();
    }

    /**
     * Each pass summons at most one vessel per player. The next one is scheduled 10 ticks later,
     * so three vessels starting at tick T summon at T, T+10 and T+20.
     */
    public static void tickProjectionBatches(MinecraftServer server) {
        // Iterates over a copy of the keys because entries are removed or replaced inside the
        // loop.
        for (UUID ownerId : new ArrayList<>(PENDING_BATCH_SUMMON.keySet())) {
            ProjectionBatch pending = PENDING_BATCH_SUMMON.get(ownerId);
            ServerPlayer player = server.m_6846_().m_11259_(ownerId);
            if (player == null || !player.m_6084_()) {
                // Drop batches of players who are offline or dead.
                PENDING_BATCH_SUMMON.remove(ownerId);
                continue;
            }

            if (server.m_129921_() < pending.nextTick()) {
                continue;
            }

            UUID vesselId = pending.vessels().get(pending.index());
            ItemStack equipped = findEquippedCharmVessel(player, vesselId);
            // A vessel that is no longer equipped, or is a duplicate, is skipped, but the index
            // still advances so the batch ends.
            if (!equipped.m_41619_() && isPrimaryVesselInstance(player, equipped, vesselId)) {
                spawnProjection(player, equipped);
            }

            int nextIndex = pending.index() + 1;
            if (nextIndex == pending.vessels().size()) {
                PENDING_BATCH_SUMMON.remove(ownerId);
            } else {
                PENDING_BATCH_SUMMON.put(ownerId, new ProjectionBatch(
                        pending.vessels(), nextIndex, server.m_129921_() + 10));
            }
        }
    }

    /**
     * One key for all charm vessels. If a batch is pending, it is cancelled and everything is
     * recalled. Otherwise, if any projection is out, all are recalled; if none is out, a batch is
     * queued.
     */
    public static void toggleAllProjections(ServerPlayer player) {
        List<ItemStack> stacks = findEquippedCharmVessels(player);
        // Only vessels that can use a servant and are the primary instance of their id take part.
        stacks.removeIf(s -> !PhylacteryContentPolicy.canUseServant(s.m_41783_())
                || !isPrimaryVesselInstance(player, s, new PhylacteryHandler(s).getOrCreateVesselId()));
        if (PENDING_BATCH_SUMMON.remove(player.m_20148_()) != null) {
            for (ItemStack s : stacks) {
                recallProjection(player, s);
            }
            return;
        }

        if (stacks.isEmpty()) return;
        boolean anyInWorld = stacks.stream().anyMatch(s -> new PhylacteryHandler(s).isProjectionInWorld());
        if (anyInWorld) {
            PENDING_BATCH_SUMMON.remove(player.m_20148_());
            for (ItemStack s : stacks) {
                recallProjection(player, s);
            }
        } else {
            // The queued batch starts at the current tick, so the next tickProjectionBatches call
            // summons the first vessel.
            List<UUID> vessels = stacks.stream().map(s -> new PhylacteryHandler(s).getOrCreateVesselId()).toList();
            PENDING_BATCH_SUMMON.put(player.m_20148_(), new ProjectionBatch(
                    vessels, 0, player.m_20194_().m_129921_()));
        }
    }

    /**
     * Clears the stack's projection link even when the entity is not loaded. It fails only when no
     * projection UUID is stored.
     */
    public static boolean removeProjectionFromWorld(ServerPlayer player, PhylacteryHandler h) {
        UUID projUUID = h.getProjectionUUID();
        if (projUUID == null) return false;
        // The UUID is marked recalled in world data before discard, so settlePendingDeath clears
        // the link for any handler that still names it.
        PhylacteryPendingDeathData.get(player.m_284548_()).markProjectionRecalled(projUUID);
        Entity found = findLoadedEntity(player, projUUID);
        if (found != null) {
            found.m_146870_();
        }
        h.setProjectionInWorld(false);
        h.setProjectionUUID(null);
        return true;
    }

    /**
     * Ends the pact. A stored body is force-released untagged; a body already out has its
     * ownership tags removed. Progress is then cleared and the state set to UNBOUND.
     */
    public static boolean finalizeRelease(ServerPlayer player, ItemStack stack) {
        if (!PhylacteryContentPolicy.canUseServant(stack.m_41783_())) return false;
        PhylacteryHandler h = new PhylacteryHandler(stack);
        if (!isPrimaryVesselInstance(player, stack, h.getOrCreateVesselId())) return false;
        settlePendingDeath(player, h, h.getOrCreateVesselId());
        if (h.isStoredInsideVessel()) {
            // releaseBody requires BOUND, so the state is raised temporarily. On failure it is
            // restored to CONFIRMING_RELEASE so the player can retry.
            h.setPactState(PactState.BOUND);
            if (!releaseBody(player, stack, player.m_20183_(), true)) {
                h.setPactState(PactState.CONFIRMING_RELEASE);
                return false;
            }
        } else if (h.isBodyOutInWorld()) {
            UUID bodyUUID = h.getBodyOutEntityUUID();
            Entity body = bodyUUID == null ? null : findLoadedEntity(player, bodyUUID);
            if (!(body instanceof Mob)) {
                body = findUniqueBoundBody(player, h.getOrCreateVesselId());
            }
            // If the out-of-vessel body cannot be found, the pact is not released.
            if (!(body instanceof Mob)) return false;
            body.getPersistentData().m_128473_(TAG_VESSEL_OWNER);
            body.getPersistentData().m_128473_(TAG_VESSEL_ID);
        }
        h.clearAllProgress();
        h.setPactState(PactState.UNBOUND);
        return true;
    }

    /**
     * Uses the custom name first, then the translated type name, then the raw registry key; a null
     * record gives "?".
     */
    public static String servantDisplayName(BondedServantRecord servant) {
        if (servant == null) return "?";
        if (servant.displayName() != null && !servant.displayName().isEmpty()) {
            return servant.displayName();
        }
        var type = ForgeRegistries.ENTITY_TYPES.getValue(servant.entityType());
        if (type != null) return type.m_20676_().getString();
        return servant.entityType().toString();
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // True only while the stack's pact state loads as BOUND.
        PactState state = PactState.load(stack.m_41783_());
        return state == PactState.BOUND;
    }

    public static PhylacteryContentPolicy.Content lanternContent(ItemStack stack,
                                                                @Nullable Level level) {
        // A null level reads as time 0 for the content check.
        return PhylacteryContentPolicy.content(stack.m_41783_(),
                level == null ? 0L : level.m_46467_());
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        appendVesselHoverText(stack, level, tooltip, flag);
    }

    /**
     * Builds the lore, passive and active sections, then pact state, body and projection status;
     * cooldown lines appear only when a level is available.
     */
    public static void appendVesselHoverText(ItemStack stack, @Nullable Level level,
                                             List<Component> tooltip, TooltipFlag flag) {
        boolean lantern = PhylacteryCarrierPolicy.isLantern(stack);
        // Non-servant content adds two warning lines for a phylactery and nothing for a lantern.
        if (!PhylacteryContentPolicy.canUseServant(stack.m_41783_())) {
            if (!lantern) {
                tooltip.add(Component.m_237115_("lantern.tooltip.content_occupied")
                        .m_130948_(TOOLTIP_WARN));
                tooltip.add(Component.m_237115_("lantern.tooltip.servant_unavailable")
                        .m_130948_(TOOLTIP_WARN));
            }
            return;
        }
        PactState state = PactState.load(stack.m_41783_());
        // Without a level the time is 0, and the cooldown lines below are skipped.
        long now = level == null ? 0L : PhylacteryHandler.recoveryTime(level);
        PhylacteryHandler h = new PhylacteryHandler(stack);
        BondedServantRecord servant = BondedServantRecord.load(stack.m_41783_());

        tooltip.add(Component.m_237119_());
        tooltip.add(Component.m_237115_(lantern
                        ? "lantern.tooltip.servant_lore" : "phylactery.tooltip.lore")
                .m_130948_(TOOLTIP_BODY));

        tooltip.add(Component.m_237119_());
        tooltip.add(Component.m_237115_("phylactery.tooltip.passive_title").m_130948_(TOOLTIP_SECTION));
        tooltip.add(Component.m_237115_("phylactery.tooltip.passive_owner_guard").m_130948_(TOOLTIP_BODY));
        tooltip.add(Component.m_237115_("phylactery.tooltip.passive_servant_recall").m_130948_(TOOLTIP_BODY));
        tooltip.add(Component.m_237115_("phylactery.tooltip.passive_recovery").m_130948_(TOOLTIP_BODY));

        tooltip.add(Component.m_237119_());
        tooltip.add(Component.m_237115_("phylactery.tooltip.active_title").m_130948_(TOOLTIP_SECTION));
        tooltip.add(Component.m_237115_("phylactery.tooltip.active_projection_normal").m_130948_(TOOLTIP_BODY));
        if (!lantern) {
            // Only the phylactery shows the projection keybind line.
            tooltip.add(Component.m_237115_("phylactery.tooltip.keybind_prefix").m_130948_(TOOLTIP_BODY)
                    .m_7220_(Component.m_237117_("key.goeticlegacy.phylactery_projection")
                            .m_130948_(TOOLTIP_GOLD)));
        }

        tooltip.add(Component.m_237119_());
        tooltip.add(Component.m_237115_("phylactery.tooltip.title").m_130948_(TOOLTIP_SECTION));
        switch (state) {
            case UNBOUND -> tooltip.add(Component.m_237115_("phylactery.tooltip.state_unbound_short")
                    .m_130948_(TOOLTIP_BODY));
            case CONFIRMING_BIND -> tooltip.add(Component.m_237115_("phylactery.tooltip.state_confirming_bind")
                    .m_130948_(TOOLTIP_KEYWORD));
            case BOUND -> {
                MutableComponent boundLine = Component.m_237115_("phylactery.tooltip.state_bound")
                        .m_130948_(TOOLTIP_GOOD);
                if (servant != null) {
                    boundLine.m_7220_(Component.m_237110_("phylactery.tooltip.bound_servant",
                            servantDisplayName(servant)).m_130948_(TOOLTIP_BODY));
                }
                tooltip.add(boundLine);
            }
            case CONFIRMING_RELEASE -> tooltip.add(Component.m_237115_("phylactery.tooltip.state_confirming_release")
                    .m_130948_(TOOLTIP_WARN));
        }

        // The body and projection sections appear only for a BOUND pact that has a stored record.
        if (state == PactState.BOUND && servant != null) {
            tooltip.add(Component.m_237119_());
            tooltip.add(Component.m_237115_("phylactery.tooltip.body_title").m_130948_(TOOLTIP_SECTION));
            if (h.isBodyOutInWorld()) {
                tooltip.add(Component.m_237115_("phylactery.tooltip.body_out_short").m_130948_(TOOLTIP_KEYWORD));
            } else if (h.isStoredInsideVessel()) {
                // Lanterns show the wounded state whenever the wound flag is set. A phylactery
                // shows it only while its body cooldown is also running.
                boolean wounded = (lantern || (level != null && h.isBodyOnCooldown(now)))
                        && h.isWoundedInVessel();
                // A tolerance of 0.01 hides float noise near full health. The percent is
                // truncated, so 13.7 of 20 shows 68%.
                if (wounded && servant.health() < servant.maxHealth() - 0.01F) {
                    int hpPercent = (int) ((servant.health() / servant.maxHealth()) * 100);
                    tooltip.add(Component.m_237115_("phylactery.tooltip.body_recovering_prefix").m_130948_(TOOLTIP_WARN)
                            .m_7220_(Component.m_237113_(hpPercent + "%").m_130948_(TOOLTIP_GOLD))
                            .m_7220_(Component.m_237115_("phylactery.tooltip.body_recovering_suffix").m_130948_(TOOLTIP_WARN)));
                } else {
                    tooltip.add(Component.m_237115_("phylactery.tooltip.body_inside_short").m_130948_(TOOLTIP_BODY));
                }
            }
            if (level != null && h.isBodyOnCooldown(now)) {
                long remain = h.bodyRecoveryRemaining(now);
                // Rounds ticks up to whole seconds: 21 ticks show 2, 20 show 1, and 0 hides the
                // line.
                long sec = (remain + 19) / 20;
                if (sec > 0) {
                    tooltip.add(Component.m_237115_("phylactery.tooltip.body_cooldown_prefix").m_130948_(TOOLTIP_WARN)
                            .m_7220_(Component.m_237110_("phylactery.tooltip.seconds", sec).m_130948_(TOOLTIP_GOLD)));
                }
            }

            tooltip.add(Component.m_237119_());
            tooltip.add(Component.m_237115_("phylactery.tooltip.projection_title").m_130948_(TOOLTIP_SECTION));
            if (h.isProjectionInWorld()) {
                tooltip.add(Component.m_237115_("phylactery.tooltip.projection_out_short").m_130948_(TOOLTIP_KEYWORD));
            } else {
                tooltip.add(Component.m_237115_("phylactery.tooltip.projection_inside").m_130948_(TOOLTIP_BODY));
            }
            if (level != null) {
                long remain = h.projectionRecoveryRemaining(now);
                long sec = (remain + 19) / 20;
                if (sec > 0) {
                    tooltip.add(Component.m_237115_("phylactery.tooltip.projection_cooldown_prefix").m_130948_(TOOLTIP_WARN)
                            .m_7220_(Component.m_237110_("phylactery.tooltip.seconds", sec).m_130948_(TOOLTIP_GOLD)));
                }
            }
        }
    }

    @Override
    public Optional<TooltipComponent> m_142422_(ItemStack stack) {
        return Optional.empty();
    }

    /**
     * Returns the first protection vessel, or the empty stack when there is none.
     */
    public static ItemStack findEquippedVessel(Player player) {
        List<ItemStack> vessels = findEquippedVessels(player);
        return vessels.isEmpty() ? ItemStack.f_41583_ : vessels.get(0);
    }

    public static List<ItemStack> findEquippedVessels(Player player) {
        return PhylacteryCarrierPolicy.protectionVessels(player);
    }

    public static List<ItemStack> findEquippedCharmVessels(Player player) {
        return PhylacteryCarrierPolicy.projectionVessels(player);
    }

    /**
     * Finds the stack linked to an entity. A matching vessel-id tag settles the search at once;
     * otherwise a stack whose projection or body UUID equals the mob's UUID is used.
     */
    public static ItemStack findVesselByBoundEntity(Player player, LivingEntity mob) {
        UUID vesselId = mob.getPersistentData().m_128403_(TAG_VESSEL_ID)
                ? mob.getPersistentData().m_128342_(TAG_VESSEL_ID) : null;
        UUID mobId = mob.m_20148_();
        for (ItemStack stack : findAccessibleVessels(player)) {
            PhylacteryHandler h = new PhylacteryHandler(stack);
            if (vesselId != null && vesselId.equals(h.getVesselId())) {
                // A projection whose vessel id matches, but which is not the vessel's current
                // projection, is rejected as stale.
                if (isProjectionEntity(mob)
                        && (!h.isProjectionInWorld() || !mobId.equals(h.getProjectionUUID()))) {
                    return ItemStack.f_41583_;
                }
                return isPrimaryVesselInstance(player, stack, vesselId)
                        ? stack : ItemStack.f_41583_;
            }
            // This fallback serves entities without a vessel-id tag. A stack without a vessel id
            // is returned without the duplicate check.
            if (mobId.equals(h.getProjectionUUID()) || mobId.equals(h.getBodyOutEntityUUID())) {
                UUID itemVesselId = h.getVesselId();
                return itemVesselId != null
                        && !isPrimaryVesselInstance(player, stack, itemVesselId)
                        ? ItemStack.f_41583_
                        : stack;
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

    /**
     * Searches every level on the server, returning the first entity found with that UUID, or
     * null.
     */
    private static Entity findLoadedEntity(ServerPlayer player, UUID uuid) {
        for (ServerLevel level : player.m_20194_().m_129785_()) {
            Entity entity = level.m_8791_(uuid);
            if (entity != null) return entity;
        }
        return null;
    }

    /**
     * Scans every entity in every level for a live, non-projection mob tagged with this owner and
     * vessel. Returns null for zero or for two or more matches, so an ambiguous body is never
     * adopted.
     */
    private static Entity findUniqueBoundBody(ServerPlayer player, UUID vesselId) {
        Entity found = null;
        for (ServerLevel level : player.m_20194_().m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (!(entity instanceof Mob mob) || !mob.m_6084_()) continue;
                CompoundTag data = mob.getPersistentData();
                if (data.m_128471_(TAG_PROJECTION)
                        || !data.m_128403_(TAG_VESSEL_OWNER)
                        || !player.m_20148_().equals(data.m_128342_(TAG_VESSEL_OWNER))
                        || !data.m_128403_(TAG_VESSEL_ID)
                        || !vesselId.equals(data.m_128342_(TAG_VESSEL_ID))) {
                    continue;
                }
                if (found != null) return null;
                found = mob;
            }
        }
        return found;
    }

    /**
     * True only when the projection UUID resolves to a live Mob carrying the root flag.
     */
    public static boolean isRootProjectionLoaded(ServerPlayer player, PhylacteryHandler handler) {
        UUID projectionId = handler.getProjectionUUID();
        Entity entity = projectionId == null ? null : findLoadedEntity(player, projectionId);
        return entity instanceof Mob && entity.getPersistentData().m_128471_(TAG_ROOT_PROJECTION)
                && entity.m_6084_();
    }

    public static CompoundTag snapshotMob(Mob mob) {
        CompoundTag snapshot = new CompoundTag();
        mob.m_20240_(snapshot);
        // These keys tie the tag to a position and identity; without stripping them, a restore
        // would move the fresh mob or reuse an old UUID.
        List<String> stripKeys = List.of(
                "UUID",
                "Pos",
                "Motion",
                "Rotation",
                "Dimension",
                "FallDistance",
                "Fire",
                "Air",
                "OnGround",
                "PortalCooldown"
        );
        for (String k : stripKeys) {
            snapshot.m_128473_(k);
        }
        // Health is written explicitly so the stored value always matches the mob's current
        // health.
        snapshot.m_128350_("Health", mob.m_21223_());
        return snapshot;
    }

    public static void restoreMob(Mob mob, CompoundTag snapshot) {
        UUID preserved = mob.m_20148_();
        // A copy of the tag is loaded, then the pre-load UUID is put back, so a spawned mob always
        // keeps the UUID it was created with.
        mob.m_20258_(snapshot.m_6426_());
        mob.m_20084_(preserved);
    }

    /**
     * True when the candidate is the single accessible stack for this vessel id, as decided by the
     * carrier policy.
     */
    public static boolean isPrimaryVesselInstance(Player player, ItemStack candidate, UUID vesselId) {
        return PhylacteryCarrierPolicy.isUniqueInstance(
                findAccessibleVessels(player), candidate, vesselId);
    }

    public static List<ItemStack> findAccessibleVessels(Player player) {
        return PhylacteryCarrierPolicy.accessibleVessels(player);
    }

    /**
     * Applies death records from world data to one vessel. Projection records are handled first,
     * then the body entry, which either ends the pact or returns the body to the vessel.
     */
    public static void settlePendingDeath(ServerPlayer player, PhylacteryHandler h, UUID vesselId) {
        PhylacteryPendingDeathData pending = PhylacteryPendingDeathData.get(player.m_284548_());
        // Consuming the projection death removes the record, so its cooldown starts only once.
        Long projectionDeathTime = pending.consumeProjectionDeath(player.m_20148_(), vesselId,
                h.getProjectionUUID());
        if (h.getProjectionUUID() != null
                && pending.isProjectionRecalled(h.getProjectionUUID())) {
            h.setProjectionInWorld(false);
            h.setProjectionUUID(null);
        }
        if (projectionDeathTime != null) {
            h.setProjectionInWorld(false);
            h.setProjectionUUID(null);
            // The cooldown counts from the recorded death time and adds the death penalty to the
            // summon cooldown.
            h.startProjectionCooldownAt(projectionDeathTime,
                    PhylacteryHandler.projectionSummonCooldownTicks()
                            + PhylacteryHandler.projectionDeathExtraTicks());
        }
        PhylacteryPendingDeathData.Entry entry = pending.consume(player.m_20148_(), vesselId);
        if (entry == null) return;
        if (entry.terminate()) {
            BondedServantRecord old = h.getBondedServant();
            h.clearAllProgress();
            h.setPactState(PactState.UNBOUND);
            PhylacteryMessages.send(player, Component.m_237110_("phylactery.message.body_died",
                    old == null ? "" : servantDisplayName(old)).m_130948_(TOOLTIP_WARN));
            return;
        }
        BondedServantRecord old = h.getBondedServant();
        // Without a stored record or an entry type, the entry is put back to be settled on a later
        // call.
        if (old == null || entry.entityType() == null) {
            pending.put(player.m_20148_(), vesselId, entry);
            return;
        }
        CompoundTag snapshot = entry.snapshot().m_6426_();
        // The dismissal marker is read, then removed from the snapshot so it never reaches a
        // restored mob.
        boolean manuallyDismissed = snapshot.m_128471_("PhylacteryPendingDismissal");
        snapshot.m_128473_("PhylacteryPendingDismissal");
        snapshot.m_128350_("Health", entry.health());
        h.setBondedServant(new BondedServantRecord(entry.entityType(), old.entityUUID(),
                snapshot, old.boundAtGameTime(), entry.health(), entry.maxHealth(),
                old.displayName()));
        h.setStoredInsideVessel(true);
        h.setBodyOutInWorld(false);
        h.setBodyOutEntityUUID(null);
        // A manual dismissal returns the body unwounded, with no body cooldown and no message.
        h.setWoundedInVessel(!manuallyDismissed);
        if (!manuallyDismissed) h.startBodyCooldownAt(entry.occurredAt());
        if (!manuallyDismissed) {
            PhylacteryMessages.send(player, Component.m_237110_("phylactery.message.body_protected",
                    servantDisplayName(old)).m_130948_(TOOLTIP_WARN));
        }
    }

    /**
     * CoreGuards-marked entities are never owned. Statues count only when their entity type is
     * owner-bound and their owner matches. Other entities count only as servants with the player
     * as owner.
     */
    public static boolean isOwnedServantOf(Player player, LivingEntity target) {
        if (CoreGuards.marked(target)) return false;
        if (target instanceof StatueEntity statue) {
            return statue.isOwnerBoundEntityType()
                    && player.m_20148_().equals(statue.getOwnerId());
        }
        if (target instanceof IServant servant) {
            UUID ownerId = servant.getOwnerId();
            return ownerId != null && ownerId.equals(player.m_20148_());
        }
        return false;
    }
}
