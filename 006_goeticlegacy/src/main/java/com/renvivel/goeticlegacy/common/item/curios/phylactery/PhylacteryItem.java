/*
 * Implements a curio item that binds one servant mob, keeps it as an NBT record on the stack,
 * releases or recaptures that body, and spawns a scaled copy of it called a projection. All vessel
 * state lives in the stack's NBT, and each entry point reads and writes it through a fresh
 * PhylacteryHandler rather than keeping it in fields. The tick and both use handlers first check
 * isPrimaryVesselInstance and then call settlePendingDeath, so duplicate stacks stay inert and
 * deaths recorded in PhylacteryPendingDeathData are applied before any state decision. The
 * release, recapture, spawn and recall helpers repeat the duplicate check. Mobs are linked back to
 * a vessel through keys in their persistent data, and the tooltip shows the same handler state.
 */
package com.renvivel.goeticlegacy.common.item.curios.phylactery;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.api.entities.ally.IServant;
import com.Polarice3.Goety.utils.BlockFinder;
import com.Polarice3.Goety.utils.ServerParticleUtil;
import com.renvivel.goeticlegacy.client.util.ClientDistUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.Advancement;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.TickTask;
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
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/**
 * 命匣：Curio 饰品，可与一名仆从订立契约，收纳 / 释放本体并召唤其灵体。
 *
 * 契约状态、契约仆从记录、进度以及"本体在外 / 灵体在场"等状态均由 PhylacteryHandler 序列化到物品 NBT。
 */
public class PhylacteryItem extends Item implements ICurioItem {

    /**
     * Styles for tooltip and chat text; each is built from the integer that m_126665_() returns
     * for a ChatFormatting entry, or from a literal 0xRRGGBB colour.
     */
    private static final Style TOOLTIP_SECTION = color(ChatFormatting.LIGHT_PURPLE.m_126665_());
    private static final Style TOOLTIP_BODY = color(ChatFormatting.DARK_PURPLE.m_126665_());
    private static final Style TOOLTIP_KEYWORD = color(ChatFormatting.LIGHT_PURPLE.m_126665_());
    private static final Style TOOLTIP_HINT = color(ChatFormatting.DARK_PURPLE.m_126665_());
    private static final Style TOOLTIP_GOOD = color(0x73C89E);
    private static final Style TOOLTIP_WARN = color(0xE45B5B);
    private static final Style TOOLTIP_GOLD = color(0xE4B84F);
    private static final Style TOOLTIP_DEBUG = color(ChatFormatting.DARK_GRAY.m_126665_());

    /**
     * Applies the given RGB value as the text colour on Style.f_131099_; for example 0xE45B5B
     * gives the warning style used in refusal messages.
     */
    private static Style color(int rgb) {
        return Style.f_131099_.m_131148_(TextColor.m_131266_(rgb));
    }

    /** NBT 键：本体仆从身上记录的命匣持有者 UUID */
    public static final String TAG_VESSEL_OWNER = "PhylacteryVesselOwner";
    /** NBT 键：本体仆从身上记录的命匣唯一 ID（玩家可能拥有多个命匣） */
    public static final String TAG_VESSEL_ID = "PhylacteryVesselId";
    /** NBT 键：标记为命匣灵体 */
    public static final String TAG_PROJECTION = "PhylacteryProjection";
    /** NBT 键：由命匣直接召唤的灵体（而非灵体召唤出的生物） */
    public static final String TAG_ROOT_PROJECTION = "PhylacteryRootProjection";
    /** NBT 键：灵体继承本体属性比例（50% / 75%） */
    public static final String TAG_PROJECTION_RATIO = "PhylacteryProjectionRatio";
    /** 灵体属性缩放 AttributeModifier（MULTIPLY_BASE） */
    public static final java.util.UUID PROJECTION_SCALE_MODIFIER_ID =
            java.util.UUID.fromString("9f3c8e4a-5b2d-4c1e-9a7f-2d6b4e8c1a05");

    public PhylacteryItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC));
    }

    /**
     * Returning false keeps a right-click use from equipping the vessel into a curio slot, so the
     * use handlers below always receive the click.
     */
    @Override
    public boolean canEquipFromUse(SlotContext slotContext, ItemStack stack) {
        return false;
    }

    /**
     * 每 tick 结算暂存的死亡事件、累加契约时长、为收纳中的本体恢复生命，并检查是否达成深度契约。
     */
    @Override
    public void curioTick(SlotContext slotContext, ItemStack stack) {
        // Each tick builds a new handler over the stack, so every value read here comes from the
        // stack's current NBT.
        PhylacteryHandler handler = new PhylacteryHandler(stack);
        // Only a bound vessel accrues bond time or heals; unbound and confirming states do no tick
        // work.
        if (handler.getPactState() != PactState.BOUND) {
            return;
        }
        // Tick work runs only for a server player, so client copies of the stack never change
        // state here.
        if (!(slotContext.entity() instanceof ServerPlayer player)) {
            return;
        }
        // Creates and stores a vessel ID on first use, so every later lookup by ID has a value to
        // match.
        UUID vesselId = handler.getOrCreateVesselId();
        // A stack whose ID appears more than once among the player's accessible vessels, or which
        // is not found among them, does nothing on the tick.
        if (!isPrimaryVesselInstance(player, stack, vesselId)) {
            return;
        }
        // Pending deaths are settled first because settlement can end the pact or move the body
        // back into the vessel, and the checks below depend on that.
        settlePendingDeath(player, handler, vesselId);

        // Checked again because a terminating death settled above sets the state to UNBOUND.
        if (handler.getPactState() != PactState.BOUND) {
            return;
        }
        // Returns the ticks since the last consumed progress timestamp and moves that timestamp to
        // the current game time; the same value then adds to bond duration and drives healing.
        long elapsed = handler.consumeProgressElapsed(player.m_9236_().m_46467_());
        handler.addBondDuration(elapsed);
        BondedServantRecord record = handler.getBondedServant();
        if (record == null) {
            return;
        }
        // Healing applies only while the body is stored and below max health; a body out in the
        // world is not touched here.
        if (handler.isStoredInsideVessel() && record.health() < record.maxHealth()) {
            // Whole seconds of elapsed time, 1% of max health per second: elapsed 45 ticks gives 2
            // seconds, and with max health 40 that adds 0.8 health, clamped to the maximum.
            long healingSeconds = elapsed / 20L;
            // When the tick is called often enough that elapsed stays below 20, healingSeconds
            // would stay 0; granting one second whenever player.f_19797_ is a multiple of 20 still
            // heals roughly once per 20 ticks.
            if (healingSeconds == 0L && player.f_19797_ % 20 == 0) {
                healingSeconds = 1L;
            }
            if (healingSeconds > 0L) {
                float newHealth = Math.min(record.maxHealth(),
                        record.health() + record.maxHealth() * 0.01f * healingSeconds);
                // The Health key inside the snapshot is rewritten as well as the record field,
                // because releaseBody restores the mob from sourceNBT and would otherwise bring
                // back the old health.
                CompoundTag snapshot = record.sourceNBT().m_6426_();
                snapshot.m_128350_("Health", newHealth);
                handler.setBondedServant(new BondedServantRecord(record.entityType(), record.entityUUID(),
                        snapshot, record.boundAtGameTime(), newHealth, record.maxHealth(), record.displayName()));
            }
        }
        // The flag is set before the advancement and message, so later ticks skip this block and
        // the reward is given once per vessel.
        if (!handler.isDeepBondReached() && handler.isDeepBondEligible(record.maxHealth())) {
            handler.setDeepBondReached(true);
            awardDeepBondAdvancement(player);
            PhylacteryMessages.send(player,
                    Component.m_237115_("phylactery.message.deep_bond_reached").m_130948_(TOOLTIP_SECTION));
        }
    }

    /** 达成深度契约时解锁相应进度 */
    private static void awardDeepBondAdvancement(ServerPlayer player) {
        // Looks up the advancement goeticlegacy:phylactery_deep_bond on the server; if it is not
        // present nothing is awarded.
        Advancement advancement = player.m_20194_().m_129889_().m_136041_(
                new ResourceLocation("goeticlegacy", "phylactery_deep_bond"));
        // The criterion deep_bond is awarded only when the player's progress for the advancement
        // does not already report m_8193_() as true.
        if (advancement != null && !player.m_8960_().m_135996_(advancement).m_8193_()) {
            player.m_8960_().m_135988_(advancement, "deep_bond");
        }
    }

    /**
     * 主动使用：
     * - 已契约：Shift+右键进入解除契约确认，确认窗口内再次 Shift+右键解除契约；
     *   超出确认窗口则恢复为已契约
     * - 已契约：右键时本体在外则收回，本体收纳于命匣中则释放
     * - 冷却中的单右键不做处理
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // The vessel is the stack in the hand used, not the one found by findEquippedVessel.
        ItemStack stack = player.m_21120_(hand);
        long gameTime = level.m_46467_();
        // The client only predicts from the stack NBT: a plain use on a bound vessel with either
        // cooldown running returns m_19100_, and every other case returns m_19092_ with true; the
        // client changes no state.
        if (level.f_46443_) {
            PhylacteryHandler clientHandler = new PhylacteryHandler(stack);
            if (!player.m_6144_() && clientHandler.getPactState() == PactState.BOUND
                    && (clientHandler.isProjectionOnCooldown(gameTime) || clientHandler.isBodyOnCooldown(gameTime))) {
                return InteractionResultHolder.m_19100_(stack);
            }
            return InteractionResultHolder.m_19092_(stack, true);
        }
        // Anything on the server that is not a ServerPlayer returns m_19098_ with no effect.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.m_19098_(stack);
        }
        PhylacteryHandler handler = new PhylacteryHandler(stack);
        UUID vesselId = handler.getOrCreateVesselId();
        // A duplicated vessel ID disables this copy and tells the player; no state is read or
        // written.
        if (!isPrimaryVesselInstance(serverPlayer, stack, vesselId)) {
            PhylacteryMessages.send(serverPlayer,
                    Component.m_237113_("检测到重复命匣，当前命匣已停用").m_130948_(TOOLTIP_WARN));
            return InteractionResultHolder.m_19100_(stack);
        }
        // Settled before the state is read, so a death that ended the pact is seen here as
        // UNBOUND.
        settlePendingDeath(serverPlayer, handler, vesselId);
        PactState state = handler.getPactState();
        boolean shiftDown = serverPlayer.m_6144_();

        // 已契约时单右键冷却门禁
        if (state == PactState.BOUND && !shiftDown
                && (handler.isProjectionOnCooldown(gameTime) || handler.isBodyOnCooldown(gameTime))) {
            // Mirrors the client prediction above: a plain use while either cooldown runs is
            // refused silently.
            return InteractionResultHolder.m_19100_(stack);
        }

        // 已契约时 Shift+右键：进入解除契约确认窗口，需再次 Shift+右键确认
        if (shiftDown && state == PactState.BOUND) {
            // Starting a release is refused while any cooldown counted by isAnyCooldownActive is
            // running.
            if (handler.isAnyCooldownActive(gameTime)) {
                PhylacteryMessages.send(serverPlayer,
                        Component.m_237115_("phylactery.message.release_cooldown").m_130948_(TOOLTIP_WARN));
                return InteractionResultHolder.m_19100_(stack);
            }
            // Moves to CONFIRMING_RELEASE and opens the confirmation window from the current game
            // time; the second Shift-use must land inside that window.
            handler.setPactState(PactState.CONFIRMING_RELEASE);
            handler.openConfirmWindow(gameTime, null);
            PhylacteryMessages.send(serverPlayer,
                    Component.m_237115_("phylactery.message.confirm_release_start").m_130948_(TOOLTIP_WARN));
            return InteractionResultHolder.m_19092_(stack, false);
        }

        // A second Shift-use: inside the window it completes the release, outside it only cancels,
        // so a late press never releases by itself.
        if (shiftDown && state == PactState.CONFIRMING_RELEASE) {
            if (handler.isConfirmWindowActive(gameTime)) {
                if (handler.isAnyCooldownActive(gameTime)) {
                    PhylacteryMessages.send(serverPlayer,
                            Component.m_237115_("phylactery.message.release_cooldown").m_130948_(TOOLTIP_WARN));
                    return InteractionResultHolder.m_19100_(stack);
                }
                // When finalizeRelease fails it leaves the state at CONFIRMING_RELEASE, so the
                // player can press again while the window is still open.
                if (finalizeRelease(serverPlayer, stack)) {
                    PhylacteryMessages.send(serverPlayer,
                            Component.m_237115_("phylactery.message.released").m_130948_(TOOLTIP_GOOD));
                } else {
                    PhylacteryMessages.send(serverPlayer,
                            Component.m_237113_("本体或灵体距离过远，解除契约已中止").m_130948_(TOOLTIP_WARN));
                }
            } else {
                // An expired window returns the vessel to BOUND; the next Shift-use starts a new
                // confirmation.
                handler.closeConfirmWindow();
                handler.setPactState(PactState.BOUND);
                PhylacteryMessages.send(serverPlayer,
                        Component.m_237115_("phylactery.message.confirm_timeout").m_130948_(TOOLTIP_HINT));
            }
            return InteractionResultHolder.m_19092_(stack, false);
        }

        // Plain use on a bound vessel toggles the body: recapture if it is out, release at the
        // player's position if it is stored.
        if (state == PactState.BOUND) {
            // During the period set by markJustBound in captureServant, a plain use is consumed
            // without action.
            if (handler.isJustBound(gameTime)) {
                return InteractionResultHolder.m_19092_(stack, false);
            }
            // The body-out flag is checked first; if neither flag is set the click does nothing
            // but still returns m_19092_.
            if (handler.isBodyOutInWorld()) {
                recaptureBody(serverPlayer, stack);
            } else if (handler.isStoredInsideVessel()) {
                releaseBody(serverPlayer, stack, serverPlayer.m_20183_(), false);
            }
            return InteractionResultHolder.m_19092_(stack, false);
        }
        // UNBOUND, CONFIRMING_BIND, and a plain use in CONFIRMING_RELEASE all end here with
        // m_19098_.
        return InteractionResultHolder.m_19098_(stack);
    }

    /**
     * 对准方块使用：已契约且未冷却时，本体在外则收回，本体收纳中则在该方块处释放。
     */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        Player player = context.m_43723_();
        // Without a player there is no owner to act for, so the use passes.
        if (player == null) {
            return InteractionResult.PASS;
        }
        // The client returns SUCCESS only under the same conditions the server checks below: not
        // sneaking, bound, and neither cooldown running.
        if (level.f_46443_) {
            PhylacteryHandler h = new PhylacteryHandler(context.m_43722_());
            if (!player.m_6144_() && h.getPactState() == PactState.BOUND) {
                if (!h.isProjectionOnCooldown(level.m_46467_()) && !h.isBodyOnCooldown(level.m_46467_())) {
                    return InteractionResult.SUCCESS;
                }
                return InteractionResult.PASS;
            }
            return InteractionResult.PASS;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }
        // Sneaking on a block is passed, so Shift-use here never starts a release confirmation.
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        }
        ItemStack stack = context.m_43722_();
        PhylacteryHandler handler = new PhylacteryHandler(stack);
        UUID vesselId = handler.getOrCreateVesselId();
        // A duplicated vessel fails silently here, unlike the message sent on the use without a
        // block.
        if (!isPrimaryVesselInstance(serverPlayer, stack, vesselId)) {
            return InteractionResult.FAIL;
        }
        settlePendingDeath(serverPlayer, handler, vesselId);
        // Settlement can end the pact, so the state is checked after it.
        if (handler.getPactState() != PactState.BOUND) {
            return InteractionResult.PASS;
        }
        if (handler.isProjectionOnCooldown(level.m_46467_())
                || handler.isBodyOnCooldown(level.m_46467_())) {
            return InteractionResult.PASS;
        }
        // Same toggle as the plain use, except a stored body is released at the position from
        // context.m_8083_() instead of at the player.
        if (handler.isBodyOutInWorld()) {
            recaptureBody(serverPlayer, stack);
        } else if (handler.isStoredInsideVessel()) {
            releaseBody(serverPlayer, stack, context.m_8083_(), false);
        }
        // SUCCESS is returned even when releaseBody or recaptureBody refused.
        return InteractionResult.SUCCESS;
    }

    // ================================================================
    //   契约捕获 / 本体释放与收回
    // ================================================================

    /**
     * 将一名契约仆从收入命匣内部保存，并移除其在世界中的实体。
     */
    public static boolean captureServant(ServerPlayer player, Mob servant, ItemStack stack) {
        // Refuses client-side mobs, so a record and flags are only written on the server.
        if (servant.m_9236_().f_46443_) {
            return false;
        }
        // The record stores the entity type by registry key; a type with no key cannot be restored
        // later, so binding stops.
        ResourceLocation typeKey = ForgeRegistries.ENTITY_TYPES.getKey(servant.m_6095_());
        if (typeKey == null) {
            return false;
        }
        // The snapshot drops runtime fields such as UUID and position and records current health,
        // so a release later rebuilds the mob in a new place with a new UUID.
        CompoundTag snap = snapshotMob(servant);
        long gameTime = servant.m_9236_().m_46467_();
        // A display name is kept only when m_8077_() is true; otherwise it stays null and
        // servantDisplayName falls back to the entity type name.
        String displayName = servant.m_8077_() ? servant.m_7770_().getString() : null;
        BondedServantRecord record = new BondedServantRecord(typeKey, servant.m_20148_(), snap, gameTime,
                servant.m_21223_(), servant.m_21233_(), displayName);

        PhylacteryHandler handler = new PhylacteryHandler(stack);
        UUID vesselId = handler.getOrCreateVesselId();
        // Any earlier record on this stack is replaced; the stack holds one bound servant at a
        // time.
        handler.setBondedServant(record);
        // A fresh capture always starts stored inside the vessel, not out in the world, with no
        // body UUID, no body cooldown and not wounded.
        handler.setStoredInsideVessel(true);
        handler.setBodyOutInWorld(false);
        handler.setBodyOutEntityUUID(null);
        handler.clearBodyCooldown();
        handler.setWoundedInVessel(false);
        // markJustBound lets the use handler ignore the next plain use for a short time, and
        // resetProgressClock makes the first elapsed value count from the capture.
        handler.markJustBound(gameTime);
        handler.resetProgressClock(gameTime);

        // The vessel ID is written to the mob's persistent data before it is removed from the
        // world.
        servant.getPersistentData().m_128362_(TAG_VESSEL_ID, vesselId);
        servant.m_9236_().m_5594_(null, servant.m_20183_(), SoundEvents.f_11771_, SoundSource.PLAYERS,
                1f, 0.75f);
        // The live mob is removed; from here the servant exists only as the record on the stack.
        servant.m_146870_();
        // This method does not itself check the pact state or duplicate vessels; it writes the
        // record and flags it is given.
        return true;
    }

    /**
     * 释放收纳于命匣中的本体仆从。forceRelease 时跳过重伤与冷却检查，且不再为本体写入命匣归属标记。
     *
     * @return true 表示生成成功，本体仆从已不再保存于命匣
     */
    public static boolean releaseBody(ServerPlayer player, ItemStack stack, BlockPos origin, boolean forceRelease) {
        PhylacteryHandler handler = new PhylacteryHandler(stack);
        // A duplicated vessel ID refuses the release before any state is read.
        if (!isPrimaryVesselInstance(player, stack, handler.getOrCreateVesselId())) {
            return false;
        }
        if (handler.getPactState() != PactState.BOUND) {
            return false;
        }
        // Without a record there is nothing to rebuild, so a bound vessel with no record also
        // refuses.
        BondedServantRecord record = handler.getBondedServant();
        if (record == null) {
            return false;
        }
        ServerLevel level = player.m_284548_();
        // Body and projection are not kept in the world together: an existing projection is
        // removed first, and if that fails the release is refused.
        if (handler.isProjectionInWorld() && !removeProjectionFromWorld(player, handler)) {
            PhylacteryMessages.send(player,
                    Component.m_237113_("灵体距离过远或所在区域未加载，无法释放本体").m_130948_(TOOLTIP_WARN));
            return false;
        }

        // 重伤未恢复满血前不可放出
        if (!forceRelease && handler.isWoundedInVessel() && record.health() < record.maxHealth()) {
            // Percentage truncated toward zero, for example health 13 of max 40 gives 32.
            int pct = (int) (record.health() / record.maxHealth() * 100f);
            PhylacteryMessages.send(player,
                    Component.m_237110_("phylactery.message.body_recovering",
                            servantDisplayName(record), pct).m_130948_(TOOLTIP_WARN));
            return false;
        }

        // 冷却期内不可放出
        if (!forceRelease && handler.isBodyOnCooldown(level.m_46467_())) {
            // Remaining cooldown in seconds rounded up: 21 ticks left gives ceil(1.05) = 2.
            long remainTicks = handler.getBodyCooldownUntil() - level.m_46467_();
            int seconds = (int) Math.ceil(remainTicks / 20.0);
            PhylacteryMessages.send(player,
                    Component.m_237110_("phylactery.message.body_cooldown", seconds).m_130948_(TOOLTIP_WARN));
            return false;
        }

        // The entity type is taken back from the registry key saved in the record; an unknown key
        // refuses the release.
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(record.entityType());
        if (type == null) {
            return false;
        }
        // Only a Mob can take the restored snapshot and the attribute and goal calls below; other
        // entity kinds refuse.
        Entity entity = type.m_20615_(level);
        if (!(entity instanceof Mob mob)) {
            return false;
        }
        // restoreMob loads the snapshot but keeps the new entity's own UUID, so each release
        // produces a different entity UUID, stored below as the body UUID.
        restoreMob(mob, record.sourceNBT());
        // A recorded health of 0 or less is not applied, leaving whatever health the restored
        // snapshot gave.
        if (record.health() > 0f) {
            mob.m_21153_(record.health());
        }
        // Searches around origin.m_7494_() with BlockFinder.SummonRadius at radius 1, then centres
        // the mob on that block with +0.5 on x and z.
        BlockPos pos = BlockFinder.SummonRadius(origin.m_7494_(), mob, level, 1);
        mob.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0f, 0f);
        // If level.m_45786_(mob) is false the new mob is removed and the stack keeps the body
        // stored.
        if (!level.m_45786_(mob)) {
            mob.m_146870_();
            return false;
        }
        // A normal release tags the mob with the owner and vessel ID so recaptureBody and
        // findVesselByBoundEntity can trace it; a forced release removes both keys so the mob
        // keeps no link to this vessel.
        if (!forceRelease) {
            mob.getPersistentData().m_128362_(TAG_VESSEL_OWNER, player.m_20148_());
            mob.getPersistentData().m_128362_(TAG_VESSEL_ID, handler.getOrCreateVesselId());
        } else {
            mob.getPersistentData().m_128473_(TAG_VESSEL_OWNER);
            mob.getPersistentData().m_128473_(TAG_VESSEL_ID);
        }
        // Tags are written before the mob is added, and a failed add removes it again with the
        // vessel state unchanged.
        if (!level.m_7967_(mob)) {
            mob.m_146870_();
            return false;
        }
        if (mob instanceof IServant servant) {
            servant.setFollowing();
        }

        // Vessel flags change only after the mob is in the world; the record stays on the stack
        // and is refreshed on recapture.
        handler.setBodyOutEntityUUID(mob.m_20148_());
        handler.setBodyOutInWorld(true);
        handler.setStoredInsideVessel(false);
        handler.setWoundedInVessel(false);

        level.m_5594_(null, pos, SoundEvents.f_11852_, SoundSource.PLAYERS, 1f, 1f);
        ServerParticleUtil.addParticlesAroundMiddleSelf(level, ParticleTypes.f_123760_, mob);
        PhylacteryMessages.send(player,
                Component.m_237110_("phylactery.message.body_released", servantDisplayName(record))
                        .m_130948_(TOOLTIP_GOOD));
        return true;
    }

    /**
     * 收回在世界中存活的本体仆从（跨维度查找）。
     * 按记录的 UUID 找不到时，改为搜索带有本命匣归属标记的唯一本体。
     */
    public static boolean recaptureBody(ServerPlayer player, ItemStack stack) {
        PhylacteryHandler handler = new PhylacteryHandler(stack);
        if (!isPrimaryVesselInstance(player, stack, handler.getOrCreateVesselId())) {
            return false;
        }
        // Only a bound vessel whose body is marked out in the world can recapture.
        if (handler.getPactState() != PactState.BOUND || !handler.isBodyOutInWorld()) {
            return false;
        }
        // Without a stored body UUID there is no entity to search for, so nothing changes.
        UUID bodyUuid = handler.getBodyOutEntityUUID();
        if (bodyUuid == null) {
            return false;
        }
        ServerLevel level = player.m_284548_();
        // findLoadedEntity searches every server level, so a body loaded in another dimension is
        // still found.
        Entity entity = findLoadedEntity(player, bodyUuid);
        // If the stored UUID does not resolve to a Mob, the search falls back to the single living
        // mob tagged with this player and vessel ID, and the stored UUID is updated to it even if
        // the recapture stops later.
        if (!(entity instanceof Mob)) {
            entity = findUniqueBoundBody(player, handler.getOrCreateVesselId());
            if (entity != null) {
                handler.setBodyOutEntityUUID(entity.m_20148_());
            }
        }
        // Only a living mob is recaptured; a missing or dead one falls through to the message
        // below.
        if (entity instanceof Mob mob && mob.m_6084_()) {
            // 收回前以本体当前状态更新快照
            CompoundTag snap = snapshotMob(mob);
            // The type key is checked before any flag changes, so failing here leaves the body out
            // in the world.
            ResourceLocation typeKey = ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
            if (typeKey == null) {
                return false;
            }
            // Identity UUID, bind time and display name are carried over from the old record,
            // while type, snapshot and health come from the live mob.
            BondedServantRecord old = handler.getBondedServant();
            long boundAt = old != null ? old.boundAtGameTime() : mob.m_9236_().m_46467_();
            UUID identityUuid = old != null ? old.entityUUID() : mob.m_20148_();
            String displayName = old != null ? old.displayName() : null;
            BondedServantRecord updated = new BondedServantRecord(typeKey, identityUuid, snap, boundAt,
                    mob.m_21223_(), mob.m_21233_(), displayName);
            handler.setBondedServant(updated);
            handler.setStoredInsideVessel(true);
            handler.setBodyOutInWorld(false);
            handler.setBodyOutEntityUUID(null);
            handler.setWoundedInVessel(false);
            // The mob is removed only after the updated record and flags are written.
            mob.m_146870_();
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11771_, SoundSource.PLAYERS, 1f, 0.75f);
            PhylacteryMessages.send(player,
                    Component.m_237110_("phylactery.message.body_recaptured", servantDisplayName(updated))
                            .m_130948_(TOOLTIP_GOOD));
            return true;
        }
        // Reached when neither the stored UUID nor the tag search gives a living Mob; the body
        // stays marked out.
        PhylacteryMessages.send(player,
                Component.m_237113_("本体距离过远或所在区域未加载，请靠近后重试").m_130948_(TOOLTIP_WARN));
        return false;
    }

    // ================================================================
    //   灵体召唤 / 召回
    // ================================================================

    /**
     * 灵体属性继承比例
     * 基础 50%，深度契约 75%
     */
    public static float projectionRatio(ItemStack stack) {
        // The ratio is 0.75 once deep bond is reached and 0.5 before that; the same value scales
        // attributes and is stored on the projection.
        PhylacteryHandler handler = new PhylacteryHandler(stack);
        return handler.isDeepBondReached() ? 0.75f : 0.5f;
    }

    /**
     * 从命匣生成灵体（仅生成到世界，不改契约状态）。
     * 本体在场 / 已有灵体 / 冷却中 / 本体重伤时拒绝生成。
     */
    public static boolean spawnProjection(ServerPlayer player, ItemStack stack) {
        PhylacteryHandler handler = new PhylacteryHandler(stack);
        // The vessel must be the one copy of its ID among the player's accessible vessels.
        if (!isPrimaryVesselInstance(player, stack, handler.getOrCreateVesselId())) {
            return false;
        }
        if (handler.getPactState() != PactState.BOUND) {
            return false;
        }
        // The projection is rebuilt from the same record as the body, so a bound vessel with no
        // record cannot spawn one.
        BondedServantRecord record = handler.getBondedServant();
        if (record == null) {
            return false;
        }
        ServerLevel level = player.m_284548_();
        long gameTime = level.m_46467_();
        // A body out in the world blocks the projection with a message; an existing projection
        // blocks it silently.
        if (handler.isBodyOutInWorld()) {
            PhylacteryMessages.send(player,
                    Component.m_237115_("phylactery.message.projection_body_out").m_130948_(TOOLTIP_WARN));
            return false;
        }
        if (handler.isProjectionInWorld()) {
            return false;
        }
        // Both the projection cooldown and the body cooldown block spawning, each with its own
        // message.
        if (handler.isProjectionOnCooldown(gameTime)) {
            PhylacteryMessages.send(player,
                    Component.m_237115_("phylactery.message.projection_cooldown").m_130948_(TOOLTIP_WARN));
            return false;
        }
        if (handler.isBodyOnCooldown(gameTime)) {
            PhylacteryMessages.send(player,
                    Component.m_237115_("phylactery.message.vessel_cooldown").m_130948_(TOOLTIP_WARN));
            return false;
        }

        // A body wounded in the vessel blocks the projection until the record reaches max health,
        // the same rule releaseBody uses.
        if (handler.isWoundedInVessel() && record.health() < record.maxHealth()) {
            PhylacteryMessages.send(player,
                    Component.m_237115_("phylactery.message.projection_body_recovering").m_130948_(TOOLTIP_WARN));
            return false;
        }

        // The projection is a new entity of the recorded type; a type key that no longer resolves,
        // or a non-Mob entity, refuses the spawn.
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(record.entityType());
        if (type == null) {
            return false;
        }
        Entity entity = type.m_20615_(level);
        if (!(entity instanceof Mob projection)) {
            return false;
        }
        // restoreMob keeps the new entity's UUID, so the projection never shares a UUID with the
        // stored body.
        restoreMob(projection, record.sourceNBT());
        if (projection instanceof IOwned owned) {
            // 灵体不设寿命限制
            owned.setHasLifespan(false);
            owned.setLifespan(0);
        }

        // 按比例继承属性，并写入灵体标记
        float ratio = projectionRatio(stack);
        // Scales the restored attributes by the ratio and sets health to the scaled maximum.
        applyProjectionAttributes(projection, ratio);
        // Owner, vessel ID, projection and root flags and the ratio are stored on the mob;
        // ensureProjectionAttributes and markSummonedProjection later read the stored ratio back.
        projection.getPersistentData().m_128362_(TAG_VESSEL_OWNER, player.m_20148_());
        projection.getPersistentData().m_128362_(TAG_VESSEL_ID, handler.getOrCreateVesselId());
        projection.getPersistentData().m_128379_(TAG_PROJECTION, true);
        projection.getPersistentData().m_128379_(TAG_ROOT_PROJECTION, true);
        projection.getPersistentData().m_128350_(TAG_PROJECTION_RATIO, ratio);
        // 装备不掉落
        disableProjectionEquipmentDrops(projection);

        // 放到玩家周围随机位置（3–8 格）
        double angle = level.f_46441_.m_188500_() * Math.PI * 2;
        // Random distance 3 to 8 and random angle; the int casts truncate toward zero, so angle
        // pi/4 with distance 5 gives offsets of 3 and 3 rather than 3.54 each.
        double dist = 3 + level.f_46441_.m_188500_() * 5;
        BlockPos anchor = player.m_20183_().m_7918_((int) (Math.cos(angle) * dist),
                0, (int) (Math.sin(angle) * dist));
        // BlockFinder.SummonRadius is searched around that anchor with radius 3, and the mob is
        // centred on the block found, facing the player's m_146908_() value.
        BlockPos pos = BlockFinder.SummonRadius(anchor, projection, level, 3);
        projection.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, player.m_146908_(), 0f);
        // If level.m_45786_(projection) is false the entity is removed and no vessel state
        // changes.
        if (!level.m_45786_(projection)) {
            projection.m_146870_();
            return false;
        }

        // A failed add also removes the entity and leaves the vessel state unchanged.
        if (!level.m_7967_(projection)) {
            projection.m_146870_();
            return false;
        }
        if (projection instanceof IServant servant) {
            servant.setFollowing();
        }

        // Vessel state is written only after the projection is in the world.
        handler.setProjectionInWorld(true);
        handler.setProjectionUUID(projection.m_20148_());
        // The summon counter is kept by the handler and is part of the progress shown in the debug
        // tooltip.
        handler.incrementProjectionSummons();
        // The projection cooldown starts at the summon, 3600 ticks or 180 seconds at 20 ticks per
        // second, so it runs while the projection is still out; recallProjection may shorten it.
        handler.startProjectionCooldown(level.m_46467_(), 3600L);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12404_, SoundSource.PLAYERS, 1f, 1f);
        ServerParticleUtil.addParticlesAroundMiddleSelf(level, ParticleTypes.f_235898_, projection);
        PhylacteryMessages.send(player,
                Component.m_237110_("phylactery.message.projection_spawned", servantDisplayName(record))
                        .m_130948_(TOOLTIP_GOOD));
        return true;
    }

    /**
     * 应用灵体属性继承比例:
     * 最大生命等属性按本体值 × ratio。
     * 使用 MULTIPLY_BASE modifier，满血生成。
     */
    public static void applyProjectionAttributes(Mob mob, float ratio) {
        // modifier 值 ratio-1 使"本体基础 × (1+ratio-1) = 本体基础 × ratio"
        double multiplier = ratio - 1.0;
        // One modifier with a fixed ID is used for both attributes; MULTIPLY_BASE adds base times
        // amount, so with base 20 and ratio 0.75 the result is 20 + 20 × -0.25 = 15.
        AttributeModifier modifier = new AttributeModifier(PROJECTION_SCALE_MODIFIER_ID,
                "Phylactery projection scale", multiplier,
                AttributeModifier.Operation.MULTIPLY_BASE);
        // Skipped when a modifier with this ID is already present, so calling again does not
        // stack; an existing modifier keeps the ratio it was created with.
        if (mob.m_21051_(Attributes.f_22276_) != null
                && mob.m_21051_(Attributes.f_22276_).m_22111_(PROJECTION_SCALE_MODIFIER_ID) == null) {
            mob.m_21051_(Attributes.f_22276_).m_22125_(modifier);
        }
        if (mob.m_21051_(Attributes.f_22284_) != null
                && mob.m_21051_(Attributes.f_22284_).m_22111_(PROJECTION_SCALE_MODIFIER_ID) == null) {
            mob.m_21051_(Attributes.f_22284_).m_22125_(modifier);
        }
        // 满血生成（最大生命已改为缩放后的值）
        mob.m_21153_(mob.m_21233_());
    }

    /** 为重新加载的灵体恢复属性继承修饰符（缺失时按标记补回） */
    public static void ensureProjectionAttributes(Mob mob) {
        // Equipment drop chances are reset on every call, whether or not the modifier is then
        // added.
        disableProjectionEquipmentDrops(mob);
        AttributeInstance maxHealth = mob.m_21051_(Attributes.f_22276_);
        // Only the max health attribute is checked: if it has the modifier, both attributes are
        // assumed already scaled and nothing is added.
        if (maxHealth == null || maxHealth.m_22111_(PROJECTION_SCALE_MODIFIER_ID) != null) {
            return;
        }
        // A stored ratio of zero or below falls back to 0.5, the base ratio.
        float ratio = mob.getPersistentData().m_128457_(TAG_PROJECTION_RATIO);
        applyProjectionAttributes(mob, ratio <= 0 ? 0.5f : ratio);
    }

    /**
     * 将由灵体召唤出的生物标记为非根灵体，并按该灵体的继承比例缩放属性。
     */
    public static void markSummonedProjection(Mob mob, LivingEntity projection) {
        // A summoned mob takes the ratio stored on the projection that summoned it, with 0.5 when
        // that ratio is zero or below.
        float ratio = projection.getPersistentData().m_128457_(TAG_PROJECTION_RATIO);
        if (ratio <= 0) {
            ratio = 0.5f;
        }
        applyProjectionAttributes(mob, ratio);
        // It counts as a projection but not a root, so recallProjection and isRootProjectionLoaded
        // treat it differently from the projection the vessel spawned.
        mob.getPersistentData().m_128379_(TAG_PROJECTION, true);
        mob.getPersistentData().m_128379_(TAG_ROOT_PROJECTION, false);
        mob.getPersistentData().m_128350_(TAG_PROJECTION_RATIO, ratio);
        disableProjectionEquipmentDrops(mob);
    }

    /** 所有装备槽位的掉落几率设为 0 */
    public static void disableProjectionEquipmentDrops(Mob mob) {
        // Every equipment slot gets a drop chance of 0, so nothing the mob wears or holds drops
        // when it dies.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            mob.m_21409_(slot, 0.0f);
        }
    }

    /** 带灵体标记或缩放修饰符的实体视为灵体 */
    public static boolean isProjectionEntity(LivingEntity entity) {
        // Either the tag or the scale modifier on max health counts, so an entity that keeps the
        // modifier but lacks the tag is still treated as a projection.
        if (entity.getPersistentData().m_128471_(TAG_PROJECTION)) {
            return true;
        }
        AttributeInstance maxHealth = entity.m_21051_(Attributes.f_22276_);
        return maxHealth != null && maxHealth.m_22111_(PROJECTION_SCALE_MODIFIER_ID) != null;
    }

    /**
     * 召回世界中的灵体（跨维度查找移除；未加载时远程撤回）。
     */
    public static boolean recallProjection(ServerPlayer player, ItemStack stack) {
        PhylacteryHandler handler = new PhylacteryHandler(stack);
        // A duplicated vessel ID refuses the recall before any state is read.
        if (!isPrimaryVesselInstance(player, stack, handler.getOrCreateVesselId())) {
            return false;
        }
        // Nothing to recall when the vessel does not mark a projection out.
        if (!handler.isProjectionInWorld()) {
            return false;
        }
        ServerLevel level = player.m_284548_();

        UUID projectionUuid = handler.getProjectionUUID();
        // Searches all server levels by the stored UUID; with no UUID the projection is treated as
        // not loaded.
        Entity loaded = projectionUuid == null ? null : findLoadedEntity(player, projectionUuid);
        // Health fraction of a loaded root projection, e.g. 12 of 24 gives 0.5; an unloaded
        // projection or a non-root mob gives 0.
        float healthPercent = loaded instanceof Mob projection
                    && projection.getPersistentData().m_128471_(TAG_ROOT_PROJECTION) && projection.m_21233_() > 0
                ? projection.m_21223_() / projection.m_21233_() : 0f;
        // healthPercent and remoteRecall are computed before removal, because removing the
        // projection kills the entity and clears the stored UUID.
        boolean remoteRecall = !(loaded instanceof Mob projection)
                || !projection.getPersistentData().m_128471_(TAG_ROOT_PROJECTION);
        // removeProjectionFromWorld returns false only when no projection UUID is stored;
        // otherwise it removes the entity or records it for later clearing.
        if (!removeProjectionFromWorld(player, handler)) {
            PhylacteryMessages.send(player,
                    Component.m_237113_("灵体距离过远或所在区域未加载，请靠近后重试").m_130948_(TOOLTIP_WARN));
            return false;
        }

        // The handler adjusts the projection cooldown from the current game time and the health
        // fraction taken before removal.
        handler.reduceProjectionCooldownOnRecall(level.m_46467_(), healthPercent);
        BondedServantRecord record = handler.getBondedServant();
        PhylacteryMessages.send(player,
                Component.m_237110_("phylactery.message.projection_recalled",
                        record != null ? servantDisplayName(record) : "?").m_130948_(TOOLTIP_BODY));
        // Sent only when no loaded root projection was found, after the remote removal above has
        // already been recorded.
        if (remoteRecall) {
            PhylacteryMessages.send(player, Component.m_237113_(
                    "灵体所在区块未加载：已远程撤回，将在其区块再次加载时清除旧实体").m_130948_(TOOLTIP_WARN));
        }
        return true;
    }

    /** 切换：在场则召回，否则放出 */
    public static boolean toggleProjection(ServerPlayer player, ItemStack stack) {
        PhylacteryHandler handler = new PhylacteryHandler(stack);
        // Chooses from the stack's projection flag: recall when it is set, otherwise spawn.
        if (handler.isProjectionInWorld()) {
            return recallProjection(player, stack);
        }
        return spawnProjection(player, stack);
    }

    /** 一键召唤正在进行中的玩家 UUID，防止重复触发 */
    private static final Set<UUID> PENDING_BATCH_SUMMON = new HashSet<>();

    /** 一键召唤进行中的残留状态应在玩家退出时释放 */
    public static void onPlayerLoggedOut(UUID playerUuid) {
        // Clearing the entry makes any batch-summon tasks still queued for this player return
        // without spawning.
        PENDING_BATCH_SUMMON.remove(playerUuid);
    }

    /**
     * 一键全部召唤/召回：以"是否有任意灵体在场"决定方向
     * 召唤进行中重复触发直接拦截
     */
    public static void toggleAllProjections(ServerPlayer player) {
        // Only curio-slot vessels take part; vessels held in a hand are ignored here.
        List<ItemStack> vessels = findEquippedCharmVessels(player);
        if (vessels.isEmpty()) {
            return;
        }
        // Direction is decided once: if any vessel has a projection out, every vessel is recalled,
        // and nothing is summoned in this call.
        boolean anyOut = false;
        for (ItemStack v : vessels) {
            if (new PhylacteryHandler(v).isProjectionInWorld()) {
                anyOut = true;
                break;
            }
        }
        if (anyOut) {
            // 召回为瞬时操作，同时取消进行中的召唤
            PENDING_BATCH_SUMMON.remove(player.m_20148_());
            // Vessels with no projection out make recallProjection return false, so they are
            // unaffected.
            for (ItemStack v : vessels) {
                recallProjection(player, v);
            }
            return;
        }
        // 召唤：加锁防止重复触发；锁随最后一个任务释放
        if (!PENDING_BATCH_SUMMON.add(player.m_20148_())) {
            // A summon batch already running for this player makes this call do nothing.
            return;
        }
        ServerLevel level = player.m_284548_();
        // Each vessel's spawn is scheduled 10 ticks after the previous one.
        int intervalTicks = 10; // 0.5s 一只，防同帧同坐标堆叠
        int total = vessels.size();
        int index = 0;
        for (ItemStack v : vessels) {
            // Only the vessel ID is captured for the task, and the stack is found again when the
            // task runs, so slot changes in between do not spawn from the wrong stack.
            UUID vesselId = new PhylacteryHandler(v).getOrCreateVesselId();
            int order = index;
            // Each task runs order × 10 ticks after the current m_129921_() value of
            // level.m_7654_(): with three vessels at +0, +10 and +20.
            level.m_7654_().m_6937_(new TickTask(level.m_7654_().m_129921_() + order * intervalTicks, () -> {
                try {
                    // A missing entry means the batch was cancelled by a recall or logout.
                    if (!PENDING_BATCH_SUMMON.contains(player.m_20148_())) {
                        return; // 已退出/已取消
                    }
                    // 每次重新定位该命匣，防止期间装备变动导致错位
                    ItemStack current = findEquippedCharmVessel(player, vesselId);
                    // A vessel that is no longer equipped in a curio slot, or whose ID is now
                    // duplicated, is skipped.
                    if (!current.m_41619_() && isPrimaryVesselInstance(player, current, vesselId)) {
                        spawnProjection(player, current);
                    }
                } finally {
                    // The last task releases the lock in finally, so it is released even if that
                    // task returned early or threw; earlier tasks never release it.
                    if (order == total - 1) {
                        PENDING_BATCH_SUMMON.remove(player.m_20148_());
                    }
                }
            }));
            index++;
        }
    }

    /** 灵体已加载则直接移除；否则登记到待清除表，等区块加载后再删 */
    public static boolean removeProjectionFromWorld(ServerPlayer player, PhylacteryHandler handler) {
        UUID projectionUuid = handler.getProjectionUUID();
        // This is the only case that returns false.
        if (projectionUuid == null) {
            return false;
        }
        Entity entity = findLoadedEntity(player, projectionUuid);
        // A loaded projection is removed right away; an unloaded one is recorded in
        // PhylacteryPendingDeathData of the player's current level so it can be cleared when its
        // chunk loads.
        if (entity != null) {
            entity.m_146870_();
        } else {
            PhylacteryPendingDeathData.get(player.m_284548_()).markProjectionRecalled(projectionUuid);
        }
        // The vessel forgets the projection in both cases, so a new one can be spawned without
        // waiting for the old entity to be cleared.
        handler.setProjectionInWorld(false);
        handler.setProjectionUUID(null);
        return true;
    }

    /**
     * 解除契约的最终落实
     * <ul>
     *     <li>本体在场：清除其命匣归属 tag</li>
     *     <li>本体封存：强制释放（不写入命匣归属 tag）</li>
     * </ul>
     */
    public static boolean finalizeRelease(ServerPlayer player, ItemStack stack) {
        PhylacteryHandler handler = new PhylacteryHandler(stack);
        // A duplicated vessel ID refuses the release and leaves the state as it was.
        if (!isPrimaryVesselInstance(player, stack, handler.getOrCreateVesselId())) {
            return false;
        }
        // releaseBody refuses any state but BOUND, so the state is set to BOUND for the call;
        // forced release skips the wounded and cooldown checks and removes the vessel tags.
        if (handler.isStoredInsideVessel()) {
            // 释放失败时恢复确认状态并取消解除
            handler.setPactState(PactState.BOUND);
            if (!releaseBody(player, stack, player.m_20183_(), true)) {
                // On failure the state goes back to CONFIRMING_RELEASE so the caller's
                // confirmation flow stays open.
                handler.setPactState(PactState.CONFIRMING_RELEASE);
                return false;
            }
        } else if (handler.isBodyOutInWorld()) {
            UUID bodyUuid = handler.getBodyOutEntityUUID();
            Entity body = bodyUuid == null ? null : findLoadedEntity(player, bodyUuid);
            if (!(body instanceof Mob aliveBody)) {
                return false;
            }
            // Removing both tags means findUniqueBoundBody and findVesselByBoundEntity no longer
            // link this mob to the vessel.
            aliveBody.getPersistentData().m_128473_(TAG_VESSEL_OWNER);
            aliveBody.getPersistentData().m_128473_(TAG_VESSEL_ID);
        }
        // A vessel with neither flag set goes straight here; all progress is cleared and the pact
        // ends.
        handler.clearAllProgress();
        handler.setPactState(PactState.UNBOUND);
        return true;
    }

    // ================================================================
    //   Tooltip
    // ================================================================

    public static String servantDisplayName(BondedServantRecord record) {
        // A null record gives the placeholder ?.
        if (record == null) {
            return "?";
        }
        // A custom name saved at capture is preferred; an empty string counts as absent.
        if (record.displayName() != null && !record.displayName().isEmpty()) {
            return record.displayName();
        }
        // Otherwise the registered entity type's name is used, and an unregistered key falls back
        // to the key text.
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(record.entityType());
        if (type != null) {
            return type.m_20676_().getString();
        }
        return record.entityType().toString();
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // Returns true only when the pact state read from the stack tag is BOUND.
        PactState state = PactState.load(stack.m_41783_());
        return state == PactState.BOUND;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> list, TooltipFlag flag) {
        // The state is read from the raw tag through PactState.load, while the other lines use the
        // handler over the same stack.
        PactState state = PactState.load(stack.m_41783_());
        // Without a level the game time is 0 and both cooldown lines below are skipped.
        long gameTime = level != null ? level.m_46467_() : 0L;
        PhylacteryHandler handler = new PhylacteryHandler(stack);
        BondedServantRecord record = handler.getBondedServant();

        list.add(Component.m_237119_());
        list.add(Component.m_237113_("或可寻找一名忠心的仆从寄命其中").m_130948_(TOOLTIP_BODY));
        list.add(Component.m_237119_());

        list.add(Component.m_237113_("被动效果").m_130948_(TOOLTIP_SECTION));
        list.add(Component.m_237113_("主人濒死时会召唤仆从灵体护主，抵挡一次伤害").m_130948_(TOOLTIP_BODY));
        list.add(Component.m_237113_("当仆从濒死时会被命匣召回，避免死亡").m_130948_(TOOLTIP_BODY));
        list.add(Component.m_237113_("寄命其中的仆从缓慢恢复生命").m_130948_(TOOLTIP_BODY));
        list.add(Component.m_237119_());

        list.add(Component.m_237113_("主动技能").m_130948_(TOOLTIP_SECTION));
        // After deep bond the ratio line is built from segments, the old 50% in the body style and
        // 75% in the warning colour; before that one plain line states 50%.
        if (handler.isDeepBondReached()) {
            list.add(Component.m_237113_("召唤灵体形态仆从，继承本体").m_130948_(TOOLTIP_BODY)
                    .m_7220_(Component.m_237113_("50%").m_130938_(s -> s.m_178522_(true).m_131148_(TOOLTIP_BODY.m_131135_())))
                    .m_7220_(Component.m_237113_("75%").m_130948_(TOOLTIP_WARN))
                    .m_7220_(Component.m_237113_("的属性").m_130948_(TOOLTIP_BODY)));
        } else {
            list.add(Component.m_237113_("召唤灵体形态仆从，继承本体50%的属性").m_130948_(TOOLTIP_BODY));
        }
        // The key name comes from ClientDistUtil, so the line shows the current key binding.
        list.add(Component.m_237113_("绑定按键：").m_130948_(TOOLTIP_BODY)
                .m_7220_(ClientDistUtil.getPhylacteryProjectionKeyName().m_6881_().m_130948_(TOOLTIP_GOLD)));
        list.add(Component.m_237119_());

        list.add(Component.m_237113_("契约状态").m_130948_(TOOLTIP_SECTION));
        // One status line per pact state; any state not listed adds nothing.
        switch (state) {
            case UNBOUND -> list.add(Component.m_237113_("未契约").m_130948_(TOOLTIP_BODY));
            case CONFIRMING_BIND -> list.add(Component.m_237113_("确认契约中：再次右键同一仆从完成").m_130948_(TOOLTIP_KEYWORD));
            case BOUND -> {
                Component bound = Component.m_237113_("已契约").m_130948_(TOOLTIP_GOOD);
                if (record != null) {
                    bound = bound.m_6881_().m_7220_(Component.m_237113_(" · " + servantDisplayName(record)).m_130948_(TOOLTIP_BODY));
                }
                list.add(bound);
            }
            case CONFIRMING_RELEASE -> list.add(Component.m_237113_("确认解除契约中：再次 Shift+右键确认").m_130948_(TOOLTIP_WARN));
            default -> {
            }
        }
        // The body and projection sections appear only for a bound vessel with a record.
        if (state == PactState.BOUND && record != null) {
            list.add(Component.m_237119_());
            list.add(Component.m_237113_("本体").m_130948_(TOOLTIP_SECTION));
            if (handler.isBodyOutInWorld()) {
                list.add(Component.m_237113_("在外界护卫").m_130948_(TOOLTIP_KEYWORD));
            } else if (handler.isStoredInsideVessel()) {
                // The 0.01 margin treats a body within 0.01 of max health as recovered, so the
                // wounded line does not show at a rounded 99% or 100%.
                if (handler.isWoundedInVessel() && record.health() < record.maxHealth() - 0.01f) {
                    int pct = (int) (record.health() / record.maxHealth() * 100f);
                    list.add(Component.m_237113_("重伤恢复中（").m_130948_(TOOLTIP_WARN)
                            .m_7220_(Component.m_237113_(pct + "%").m_130948_(TOOLTIP_GOLD))
                            .m_7220_(Component.m_237113_("）").m_130948_(TOOLTIP_WARN)));
                } else {
                    list.add(Component.m_237113_("收纳于命匣内").m_130948_(TOOLTIP_BODY));
                }
            }
            // The body cooldown line is shown only while cooldownSeconds gives at least one
            // second.
            if (level != null && handler.isBodyOnCooldown(gameTime)) {
                long sec = cooldownSeconds(handler.getBodyCooldownUntil(), gameTime);
                if (sec > 0) {
                    list.add(Component.m_237113_("休眠恢复中：约 ").m_130948_(TOOLTIP_WARN)
                            .m_7220_(Component.m_237113_(sec + " 秒").m_130948_(TOOLTIP_GOLD)));
                }
            }
            list.add(Component.m_237119_());
            list.add(Component.m_237113_("灵体").m_130948_(TOOLTIP_SECTION));
            if (handler.isProjectionInWorld()) {
                list.add(Component.m_237113_("在场护卫").m_130948_(TOOLTIP_KEYWORD));
            } else {
                list.add(Component.m_237113_("未放出").m_130948_(TOOLTIP_BODY));
            }
            if (level != null) {
                // The projection line shows the later of the two projection cooldown timestamps,
                // so whichever runs longer decides the time shown.
                long projSec = cooldownSeconds(
                        Math.max(handler.getProjectionCooldownUntil(), handler.getProjectionGuardCooldownUntil()),
                        gameTime);
                if (projSec > 0) {
                    list.add(Component.m_237113_("恢复中：约 ").m_130948_(TOOLTIP_WARN)
                            .m_7220_(Component.m_237113_(projSec + " 秒").m_130948_(TOOLTIP_GOLD)));
                }
            }
            list.add(Component.m_237119_());
            if (handler.isDeepBondReached()) {
                list.add(Component.m_237113_("患难与共，二灵合一").m_130938_(s -> s.m_131136_(true).m_131148_(TOOLTIP_GOLD.m_131135_())));
            } else {
                list.add(Component.m_237113_("惟誓言拘系，灵仍疏离").m_130938_(s -> s.m_131136_(true).m_131148_(TOOLTIP_SECTION.m_131135_())));
            }
        }
        // Debug progress is shown only on the client with Shift held.
        if (FMLEnvironment.dist.isClient() && ClientDistUtil.hasShiftDown()) {
            list.add(Component.m_237119_());
            appendContactDebug(list, stack, handler, record);
        }
    }

    /** 觉醒进度调试信息 */
    private static void appendContactDebug(List<Component> list, ItemStack stack,
                                            PhylacteryHandler handler, BondedServantRecord record) {
        // Progress is read through ContactTracker from the raw stack tag, apart from the handler.
        CompoundTag tag = stack.m_41783_();
        // Without stored progress every counter shows zero and deep bond shows as not reached.
        boolean has = ContactTracker.hasProgress(tag);
        int summons = has ? ContactTracker.getProjectionSummons(tag) : 0;
        long duration = has ? ContactTracker.getBondDurationTicks(tag) : 0L;
        float damage = has ? ContactTracker.getTotalDamageTaken(tag) : 0f;
        int deaths = has ? ContactTracker.getProjectionDeaths(tag) : 0;
        boolean deep = has && ContactTracker.isDeepBondReached(tag);

        list.add(Component.m_237113_("觉醒进度（后台）").m_130948_(TOOLTIP_DEBUG));
        if (record != null) {
            float servantMax = record.maxHealth();
            // The damage threshold shown is 2.5 times the servant's max health, e.g. 40 gives 100.
            float damageThreshold = servantMax * 2.5f;
            list.add(Component.m_237113_(String.format("累计承受伤害：%.0f / %.0f（阈值）", damage, damageThreshold))
                    .m_130948_(TOOLTIP_DEBUG));
        } else {
            list.add(Component.m_237113_("契约仆从最大生命：—（无契约记录）").m_130948_(TOOLTIP_DEBUG));
            list.add(Component.m_237113_(String.format("累计承受伤害：%.0f（无阈值）", damage))
                    .m_130948_(TOOLTIP_DEBUG));
        }
        // Targets of 10 summons, 6000 seconds and 2 deaths are literals in this method.
        list.add(Component.m_237113_(String.format("灵体累计召唤：%d / %d", summons, 10))
                .m_130948_(TOOLTIP_DEBUG));
        // Ticks are shown as seconds and as days with 24000 ticks per day: 48000 ticks gives 2400
        // seconds and 2.00 days.
        list.add(Component.m_237113_(String.format("契约持续时间：%d 秒（约 %.2f 天）/ %d 秒",
                        duration / 20L, duration / 24_000.0, 6000L))
                .m_130948_(TOOLTIP_DEBUG));
        list.add(Component.m_237113_(String.format("灵体累计假死：%d / %d", deaths, 2))
                .m_130948_(TOOLTIP_DEBUG));
        list.add(Component.m_237113_(deep ? "觉醒：已达成" : "觉醒：未达成").m_130948_(TOOLTIP_DEBUG));
    }

    /** 冷却剩余秒数（向上取整；非冷却态返回 0） */
    private static long cooldownSeconds(long until, long gameTime) {
        // A timestamp of zero or below means no cooldown was recorded.
        if (until <= 0) {
            return 0L;
        }
        long remain = until - gameTime;
        // Ceiling division by 20: 21 ticks left gives 2 seconds, 20 ticks gives 1, and a timestamp
        // already passed gives 0.
        return remain > 0 ? (remain + 19) / 20 : 0L;
    }

    @Override
    public Optional<TooltipComponent> m_142422_(ItemStack stack) {
        // No extra tooltip component is supplied; the tooltip is only the text lines above.
        return Optional.empty();
    }

    // ================================================================
    //   工具
    // ================================================================

    /** 饰品槽优先，其次主手 / 副手；多命匣时取第一个 */
    public static ItemStack findEquippedVessel(Player player) {
        // Returns the first vessel in slot order, curio slots first, or the empty stack when none
        // is equipped.
        List<ItemStack> vessels = findEquippedVessels(player);
        return vessels.isEmpty() ? ItemStack.f_41583_ : vessels.get(0);
    }

    /** 所有已装备的命匣（Curios + 主/副手），按槽顺序 */
    public static List<ItemStack> findEquippedVessels(Player player) {
        List<ItemStack> vessels = new ArrayList<>();
        // Curio slots are scanned in index order when the player has a curios inventory; otherwise
        // only the hands are checked.
        Optional<ICuriosItemHandler> curios = CuriosApi.getCuriosInventory(player).resolve();
        if (curios.isPresent()) {
            ICuriosItemHandler inv = curios.get();
            for (int i = 0; i < inv.getEquippedCurios().getSlots(); i++) {
                ItemStack s = inv.getEquippedCurios().getStackInSlot(i);
                if (s.m_41720_() instanceof PhylacteryItem) {
                    vessels.add(s);
                }
            }
        }
        // The two hand slots are added after all curio slots, which sets the order
        // findEquippedVessel relies on.
        if (player.m_21205_().m_41720_() instanceof PhylacteryItem) {
            vessels.add(player.m_21205_());
        }
        if (player.m_21206_().m_41720_() instanceof PhylacteryItem) {
            vessels.add(player.m_21206_());
        }
        return vessels;
    }

    /** Curios 槽中已装备的命匣，按槽顺序 */
    public static List<ItemStack> findEquippedCharmVessels(Player player) {
        // Same curio scan as findEquippedVessels without the hands; batch toggling uses only this
        // list.
        List<ItemStack> vessels = new ArrayList<>();
        Optional<ICuriosItemHandler> curios = CuriosApi.getCuriosInventory(player).resolve();
        if (curios.isPresent()) {
            ICuriosItemHandler inv = curios.get();
            for (int i = 0; i < inv.getEquippedCurios().getSlots(); i++) {
                ItemStack s = inv.getEquippedCurios().getStackInSlot(i);
                if (s.m_41720_() instanceof PhylacteryItem) {
                    vessels.add(s);
                }
            }
        }
        return vessels;
    }

    /**
     * 按实体记录的命匣 ID 查找匹配的已装备命匣；
     * ID 不匹配时按灵体 / 本体 UUID 匹配
     */
    public static ItemStack findVesselByBoundEntity(Player player, LivingEntity entity) {
        // Uses the vessel ID from the entity's persistent data when present, otherwise null.
        UUID vesselId = entity.getPersistentData().m_128403_(TAG_VESSEL_ID)
                ? entity.getPersistentData().m_128342_(TAG_VESSEL_ID) : null;
        UUID targetUuid = entity.m_20148_();
        for (ItemStack v : findEquippedVessels(player)) {
            PhylacteryHandler h = new PhylacteryHandler(v);
            // An ID match decides the result at once: the stack if it is the one copy of that ID,
            // otherwise empty, without checking later vessels.
            if (vesselId != null && vesselId.equals(h.getVesselId())) {
                return isPrimaryVesselInstance(player, v, vesselId) ? v : ItemStack.f_41583_;
            }
            // Without an ID match, a stack whose projection or body UUID equals the entity's UUID
            // is returned, and this path does not check for duplicates.
            if (targetUuid.equals(h.getProjectionUUID()) || targetUuid.equals(h.getBodyOutEntityUUID())) {
                return v;
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * Returns the curio-slot vessel whose stored ID equals vesselId, or the empty stack; held
     * vessels are not searched.
     */
    private static ItemStack findEquippedCharmVessel(Player player, UUID vesselId) {
        for (ItemStack stack : findEquippedCharmVessels(player)) {
            if (vesselId.equals(new PhylacteryHandler(stack).getVesselId())) {
                return stack;
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * Returns the first entity with this UUID found across all server levels, or null when it is
     * not loaded anywhere.
     */
    private static Entity findLoadedEntity(ServerPlayer player, UUID entityId) {
        for (ServerLevel level : player.m_20194_().m_129785_()) {
            Entity found = level.m_8791_(entityId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * 查找带有该玩家与该命匣归属标记的唯一存活本体；存在多个时返回 null
     */
    private static Entity findUniqueBoundBody(ServerPlayer player, UUID vesselId) {
        // Holds the first matching mob; a second match makes the search return null.
        Entity match = null;
        for (ServerLevel level : player.m_20194_().m_129785_()) {
            // Scans every entity in every server level, so the cost grows with the number of
            // loaded entities.
            for (Entity entity : level.m_8583_()) {
                if (!(entity instanceof Mob mob) || !mob.m_6084_()) {
                    continue;
                }
                CompoundTag data = mob.getPersistentData();
                // Projections are skipped, and the owner UUID and vessel ID must both be present
                // and both match.
                if (data.m_128471_(TAG_PROJECTION)
                        || !data.m_128403_(TAG_VESSEL_OWNER)
                        || !player.m_20148_().equals(data.m_128342_(TAG_VESSEL_OWNER))
                        || !data.m_128403_(TAG_VESSEL_ID)
                        || !vesselId.equals(data.m_128342_(TAG_VESSEL_ID))) {
                    continue;
                }
                // Two tagged bodies are ambiguous, so none is chosen.
                if (match != null) {
                    return null;
                }
                match = mob;
            }
        }
        return match;
    }

    /** 根灵体是否已加载且存活 */
    public static boolean isRootProjectionLoaded(ServerPlayer player, PhylacteryHandler handler) {
        // Reports true only when the stored projection UUID resolves to a loaded Mob with the root
        // flag that is alive.
        UUID id = handler.getProjectionUUID();
        Entity entity = id == null ? null : findLoadedEntity(player, id);
        return entity instanceof Mob
                && entity.getPersistentData().m_128471_(TAG_ROOT_PROJECTION) && entity.m_6084_();
    }

    /** 快照仆从 NBT，去除 UUID、位置、运动等运行时字段 */
    public static CompoundTag snapshotMob(Mob mob) {
        CompoundTag snapshot = new CompoundTag();
        // Writes the mob's full save data into a new tag before runtime keys are removed.
        mob.m_20240_(snapshot);
        // These keys tie the NBT to one entity and place, so they are stripped to let releaseBody
        // rebuild the mob elsewhere with its own UUID.
        for (String key : List.of("UUID", "Pos", "Motion", "Rotation", "Dimension", "FallDistance",
                "Fire", "Air", "OnGround", "PortalCooldown")) {
            snapshot.m_128473_(key);
        }
        // Health is written explicitly with the mob's current value.
        snapshot.m_128350_("Health", mob.m_21223_());
        return snapshot;
    }

    /** 从快照恢复 NBT，保留新实体自身的运行时 UUID */
    public static void restoreMob(Mob mob, CompoundTag snapshot) {
        // The new entity's UUID is saved before loading, because the snapshot could overwrite it.
        UUID runtimeId = mob.m_20148_();
        mob.m_20258_(snapshot.m_6426_());
        // The saved UUID is set back, so two entities built from one snapshot never share a UUID.
        mob.m_20084_(runtimeId);
    }

    /** 同一命匣 ID 在 Curios、主/副手和背包中只出现一份时，该实例才有效 */
    public static boolean isPrimaryVesselInstance(Player player, ItemStack candidate, UUID vesselId) {
        // Counts every accessible vessel carrying this ID and remembers the last one found.
        ItemStack matched = ItemStack.f_41583_;
        int count = 0;
        for (ItemStack stack : findAccessibleVessels(player)) {
            UUID id = new PhylacteryHandler(stack).getVesselId();
            if (vesselId.equals(id)) {
                matched = stack;
                count++;
            }
        }
        // Valid only when exactly one stack has the ID and it is the same object as the candidate:
        // two copies give count 2 and both are refused, and a candidate not found among them is
        // refused too.
        return count == 1 && matched == candidate;
    }

    /**
     * Equipped vessels come first, then each inventory stack from player.m_150109_().f_35974_ that
     * is a vessel.
     */
    private static List<ItemStack> findAccessibleVessels(Player player) {
        List<ItemStack> result = new ArrayList<>(findEquippedVessels(player));
        for (ItemStack stack : player.m_150109_().f_35974_) {
            // Stacks already in the list are skipped by reference, so one stack is not counted
            // twice by isPrimaryVesselInstance.
            if (stack.m_41720_() instanceof PhylacteryItem
                    && result.stream().noneMatch(existing -> existing == stack)) {
                result.add(stack);
            }
        }
        return result;
    }

    /** 依据暂存的灵体 / 本体死亡事件补结算命匣状态与冷却 */
    public static void settlePendingDeath(ServerPlayer player, PhylacteryHandler handler, UUID vesselId) {
        // Pending data is read from the player's current level.
        PhylacteryPendingDeathData data = PhylacteryPendingDeathData.get(player.m_284548_());
        // A recorded projection death clears the projection and starts a 4800-tick cooldown, 240
        // seconds, from the time of the death instead of from now, and counts a death.
        Long projectionDeath = data.consumeProjectionDeath(player.m_20148_(), vesselId);
        if (projectionDeath != null) {
            handler.setProjectionInWorld(false);
            handler.setProjectionUUID(null);
            handler.startProjectionCooldownAt(projectionDeath, 4800L);
            handler.incrementProjectionDeaths();
        }
        // Body death events are taken out of storage here; an entry that cannot be applied is put
        // back at the end.
        PhylacteryPendingDeathData.Entry pending = data.consume(player.m_20148_(), vesselId);
        if (pending == null) {
            return;
        }
        // A terminating death ends the pact and clears all progress.
        if (pending.terminate()) {
            handler.clearAllProgress();
            handler.setPactState(PactState.UNBOUND);
            PhylacteryMessages.send(player, Component.m_237113_("契约本体已死亡，契约终结").m_130948_(TOOLTIP_WARN));
            return;
        }
        BondedServantRecord old = handler.getBondedServant();
        // A non-terminating death moves the body back into the vessel as wounded with the pending
        // snapshot and health, and starts the body cooldown from when it happened; without an old
        // record or an entity type the entry is stored again for a later call.
        if (old != null && pending.entityType() != null) {
            CompoundTag snapshot = pending.snapshot().m_6426_();
            snapshot.m_128350_("Health", pending.health());
            handler.setBondedServant(new BondedServantRecord(pending.entityType(), old.entityUUID(), snapshot,
                    old.boundAtGameTime(), pending.health(), pending.maxHealth(), old.displayName()));
            handler.setStoredInsideVessel(true);
            handler.setBodyOutInWorld(false);
            handler.setBodyOutEntityUUID(null);
            handler.setWoundedInVessel(true);
            handler.startBodyCooldownAt(pending.occurredAt());
            PhylacteryMessages.send(player, Component.m_237113_("契约本体已由命匣保护并进入恢复").m_130948_(TOOLTIP_WARN));
            return;
        }
        // 无法结算时放回待结算数据
        data.put(player.m_20148_(), vesselId, pending);
    }

    /** target 是主人自己的 IServant 仆从？（契约判定不认敌对、非仆从生物） */
    public static boolean isOwnedServantOf(Player player, LivingEntity target) {
        // Only an IServant whose owner UUID equals the player's counts; any other entity gives
        // false.
        if (target instanceof IServant servant) {
            UUID ownerId = servant.getOwnerId();
            // A servant with no owner UUID is never counted as the player's.
            return ownerId != null && ownerId.equals(player.m_20148_());
        }
        return false;
    }
}
