/*
 * Implements a staff that holds one structure blueprint in a one-slot item handler. A charged use
 * runs one of five actions, chosen by a byte cached in the staff's NBT: preview, place, retract,
 * create or copy. On the server, the use handlers check the blueprint and pick a target block from
 * the crosshair ray or the clicked face. They store that target in the staff NBT and start the
 * charge, while on the client the same handlers only update the selection and target-box
 * renderers. When the charge finishes, executeChargedAction reads the stored target back and runs
 * placement, retraction, snapshot capture or preview building, then clears the target. Create and
 * copy take two steps: the first use records corner one, and a later charged use supplies corner
 * two.
 */
package com.renvivel.goeticlegacy.common.item;

import com.Polarice3.Goety.client.particles.MagicSmokeParticleOption;
import com.Polarice3.Goety.client.particles.ShockwaveParticleOption;
import com.Polarice3.Goety.init.ModSounds;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.client.prefab.BlockTargetRenderer;
import com.renvivel.goeticlegacy.client.prefab.CreateSelectionRenderer;
import com.renvivel.goeticlegacy.client.render.VoidShapingStaffRenderer;
import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.common.prefabtool.StaffState;
import com.renvivel.goeticlegacy.common.structure.DeployState;
import com.renvivel.goeticlegacy.common.structure.PrefabStructureDeployer;
import com.renvivel.goeticlegacy.common.structure.PrefabTemplateManager;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketOpenBlueprintNaming;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabPreviewData;
import com.renvivel.goeticlegacy.network.prefab.PacketShowPrefabMessage;
import com.renvivel.goeticlegacy.network.prefab.PacketSyncBlueprintStates;
import com.renvivel.goeticlegacy.utils.StructureRotationHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.network.PacketDistributor;

/**
 * 虚无成型杖 / Void Shaping Staff。
 * <p>
 * 杖内有一格藏品槽，只接受结构蓝图。按当前动作蓄力后执行：
 * <ul>
 *   <li>预览：把结构预览发送给客户端；</li>
 *   <li>显现：在准星落点逐段放置结构；</li>
 *   <li>收回：收回已显现的结构；</li>
 *   <li>创建/复制：两点选区截取结构并弹出命名界面（复制仅限创造模式）。</li>
 * </ul>
 */
public class VoidShapingStaff extends Item {
    
    // ─── 消息冷却 ───
    private static final String TAG_BLUEPRINT_ACTION = "GoeticBlueprintAction";
    /**
     * Minimum game-time gap between repeated warnings to one player; at 20 ticks per second this
     * is three seconds.
     */
    private static final int MSG_COOLDOWN_TICKS = 60;
    /**
     * Maps player UUID to the game time of the last warning sent to that player. The map is
     * static, so one cooldown per player covers every staff stack.
     */
    private static final Map<UUID, Long> LAST_MSG_TICK = new ConcurrentHashMap<>();
    
    // ─── 蓄力参数 ───
    private static final int CHARGE_TIME_PLACE_RETRACT = 40;    // 显现/收回共享 2 秒
    /**
     * Charge lengths in ticks, returned by the use-duration override; place and retract fall
     * through to the 40-tick value.
     */
    private static final int CHARGE_TIME_CREATE = 20;
    private static final int CHARGE_TIME_COPY = 5;
    private static final int CHARGE_TIME_PREVIEW = 5;
    
    // ─── 充能目标追踪（NBT key） ───
    private static final String TAG_CHARGE_TARGET_X = "ChargeTargetX";
    /**
     * The charge target is stored as three separate int tags, and getChargeTarget treats the X key
     * alone as the marker that a target exists.
     */
    private static final String TAG_CHARGE_TARGET_Y = "ChargeTargetY";
    private static final String TAG_CHARGE_TARGET_Z = "ChargeTargetZ";
    
    /** 共享的 ISTER 渲染器实例（只创建一次） */
    private static Object isterRenderer;
    
    public VoidShapingStaff() { super(new Item.Properties().m_41487_(1)); }
    
    // ════════════════════════════════════════════════
    //  客户端 ISTER 渲染
    // ════════════════════════════════════════════════
    
    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // The custom renderer is built on the first request and then reused from the static field,
        // so every staff stack draws through one instance.
        super.initializeClient(consumer);
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The field is typed Object and is only cast to the renderer type on return.
                if (isterRenderer == null) {
                    isterRenderer = new VoidShapingStaffRenderer(
                            ClientDistUtil.getBlockEntityRenderDispatcher(),
                            ClientDistUtil.getEntityModelSet());
                }
                return (BlockEntityWithoutLevelRenderer) isterRenderer;
            }
        });
    }
    
    // ════════════════════════════════════════════════
    //  藏品槽 Capability
    // ════════════════════════════════════════════════
    
    @Nullable
    @Override
    public ICapabilityProvider initCapabilities(ItemStack stack, @Nullable CompoundTag nbt) {
        // Each stack gets its own provider, which wraps the stack so that slot changes can write
        // back into that staff's NBT.
        return new BlueprintSlotCapability(stack);
    }
    
    /** 藏品槽 Capability：一格、仅接受结构蓝图 */
    private static class BlueprintSlotCapability implements ICapabilitySerializable<Tag> {
        /**
         * The LazyOptional always supplies this same handler, so capability lookups and NBT
         * serialisation see one slot.
         */
        private final LazyOptional<IItemHandler> holder;
        private final BlueprintSlotHandler handler;
        BlueprintSlotCapability(ItemStack stack) {
            this.handler = new BlueprintSlotHandler(stack);
            this.holder = LazyOptional.of(() -> handler);
        }
        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
            // Only the item-handler capability is exposed; a request for any other capability gets
            // an empty optional.
            return ForgeCapabilities.ITEM_HANDLER.orEmpty(cap, holder);
        }
        @Override
        public Tag serializeNBT() { return handler.serializeNBT(); }
        /**
         * The incoming tag is cast to CompoundTag, so it must have the shape serializeNBT
         * produced; any other tag type throws ClassCastException.
         */
        @Override
        public void deserializeNBT(Tag nbt) { handler.deserializeNBT((CompoundTag) nbt); }
    }
    
    /**
     * One-slot handler that keeps a reference to its owning staff stack, so a content change can
     * reset and mark that stack.
     */
    public static class BlueprintSlotHandler extends ItemStackHandler {
        private final ItemStack staff;
        public BlueprintSlotHandler(ItemStack staff) { super(1); this.staff = staff; }
        
        @Override
        public boolean isItemValid(int slot, @Nonnull ItemStack stack) {
            // Only PrefabBlueprintItem stacks are accepted, and with a slot limit of 1 the slot
            // holds at most one blueprint.
            return stack.m_41720_() instanceof PrefabBlueprintItem;
        }
        @Override
        public int getSlotLimit(int slot) { return 1; }
        @Override
        protected void onContentsChanged(int slot) {
            // 藏品变动 → 重置杖的动作状态，并翻转脏标以触发同步
            StaffState.resetBlueprintAction(staff);
            CompoundTag nbt = staff.m_41784_();
            // The flag is toggled rather than set, so the NBT differs after every change even if
            // the flag was already true; an absent flag reads as false and becomes true.
            nbt.m_128379_("goeticlegacy-dirty", !nbt.m_128471_("goeticlegacy-dirty"));
        }
        
        /** 取杖上的藏品槽句柄（无则 null） */
        public static BlueprintSlotHandler get(ItemStack stack) {
            // Returns the handler only when the stack's item-handler capability is this class; a
            // stack without the capability, or with another handler type, yields null.
            IItemHandler h = stack.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
            return (h instanceof BlueprintSlotHandler b) ? b : null;
        }
        
        /** 读杖上当前藏品（无则空） */
        public static ItemStack getBlueprint(ItemStack staff) {
            BlueprintSlotHandler h = get(staff);
            // Returns the empty-stack constant instead of null, so callers can test the item with
            // instanceof without a null check.
            return h != null ? h.getStackInSlot(0) : ItemStack.f_41583_;
        }
    }
    
    // ════════════════════════════════════════════════
    //  蓄力机制
    // ════════════════════════════════════════════════
    
    @Override public UseAnim m_6164_(ItemStack s) { return UseAnim.BOW; }
    
    /**
     * Returns the charge length for the cached action, and any action other than 0, 3 or 4 gets 40
     * ticks. The action is read on every call, so the per-tick callback derives its elapsed time
     * from the same value.
     */
    @Override
    public int m_8105_(ItemStack stack) {
        byte action = getCachedAction(stack);
        // 复制：短蓄力
        if (action == 4) return CHARGE_TIME_COPY;
        // 创建：中蓄力
        if (action == 3) return CHARGE_TIME_CREATE;
        // 预览：短蓄力
        if (action == 0) return CHARGE_TIME_PREVIEW;
        return CHARGE_TIME_PLACE_RETRACT;
    }
    
    /**
     * Server side: refuses with a cooldown message when no charge should start. That happens when
     * a deploy job for this player is running, when placing an already deployed blueprint, or when
     * the create or copy rules fail. Otherwise it stores a target and starts using the item, which
     * begins the charge. Client side: it only feeds the renderers.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, InteractionHand h) {
        ItemStack staff = player.m_21120_(h);
        ItemStack blueprint = VoidShapingStaff.BlueprintSlotHandler.getBlueprint(staff);
        // Without a blueprint the use passes and nothing charges, on either side.
        if (!(blueprint.m_41720_() instanceof PrefabBlueprintItem)) return InteractionResultHolder.m_19098_(staff);
        if (!world.f_46443_) {
            byte action = getCachedAction(staff);
            // 已有进行中的任务：消耗本次使用，只发冷却提示
            if (PrefabStructureDeployer.hasActiveJob(player)) {
                msgCooldown(player, "message.goeticlegacy.prefab.job_in_progress", world.m_46467_());
                // Returns early without starting the charge, so the running job is left
                // undisturbed.
                return InteractionResultHolder.m_19100_(staff);
            }
            // Placing is refused while the blueprint item reports DEPLOYED; placeEcho checks the
            // registry state again when the charge completes.
            if (action == 1 && PrefabBlueprintItem.getState(blueprint) == PrefabBlueprintItem.BlueprintState.DEPLOYED) {
                msgCooldown(player, "message.goeticlegacy.prefab.already_deployed", world.m_46467_());
                return InteractionResultHolder.m_19100_(staff);
            }
            // 创建/复制：先记录第一个坐标，之后才进入蓄力
            if (action == 3 || action == 4) {
                // Copy is limited to creative players. This check runs before the blueprint-state
                // check, so a non-creative player sees the creative-only message first.
                if (action == 4 && !player.m_7500_()) {
                    msgCooldown(player, "message.goeticlegacy.prefab.creative_only", world.m_46467_());
                    return InteractionResultHolder.m_19100_(staff);
                }
                // Create and copy write a new snapshot into the blueprint, so they require it to
                // still be EMPTY.
                if (PrefabBlueprintItem.getState(blueprint) != PrefabBlueprintItem.BlueprintState.EMPTY) {
                    msgCooldown(player, "message.goeticlegacy.prefab.create_needs_empty", world.m_46467_());
                    return InteractionResultHolder.m_19100_(staff);
                }
                // 准星命中的方块作为坐标
                HitResult hit = player.m_19907_(20.0, 1.0F, false);
                BlockPos target;
                if (hit.m_6662_() == HitResult.Type.BLOCK) {
                    target = ((BlockHitResult) hit).m_82425_();
                } else {
                    // 未命中方块时回退到视线方向 10 格处
                    Vec3 look = player.m_20154_().m_82490_(10.0).m_82549_(player.m_20299_(1.0F));
                    target = BlockPos.m_274446_(look);
                }
                // A use with no stored first corner only records that corner and returns without
                // charging; the charge starts on a later use.
                if (!StaffState.hasCreatePos1(staff)) {
                    StaffState.setCreatePos1(staff, target);
                    if (player instanceof ServerPlayer sp) {
                        PacketShowPrefabMessage.sendToPlayer(sp, Component.m_237110_("message.goeticlegacy.prefab.create_pos1", target.m_123344_()), 0, 120);
                    }
                    return InteractionResultHolder.m_19096_(staff);
                }
                // An existing target is kept, so the second corner stays where the first charging
                // use put it. Because release does not clear it for create and copy, it holds
                // until executeChargedAction clears it.
                if (getChargeTarget(staff) == null) storeChargeTarget(staff, target);
                // Starts the charge; the finish-using override then runs executeChargedAction once
                // the full duration has elapsed.
                player.m_6672_(h);
                return InteractionResultHolder.m_19096_(staff);
            }
            // 预览/显现/收回：以准星落点作为目标
            HitResult useHit = player.m_19907_(20.0, 1.0F, false);
            BlockPos target;
            if (useHit.m_6662_() == HitResult.Type.BLOCK) {
                // 命中方块 → 取命中面相邻的方块
                target = ((BlockHitResult) useHit).m_82425_().m_121945_(((BlockHitResult) useHit).m_82434_());
            } else {
                // 未命中方块 → 沿视线方向 10 格处
                Vec3 look = player.m_20154_().m_82490_(10.0).m_82549_(player.m_20299_(1.0F));
                target = BlockPos.m_274446_(look);
            }
            // Unlike create, the target is overwritten on every use, so each new charge aims at
            // the current crosshair.
            storeChargeTarget(staff, target);
            player.m_6672_(h);
        } else {
            // 客户端：按下使用键即锁定创建选区第二坐标
            byte clientAction = getCachedAction(staff);
            // The client mirrors the server's choice of corner so the selection renderer can show
            // it; the second corner is locked only once, while the renderer still reports it
            // unlocked.
            if ((clientAction == 3 || clientAction == 4)
                    && StaffState.hasCreatePos1(staff) && !CreateSelectionRenderer.isLocked()) {
                HitResult ch = player.m_19907_(20.0, 1.0F, false);
                // Uses the same 20-block ray and 10-block fallback as the server, and takes the
                // hit block itself, as the server does for create targets.
                BlockPos lockPos = ch.m_6662_() == HitResult.Type.BLOCK
                        ? ((BlockHitResult) ch).m_82425_()
                        : BlockPos.m_274446_(player.m_20154_().m_82490_(10.0).m_82549_(player.m_20299_(1.0F)));
                CreateSelectionRenderer.lockPos2(lockPos);
            }
            // 预览/显现：客户端也计算准星坐标并更新落点框位置
            if (clientAction == 0 || clientAction == 1) {
                HitResult ch = player.m_19907_(20.0, 1.0F, false);
                BlockPos clickPos;
                if (ch.m_6662_() == HitResult.Type.BLOCK) {
                    // Uses the face neighbour, the same block the server stores for preview and
                    // place, so the golden box marks the stored target before any preset offset.
                    clickPos = ((BlockHitResult) ch).m_82425_().m_121945_(((BlockHitResult) ch).m_82434_());
                } else {
                    clickPos = BlockPos.m_274446_(player.m_20154_().m_82490_(10.0).m_82549_(player.m_20299_(1.0F)));
                }
                BlockTargetRenderer.setGoldenBoxPos(clickPos);
            }
        }
        // Both the client path and a server path that started a charge end here.
        return InteractionResultHolder.m_19096_(staff);
    }
    
    /**
     * Block-click counterpart of the use handler. The clicked block and face replace the ray
     * result. On the client it only updates the renderers; on the server it applies the same
     * refusals but returns FAIL.
     */
    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        ItemStack staff = ctx.m_43722_();
        // 客户端：把点击的方块交给选区/落点渲染器
        if (ctx.m_43725_().f_46443_) {
            byte action = getCachedAction(staff);
            if ((action == 3 || action == 4)
                    && StaffState.hasCreatePos1(staff) && !CreateSelectionRenderer.isLocked()) {
                CreateSelectionRenderer.lockPos2(ctx.m_8083_());
            }
            if (action == 0 || action == 1) {
                BlockTargetRenderer.setGoldenBoxPos(ctx.m_8083_().m_121945_(ctx.m_43719_()));
            }
            // The client returns SUCCESS for every action, even without a blueprint, before any
            // server-side validation.
            return InteractionResult.SUCCESS;
        }
        ItemStack blueprint = VoidShapingStaff.BlueprintSlotHandler.getBlueprint(staff);
        // PASS lets the game fall back to the plain use handler, which also passes when no
        // blueprint is present.
        if (!(blueprint.m_41720_() instanceof PrefabBlueprintItem)) return InteractionResult.PASS;
        // 任务进行中屏蔽右键
        if (PrefabStructureDeployer.hasActiveJob(ctx.m_43723_())) {
            msgCooldown(ctx.m_43723_(), "message.goeticlegacy.prefab.job_in_progress", ctx.m_43725_().m_46467_());
            return InteractionResult.FAIL;
        }
        byte action = getCachedAction(staff);
        // 创建/复制：点击的方块作为第一坐标或蓄力目标
        if (action == 3 || action == 4) {
            if (action == 4 && !ctx.m_43723_().m_7500_()) {
                msgCooldown(ctx.m_43723_(), "message.goeticlegacy.prefab.creative_only", ctx.m_43725_().m_46467_());
                return InteractionResult.FAIL;
            }
            if (PrefabBlueprintItem.getState(blueprint) != PrefabBlueprintItem.BlueprintState.EMPTY) {
                msgCooldown(ctx.m_43723_(), "message.goeticlegacy.prefab.create_needs_empty", ctx.m_43725_().m_46467_());
                return InteractionResult.FAIL;
            }
            // The clicked block itself becomes the corner, not its face neighbour, matching the
            // ray branch of the use handler.
            BlockPos cTarget = ctx.m_8083_();
            if (!StaffState.hasCreatePos1(staff)) {
                StaffState.setCreatePos1(staff, cTarget);
                if (ctx.m_43723_() instanceof ServerPlayer sp) {
                    PacketShowPrefabMessage.sendToPlayer(sp, Component.m_237110_("message.goeticlegacy.prefab.create_pos1", cTarget.m_123344_()), 0, 120);
                }
                return InteractionResult.SUCCESS;
            }
            // As in the use handler, a stored target is kept, so only the first charging click
            // decides corner two.
            if (getChargeTarget(staff) == null) storeChargeTarget(staff, cTarget);
            ctx.m_43723_().m_6672_(ctx.m_43724_());
            return InteractionResult.SUCCESS;
        }
        if (action == 1 && PrefabBlueprintItem.getState(blueprint) == PrefabBlueprintItem.BlueprintState.DEPLOYED) {
            msgCooldown(ctx.m_43723_(), "message.goeticlegacy.prefab.already_deployed", ctx.m_43725_().m_46467_());
            return InteractionResult.FAIL;
        }
        // 预览/显现/收回：点击面相邻的方块作为目标，开始蓄力
        BlockPos target = ctx.m_8083_().m_121945_(ctx.m_43719_());
        // The stored target is the block next to the clicked face; for example, clicking the top
        // face of (4, 64, 7) stores (4, 65, 7).
        storeChargeTarget(staff, target);
        ctx.m_43723_().m_6672_(ctx.m_43724_());
        return InteractionResult.SUCCESS;
    }

    // ════════════════════════════════════════════════
    //  蓄力完成/中断
    // ════════════════════════════════════════════════
    
    @Override
    public void m_5929_(Level world, LivingEntity entity, ItemStack stack, int remainingTicks) {
        // Runs only on the client, so the sounds and particles here are local effects.
        if (!world.f_46443_) return;
        
        // Elapsed ticks: with a 40-tick charge and 37 ticks remaining, chargeTime is 3. The
        // prepare sound plays when the elapsed value equals 1.
        int chargeTime = m_8105_(stack) - remainingTicks;
        if (chargeTime == 1) {
            world.m_245803_(entity, entity.m_20183_(), ModSounds.VOID_PREPARE_SPELL.get(), SoundSource.PLAYERS, 0.7F, 1.0F);
        }
        // 蓄力中每 2 tick 生成粒子
        if (chargeTime > 0 && chargeTime % 2 == 0) {
            spawnChargeParticles(world, entity, chargeTime, m_8105_(stack));
        }
        // 蓄力即将完成时的提示音
        if (remainingTicks == 5) {
            world.m_245803_(entity, entity.m_20183_(), ModSounds.RESONANCE_CRYSTAL_ON.get(), SoundSource.PLAYERS, 0.6F, 1.5F + world.f_46441_.m_188501_() * 0.2F);
        }
    }
    
    /**
     * Called when the full charge has elapsed. The action runs only on the server, and the same
     * stack is returned, so the staff stays in hand.
     */
    @Override
    public ItemStack m_5922_(ItemStack stack, Level world, LivingEntity entity) {
        if (!world.f_46443_ && entity instanceof Player player) {
            executeChargedAction(world, player, stack);
        }
        return stack;
    }
    
    /**
     * Releasing early clears the stored target for preview, place and retract, so the next charge
     * must pick a fresh target. Create and copy keep it, so the corner chosen by the first
     * charging use survives a cancelled charge.
     */
    @Override
    public void m_5551_(ItemStack stack, Level world, LivingEntity entity, int remainingTicks) {
        // 提前松手：清除蓄力目标（创建/复制保留）
        byte action = getCachedAction(stack);
        if (!world.f_46443_ && action != 3 && action != 4) {
            clearChargeTarget(stack);
        }
    }
    
    // ════════════════════════════════════════════════
    //  动作执行
    // ════════════════════════════════════════════════
    
    private static void storeChargeTarget(ItemStack staff, BlockPos pos) {
        // Creates the tag if it is absent and overwrites all three coordinates.
        CompoundTag tag = staff.m_41784_();
        tag.m_128405_(TAG_CHARGE_TARGET_X, pos.m_123341_());
        tag.m_128405_(TAG_CHARGE_TARGET_Y, pos.m_123342_());
        tag.m_128405_(TAG_CHARGE_TARGET_Z, pos.m_123343_());
    }
    
    @Nullable
    private static BlockPos getChargeTarget(ItemStack staff) {
        // Reads without creating a tag. Only the X key is checked, and a missing Y or Z reads as
        // 0, the CompoundTag default.
        CompoundTag tag = staff.m_41783_();
        if (tag != null && tag.m_128441_(TAG_CHARGE_TARGET_X)) {
            return new BlockPos(tag.m_128451_(TAG_CHARGE_TARGET_X), tag.m_128451_(TAG_CHARGE_TARGET_Y), tag.m_128451_(TAG_CHARGE_TARGET_Z));
        }
        return null;
    }
    
    private static void clearChargeTarget(ItemStack staff) {
        // Does nothing when the stack has no tag. Removing the three keys makes getChargeTarget
        // return null afterwards.
        CompoundTag tag = staff.m_41783_();
        if (tag != null) {
            tag.m_128473_(TAG_CHARGE_TARGET_X);
            tag.m_128473_(TAG_CHARGE_TARGET_Y);
            tag.m_128473_(TAG_CHARGE_TARGET_Z);
        }
    }
    
    /**
     * Spawns one smoke particle above the entity at a random horizontal offset of up to ±0.3
     * blocks. A second one is added once more than half the charge has passed; for example, tick
     * 24 of 40 gives progress 0.6. Math.max keeps a zero total from dividing by zero.
     */
    private static void spawnChargeParticles(Level world, LivingEntity entity, int chargeTime, int totalTime) {
        float progress = (float) chargeTime / Math.max(totalTime, 1);
        double x = entity.m_20185_() + (world.f_46441_.m_188500_() - 0.5) * 0.6;
        double y = entity.m_20191_().f_82292_ + 0.5;
        double z = entity.m_20189_() + (world.f_46441_.m_188500_() - 0.5) * 0.6;
        // MagicSmokeParticle：0xCC88FF → 0x5A32A3 渐变；蓄力过半后追加一缕
        world.m_7106_(createMagicSmokeParticle(0xCC88FF, 0x5A32A3, 30, 0.25F, -0.03F), x, y, z, 0, 0, 0);
        if (progress > 0.5F) {
            world.m_7106_(createMagicSmokeParticle(0xCC88FF, 0x5A32A3, 25, 0.2F, -0.02F),
                    x + (world.f_46441_.m_188500_() - 0.5) * 0.3,
                    y + world.f_46441_.m_188500_() * 0.15,
                    z + (world.f_46441_.m_188500_() - 0.5) * 0.3, 0, 0, 0);
        }
    }
    
    /** 创建 MagicSmokeParticleOption，失败时回退到原版粒子 */
    private static ParticleOptions createMagicSmokeParticle(int from, int to, int duration, float size, float gravity) {
        // Any Throwable raised while building the custom option falls back to a vanilla particle
        // type, so a failure here does not stop the tick.
        try {
            return new MagicSmokeParticleOption(from, to, duration, size, gravity);
        } catch (Throwable t) {
            return ParticleTypes.f_123771_;
        }
    }
    
    /**
     * Server-side completion. Retract ignores the stored target and takes the deploy position from
     * the registry. Create and copy use the stored target as the second corner. Preview and place
     * need it as the anchor and stop silently when it is null. Every branch after the blueprint
     * check clears the target.
     */
    private void executeChargedAction(Level world, Player player, ItemStack staff) {
        ItemStack blueprint = VoidShapingStaff.BlueprintSlotHandler.getBlueprint(staff);
        if (!(blueprint.m_41720_() instanceof PrefabBlueprintItem)) { msg(player, "message.goeticlegacy.prefab.no_blueprint"); return; }
        
        byte action = getCachedAction(staff);
        BlockPos target = getChargeTarget(staff);
        // The cast holds because the only caller runs this when the level is not client side.
        ServerLevel sw = (ServerLevel) world;

        // 蓄力完成音效
        sw.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.ENDERLING_TELEPORT_IN.get(), SoundSource.PLAYERS, 0.8F, 1.0F);
        
        // 收回
        if (action == 2) {
            clearChargeTarget(staff);
            // Refreshes the blueprint's cached data from the registry before reading the deploy
            // position. The particles use that position and are skipped if it is null.
            PrefabBlueprintItem.refreshCacheFromRegistry(blueprint, sw);
            BlockPos pos = PrefabBlueprintItem.getDeployPos(blueprint);
            retractEcho(sw, player, staff, blueprint);
            if (pos != null) spawnCompletionParticles(sw, pos);
            return;
        }
        
        // 创建：两点选区截取结构并弹出命名
        if (action == 3) {
            createEcho(sw, player, staff, blueprint, target);
            // A per-player persistent flag, set after every create attempt that reaches this
            // point.
            player.getPersistentData().m_128379_("GoeticLegacyCreateBlueprint", true);
            clearChargeTarget(staff);
            return;
        }
        // 复制（仅创造模式）
        if (action == 4) {
            copyEcho(sw, player, staff, blueprint, target);
            clearChargeTarget(staff);
            return;
        }
        clearChargeTarget(staff);
        if (target == null) return;
        // The placement rotation comes from the player's yaw at completion time; the blueprint's
        // own facing adds a second, independent rotation.
        Rotation placementRot = getRotation(player);
        Rotation selfRot = StructureRotationHelper.facingToRotation(PrefabBlueprintItem.getFacing(blueprint));
        
        // 根据放置预设偏移锚点
        byte preset = StaffState.getPlacementPreset(staff);
        // Presets other than 0 need the structure size. It comes from the blueprint's stored sizes
        // when X is positive, otherwise from the loaded template; if neither gives a size, the
        // offset is skipped.
        if (preset != 0) {
            Vec3i size = null;
            int sx = PrefabBlueprintItem.getSizeX(blueprint);
            if (sx > 0) {
                size = new Vec3i(sx, PrefabBlueprintItem.getSizeY(blueprint), PrefabBlueprintItem.getSizeZ(blueprint));
            } else {
                String tpl = PrefabBlueprintItem.getTemplateName(blueprint);
                StructureTemplate template = PrefabTemplateManager.getInstance().loadTemplate(tpl);
                if (template != null) size = template.m_163801_();
            }
            if (size != null) {
                target = applyPresetOffset(target, placementRot, size, preset);
            }
        }
        
        if (action == 1) {
            placeEcho(sw, player, staff, blueprint, target, placementRot, selfRot);
            // A per-player persistent flag, set whenever a place action reaches this point.
            player.getPersistentData().m_128379_("GoeticLegacyFirstDeploy", true);
            spawnCompletionParticles(sw, target);
        } else {
            sendPreview(sw, player, blueprint, target, placementRot, selfRot);
            spawnCompletionParticles(sw, target);
        }
    }
    
    /**
     * Sends one shockwave particle centred in the target block through the server level, so nearby
     * clients see it.
     */
    private static void spawnCompletionParticles(ServerLevel level, BlockPos target) {
        // Goety 冲击波环
        level.m_8767_(new ShockwaveParticleOption(
                        0.9F, 0.2F, 0.8F, 0.1F, 1.5F, 0, 25, true),
                target.m_123341_() + 0.5, target.m_123342_() + 0.5, target.m_123343_() + 0.5, 0, 0, 0, 0, 0);
    }

    /**
     * Refuses when the registry says the blueprint is DEPLOYED or the item says EMPTY. It then
     * broadcasts READY to all clients, resolves the structure NBT and hands it to the animated
     * deployer. The client preview is cleared in every path past the NBT check, including an empty
     * template name.
     */
    private void placeEcho(ServerLevel world, Player player, ItemStack staff, ItemStack echo, BlockPos target, Rotation placementRot, Rotation selfRot) {
        DeployState regState = PrefabBlueprintItem.getRegistryState(echo, world);
        if (regState != null && regState.getState() == PrefabBlueprintItem.BlueprintState.DEPLOYED) {
            msg(player, "message.goeticlegacy.prefab.already_deployed"); return;
        }
        if (PrefabBlueprintItem.getState(echo) == PrefabBlueprintItem.BlueprintState.EMPTY) {
            msg(player, "message.goeticlegacy.prefab.no_template"); return;
        }
        PrefabBlueprintItem.refreshCacheFromRegistry(echo, world);
        // 向所有客户端同步 READY 状态
        UUID uuid = PrefabBlueprintItem.getBlueprintUUID(echo);
        if (uuid != null) {
            PacketSyncBlueprintStates.sendToAll(
                    uuid, PrefabBlueprintItem.BlueprintState.READY, null, null);
        }
        
        // 解析结构 NBT
        CompoundTag structureNbt = PrefabBlueprintItem.resolveStructureNBT(echo);
        if (structureNbt == null) {
            msg(player, "message.goeticlegacy.prefab.no_template");
            return;
        }
        
        String sourceType = PrefabBlueprintItem.getSourceType(echo);
        // Only the exact source type "captured" takes the snapshot path, using the blueprint's
        // stored size and its effective display name as key. Null or any other value goes through
        // the named template.
        if ("captured".equals(sourceType)) {
            // 快照式动画放置
            Vec3i size = new Vec3i(PrefabBlueprintItem.getSizeX(echo), PrefabBlueprintItem.getSizeY(echo), PrefabBlueprintItem.getSizeZ(echo));
            String key = PrefabBlueprintItem.getEffectiveDisplayName(echo);
            PrefabStructureDeployer.deployAnimatedFromNBT(structureNbt, size, world, target, player, placementRot, selfRot, key, echo, staff);
        } else {
            // 模板动画放置
            String tpl = PrefabBlueprintItem.getTemplateName(echo);
            if (!tpl.isEmpty()) {
                PrefabStructureDeployer.deployAnimated(tpl, world, target, player, placementRot, selfRot, echo, staff);
            } else { msg(player, "message.goeticlegacy.prefab.no_template"); }
        }
        clearClientPreview(player);
    }

    /**
     * Decides from the server registry state, not the item's copy, which must be DEPLOYED with a
     * position. Position, dimension and both rotations come from the registry, so retraction
     * repeats the original placement's transform.
     */
    private void retractEcho(ServerLevel world, Player player, ItemStack staff, ItemStack echo) {
        DeployState regState = PrefabBlueprintItem.getRegistryState(echo, world);
        if (regState == null || regState.getState() != PrefabBlueprintItem.BlueprintState.DEPLOYED || regState.getDeployPos() == null) {
            msg(player, "message.goeticlegacy.prefab.not_deployed"); return;
        }
        PrefabBlueprintItem.refreshCacheFromRegistry(echo, world);
        UUID uuid = PrefabBlueprintItem.getBlueprintUUID(echo);
        if (uuid != null) {
            // 向所有客户端同步 DEPLOYED 状态及部署位置
            PacketSyncBlueprintStates.sendToAll(
                    uuid, PrefabBlueprintItem.BlueprintState.DEPLOYED, regState.getDeployPos(), regState.getDeployDim());
        }
        BlockPos pos = regState.getDeployPos();
        ResourceKey<Level> dim = regState.getDeployDim();
        Rotation placementRot = regState.getPlacementRot();
        Rotation selfRot = regState.getSelfRot();
        // 不在部署所在维度则无法收回
        if (dim != world.m_46472_()) {
            msg(player, "message.goeticlegacy.prefab.not_deployed");
            return;
        }
        PrefabStructureDeployer.retractAnimated(world, echo, pos, placementRot, selfRot, player,
                PrefabBlueprintItem.getTemplateName(echo), staff);
        clearClientPreview(player);
    }
    
    /**
     * The first corner is cleared before any check, so after any failure below the player must
     * pick both corners again.
     */
    private void createEcho(ServerLevel world, Player player, ItemStack staff, ItemStack echo, BlockPos pos2) {
        BlockPos pos1 = StaffState.getCreatePos1(staff);
        StaffState.clearCreatePos1(staff);
        if (pos1 == null || pos2 == null) { msg(player, "message.goeticlegacy.prefab.create_no_pos"); return; }
        if (PrefabBlueprintItem.getState(echo) != PrefabBlueprintItem.BlueprintState.EMPTY) { msg(player, "message.goeticlegacy.prefab.create_needs_empty"); return; }
        
        // 两点对角 → 轴对齐包围盒
        BlockPos min = new BlockPos(Math.min(pos1.m_123341_(), pos2.m_123341_()), Math.min(pos1.m_123342_(), pos2.m_123342_()), Math.min(pos1.m_123343_(), pos2.m_123343_()));
        BlockPos max = new BlockPos(Math.max(pos1.m_123341_(), pos2.m_123341_()), Math.max(pos1.m_123342_(), pos2.m_123342_()), Math.max(pos1.m_123343_(), pos2.m_123343_()));
        // Sizes are inclusive: corners (3, 70, -2) and (0, 64, 5) give min (0, 64, -2), max (3,
        // 70, 5) and a size of 4 × 7 × 8.
        int sx = max.m_123341_() - min.m_123341_() + 1, sy = max.m_123342_() - min.m_123342_() + 1, sz = max.m_123343_() - min.m_123343_() + 1;
        // Creative players are limited by maxCreateSize and others by survivalMaxCreateSize; each
        // axis is checked separately against that one limit.
        int maxCreate = player.m_7500_() ? Config.PREFAB_CONFIG.maxCreateSize.get() : Config.PREFAB_CONFIG.survivalMaxCreateSize.get();
        if (sx > maxCreate || sy > maxCreate || sz > maxCreate) {
            msg(player, "message.goeticlegacy.prefab.create_too_large", maxCreate);
            return;
        }
        
        // 截取快照，再由客户端命名界面确认
        String autoName = Component.m_237110_("message.goeticlegacy.prefab.auto_name", player.m_7755_().getString(), sx, sy, sz).getString();
        String captureId = PrefabStructureDeployer.captureSnapshot(world, min, max, player, autoName);
        // A null capture id ends here without any message from this method.
        if (captureId == null) return;
        // The capture id is kept on the staff for the naming step, and the dirty flag flips so the
        // changed NBT is synced to the client.
        StaffState.setCreateCaptureId(staff, captureId);
        // 翻转脏标以触发同步
        CompoundTag staffNbt = staff.m_41784_();
        staffNbt.m_128379_("goeticlegacy-dirty", !staffNbt.m_128471_("goeticlegacy-dirty"));
        if (player instanceof ServerPlayer sp) {
            // Opens the naming screen with the generated name and the two box corners.
            ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> sp),
                    new PacketOpenBlueprintNaming(autoName, min, max));
        }
    }
    
    /** 复制：与创建相同的选区截取流程 */
    private void copyEcho(ServerLevel world, Player player, ItemStack staff, ItemStack echo, BlockPos pos2) {
        // The creative-only rule for copy is enforced earlier, in both use handlers, so nothing
        // extra is checked here.
        createEcho(world, player, staff, echo, pos2);
    }
    
    /** 预览：把结构按放置旋转与自身朝向变换后的方块发送给客户端 */
    private void sendPreview(ServerLevel world, Player player, ItemStack echo, BlockPos target, Rotation placementRot, Rotation selfRot) {
        // Reads the palette and the block list from the structure NBT; each block entry refers to
        // its state through an index into the palette.
        CompoundTag nbt = PrefabBlueprintItem.resolveStructureNBT(echo);
        if (nbt == null) { msg(player, "message.goeticlegacy.prefab.no_template"); return; }
        
        ListTag palTag = nbt.m_128437_("palette", 10);
        ListTag blkTag = nbt.m_128437_("blocks", 10);
        HolderLookup.RegistryLookup<Block> holders = world.m_9598_().m_255025_(Registries.f_256747_);
        
        List<BlockState> pal = new ArrayList<>();
        // Palette states are resolved in order against the level's block registry, so a list index
        // equals the palette index.
        for (int i = 0; i < palTag.size(); i++) pal.add(NbtUtils.m_247651_(holders, palTag.m_128728_(i)));
        
        List<PacketPrefabPreviewData.BlockInfo> blocks = new ArrayList<>();
        // 按方块坐标收集所有方块（去重，表面检测需要完整字典）
        Map<BlockPos, BlockState> allStates = new LinkedHashMap<>();
        for (int i = 0; i < blkTag.size(); i++) {
            CompoundTag e = blkTag.m_128728_(i);
            ListTag pos = e.m_128437_("pos", 3);
            // Block positions are relative to the structure origin.
            int rx = pos.m_128763_(0), ry = pos.m_128763_(1), rz = pos.m_128763_(2);
            BlockState st = pal.get(e.m_128451_("state"));
            // Blocks whose state passes m_60795_ are skipped and never reach the preview.
            if (!st.m_60795_()) {
                int wx = rx, wz = rz;
                // Rotates about the origin in the X/Z plane. Clockwise 90 maps (x, z) to (-z, x),
                // so (2, 5) becomes (-5, 2); y is untouched.
                switch (placementRot) {
                    case CLOCKWISE_90: wx = -rz; wz = rx; break;
                    case CLOCKWISE_180: wx = -rx; wz = -rz; break;
                    case COUNTERCLOCKWISE_90: wx = rz; wz = -rx; break;
                    default: break;
                }
                // 自身朝向旋转：按结构尺寸修正锚点偏移
                int sx = 0, sz = 0;
                // Tag type 9 is a list and type 3 an int. Without a usable size list, sx and sz
                // stay 0 for the self-rotation correction.
                if (nbt.m_128425_("size", 9)) {
                    ListTag szList = nbt.m_128437_("size", 3);
                    if (szList.size() >= 3) { sx = szList.m_128763_(0); sz = szList.m_128763_(2); }
                }
                BlockPos placed = new BlockPos(wx, ry, wz);
                BlockPos result = StructureRotationHelper.applySelfRotation(placed, placementRot, selfRot, sx, sz);
                int wx2 = result.m_123341_(), wz2 = result.m_123343_();
                // 叠加自身朝向与放置方向的旋转
                st = st.m_60717_(selfRot).m_60717_(placementRot);
                
                // Keyed by final position, so a later entry at the same position replaces the
                // earlier state. LinkedHashMap keeps insertion order for the full send.
                allStates.put(new BlockPos(wx2, ry, wz2), st);
            }
        }
        
        // 方块数超阈值 → 只取表面方块，减少网络传输
        int outlineThreshold = Config.PREFAB_CONFIG.previewOutlineThreshold.get();
        // A threshold of 0 or less disables outline mode. For example, with a threshold of 10000,
        // a 12000-block structure switches to surface-only.
        boolean outlineMode = outlineThreshold > 0 && allStates.size() > outlineThreshold;
        
        if (outlineMode) {
            // 表面检测：至少有一个相邻位置不属于结构 → 属于外壳
            Set<BlockPos> surfaceSet = new HashSet<>();
            // A block is on the surface if any of its six neighbours is not in the structure; a
            // solid 10 × 10 × 10 cube of 1000 blocks keeps 488 surface blocks.
            for (BlockPos bp : allStates.keySet()) {
                for (Direction dir : Direction.values()) {
                    if (!allStates.containsKey(bp.m_121945_(dir))) {
                        surfaceSet.add(bp);
                        break;
                    }
                }
            }
            // 仅发送表面方块
            for (BlockPos bp : surfaceSet) {
                // Relative coordinates are narrowed to short, which holds −32768 to 32767.
                blocks.add(new PacketPrefabPreviewData.BlockInfo((short) bp.m_123341_(), (short) bp.m_123342_(), (short) bp.m_123343_(), allStates.get(bp)));
            }
        } else {
            // 正常模式：发送全部方块
            for (Map.Entry<BlockPos, BlockState> entry : allStates.entrySet()) {
                BlockPos bp = entry.getKey();
                blocks.add(new PacketPrefabPreviewData.BlockInfo((short) bp.m_123341_(), (short) bp.m_123342_(), (short) bp.m_123343_(), entry.getValue()));
            }
        }
        
        if (player instanceof ServerPlayer sp) {
            // 大结构（>50000 方块）分多包发送
            int BATCH_SIZE = 50000;
            // For 120000 blocks, an empty clearing packet is sent first, then three batches of
            // 50000, 50000 and 20000, with only the last flagged as final.
            if (blocks.size() <= BATCH_SIZE) {
                ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> sp),
                        new PacketPrefabPreviewData(target, placementRot, blocks));
            } else {
                // 先清除旧预览，再分批发送
                ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> sp),
                        new PacketPrefabPreviewData());
                for (int i = 0; i < blocks.size(); i += BATCH_SIZE) {
                    int end = Math.min(i + BATCH_SIZE, blocks.size());
                    boolean isFinal = (end == blocks.size());
                    ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> sp),
                            new PacketPrefabPreviewData(target, placementRot, blocks.subList(i, end), isFinal));
                }
            }
        }
    }
    
    /** 清除客户端预览 */
    private static void clearClientPreview(Player player) {
        // Sends the same empty preview packet the batched path uses to clear; a player who is not
        // a server player receives nothing.
        if (player instanceof ServerPlayer sp) {
            ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> sp),
                    new PacketPrefabPreviewData());
        }
    }
    
    /**
     * 根据放置预设和旋转方向，计算实际放置原点。
     * 预设 1：沿结构宽度居中；预设 2：宽度与深度两轴居中。
     */
    public static BlockPos applyPresetOffset(BlockPos target, Rotation rot, Vec3i size, byte preset) {
        // Preset 0 returns the target at once, and presets other than 1 or 2 leave both offsets at
        // 0. Example: preset 2, rotation NONE and size 5 × 3 × 4 give offX −2 and offZ −1 (−3 / 2
        // truncates), so target (10, 64, 10) becomes (8, 64, 9).
        if (preset == 0) return target;
        
        int sx = size.m_123341_(), sz = size.m_123343_();
        int offX = 0, offZ = 0;
        
        switch (preset) {
            case 1 -> {
                // 沿结构宽度居中
                switch (rot) {
                    // Under clockwise 90 the width runs along +Z, so the centring moves to Z.
                    // Under 180 and counter-clockwise the width extends toward negative X or Z, so
                    // the sign flips; this matches the rotation mapping in sendPreview.
                    case NONE              -> { offX = -(sx - 1) / 2; offZ = 0; }
                    case CLOCKWISE_90      -> { offX = 0; offZ = -(sx - 1) / 2; }
                    case CLOCKWISE_180     -> { offX = (sx - 1) / 2; offZ = 0; }
                    case COUNTERCLOCKWISE_90 -> { offX = 0; offZ = (sx - 1) / 2; }
                }
            }
            case 2 -> {
                // 宽度与深度两轴居中
                switch (rot) {
                    case NONE              -> { offX = -(sx - 1) / 2; offZ = -(sz - 1) / 2; }
                    // Here depth maps onto −X, following the mapping in sendPreview, so the X
                    // offset is positive and built from sz.
                    case CLOCKWISE_90      -> { offX = (sz - 1) / 2; offZ = -(sx - 1) / 2; }
                    case CLOCKWISE_180     -> { offX = (sx - 1) / 2; offZ = (sz - 1) / 2; }
                    case COUNTERCLOCKWISE_90 -> { offX = -(sz - 1) / 2; offZ = (sx - 1) / 2; }
                }
            }
            default -> {}
        }
        
        return target.m_7918_(offX, 0, offZ);
    }
    
    /** 读杖上缓存的当前动作（无则 0） */
    private static byte getCachedAction(ItemStack staff) {
        // Reads without creating a tag; a missing tag or key means action 0, which is preview.
        if (staff.m_41783_() != null && staff.m_41783_().m_128441_(TAG_BLUEPRINT_ACTION))
            return staff.m_41783_().m_128445_(TAG_BLUEPRINT_ACTION);
        return 0;
    }
    
    public static Rotation getRotation(Player p) {
        // Yaw is wrapped into 0–360 and split into four 90° sectors centred on 0, 90, 180 and 270.
        // For example, yaw −100 becomes 260 and gives COUNTERCLOCKWISE_90, while yaw 44.9 gives
        // NONE.
        float y = p.m_146908_() % 360f; if (y < 0) y += 360f;
        if (y >= 315 || y < 45) return Rotation.NONE;
        else if (y < 135) return Rotation.CLOCKWISE_90;
        else if (y < 225) return Rotation.CLOCKWISE_180;
        else return Rotation.COUNTERCLOCKWISE_90;
    }
    
    private static void msg(Player p, String key, Object... args) {
        // Only server players receive messages; for anyone else the call does nothing.
        if (p instanceof ServerPlayer sp) {
            PacketShowPrefabMessage.sendToPlayer(sp, Component.m_237110_(key, args), 1, 80);
        }
    }
    
    /** 带冷却的消息——冷却内静默，到期后再次发送 */
    private static void msgCooldown(Player p, String key, long gameTime) {
        UUID id = p.m_20148_();
        Long last = LAST_MSG_TICK.get(id);
        // A warning at tick 1000 silences further ones until tick 1060; a call at 1059 is dropped
        // and does not reset the timer. The cooldown is per player and shared by all message keys.
        if (last == null || gameTime - last >= MSG_COOLDOWN_TICKS) {
            LAST_MSG_TICK.put(id, gameTime);
            msg(p, key);
        }
    }
    
    @Override
    @SuppressWarnings("deprecation")
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.prefab_tool.desc1"));
        // Key bindings can only be looked up on the client distribution, so the other branch shows
        // placeholders.
        if (FMLEnvironment.dist.isClient()) {
            // 客户端显示绑定的按键名，服务端用 "?" 代替
            Component menuKey = ClientDistUtil.getKeyName("key.goeticlegacy.staff_menu").m_6881_().m_130940_(ChatFormatting.GOLD);
            tooltip.add(Component.m_237110_("tooltip.goeticlegacy.prefab_tool.desc2", menuKey));
            Component radialKey = ClientDistUtil.getKeyName("key.goeticlegacy.staff_radial").m_6881_().m_130940_(ChatFormatting.GOLD);
            tooltip.add(Component.m_237110_("tooltip.goeticlegacy.prefab_tool.desc3", radialKey));
        } else {
            tooltip.add(Component.m_237110_("tooltip.goeticlegacy.prefab_tool.desc2", Component.m_237113_("?")));
            tooltip.add(Component.m_237110_("tooltip.goeticlegacy.prefab_tool.desc3", Component.m_237113_("?")));
        }
        // Blueprint lines appear only when a blueprint is slotted. The last line reads deployed
        // for DEPLOYED and ready for every other state, including EMPTY.
        ItemStack bp = VoidShapingStaff.BlueprintSlotHandler.getBlueprint(stack);
        if (bp.m_41720_() instanceof PrefabBlueprintItem) {
            // 显示名 + 模板名
            String displayName = PrefabBlueprintItem.getEffectiveDisplayName(bp);
            if (!displayName.isEmpty()) {
                tooltip.add(Component.m_237110_("tooltip.goeticlegacy.prefab.selected", Component.m_237113_(displayName).m_130940_(ChatFormatting.GOLD)));
            }
            String name = PrefabBlueprintItem.getTemplateName(bp);
            // The template name is shown through the template manager's display name; an empty
            // name adds no line.
            if (!name.isEmpty()) tooltip.add(
                    Component.m_237113_("◆ ").m_130940_(ChatFormatting.GOLD)
                    .m_7220_(Component.m_237113_(PrefabTemplateManager.getDisplayName(name)).m_130940_(ChatFormatting.GOLD)));
            tooltip.add(PrefabBlueprintItem.getState(bp) == PrefabBlueprintItem.BlueprintState.DEPLOYED
                    ? Component.m_237115_("tooltip.goeticlegacy.prefab.deployed")
                    : Component.m_237115_("tooltip.goeticlegacy.prefab.ready"));
        }
    }
    
}
