/*
 * Turns charged use of a staff item into prefab operations on a blueprint item held in the staff's
 * single capability slot. A byte stored in the stack's tag picks the operation: 1 deploy, 2
 * retract, 3 create, 4 copy, and any other value, including a missing tag, takes the preview path.
 * The two right-click handlers (m_7203_ for a click into the air, m_6225_ for a clicked block)
 * check the blueprint, store a charge target in the stack's tag and start the charge. The per-tick
 * handler plays sounds and particles on the client, and the finish handler calls
 * executeChargedAction on the server, which sends the work to deploy or retract bridges, the
 * preview packet or the blueprint-naming flow. When both the config switch and the staff's own
 * flag enable continuous interaction, actions 0 and 1 go through PrefabInteractionSessionManager
 * sessions instead.
 */
package com.renvivel.goeticlegacy.common.prefab.item;

import com.Polarice3.Goety.init.ModSounds;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.renvivel.goeticlegacy.client.prefab.PrefabInteractionClient;
import com.renvivel.goeticlegacy.client.render.VoidShapingStaffRenderer;
import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionChargeTimes;
import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionPhase;
import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionSession;
import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionSessionManager;
import com.renvivel.goeticlegacy.common.prefab.job.TransactionalDeployBridge;
import com.renvivel.goeticlegacy.common.prefab.job.TransactionalRetractBridge;
import com.renvivel.goeticlegacy.common.prefab.request.StaffPrefabInteractionSource;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabStructureDeployer;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabTemplateManager;
import com.renvivel.goeticlegacy.common.prefab.util.StaffState;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabPreviewData;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabToolAction;
import com.renvivel.goeticlegacy.network.prefab.PacketShowPrefabMessage;
import com.renvivel.goeticlegacy.utils.StructureRotationHelper;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

/**
 * Prefab staff holding a blueprint; deploys, retracts, previews, creates and copies
 * structures through charged use.
 */
public class VoidShapingStaff extends Item {
    /**
     * Tag key for the action byte read by getCachedAction; the values 1 to 4 pick deploy, retract,
     * create and copy in executeChargedAction, and anything else falls through to preview.
     */
    private static final String TAG_BLUEPRINT_ACTION = "GoeticBlueprintAction";
    /**
     * Throttle window for msgCooldown, in game ticks. LAST_MSG_TICK is static, so it is shared by
     * every staff stack; it maps a player's UUID to the game time of the last message shown, and
     * the concurrent map lets it be touched from more than one thread.
     */
    private static final int MSG_COOLDOWN_TICKS = 60;
    private static final java.util.Map<java.util.UUID, Long> LAST_MSG_TICK =
            new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * These three ints hold the block chosen when charging began. getChargeTarget treats the X key
     * alone as proof that a target exists.
     */
    private static final String TAG_CHARGE_TARGET_X = "ChargeTargetX";
    private static final String TAG_CHARGE_TARGET_Y = "ChargeTargetY";
    private static final String TAG_CHARGE_TARGET_Z = "ChargeTargetZ";

    /**
     * Built once in the constructor and handed out only for the main-hand slot.
     */
    private final Multimap<Attribute, AttributeModifier> defaultModifiers;
    /**
     * One renderer is created on the first request and reused by every stack. It is held as Object
     * and cast back when it is returned.
     */
    private static Object isterRenderer;

    public VoidShapingStaff() {
        super(new Item.Properties().m_41487_(1));
        // Two additive modifiers, 7.0 and -2.6, go into an immutable multimap, so every call to
        // getAttributeModifiers for the main hand returns the same instance.
        ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
        builder.put(Attributes.f_22281_, new AttributeModifier(f_41374_, "Tool modifier", 7.0d, AttributeModifier.Operation.ADDITION));
        builder.put(Attributes.f_22283_, new AttributeModifier(f_41375_, "Tool modifier", -2.6d, AttributeModifier.Operation.ADDITION));
        defaultModifiers = builder.build();
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        // Any other slot gets the superclass result, so the staff adds these modifiers only while
        // it is held in the main hand.
        if (slot == EquipmentSlot.MAINHAND) return defaultModifiers;
        return super.getAttributeModifiers(slot, stack);
    }

    // ===== Client: custom ISTER renderer =====
    @Override
    public void initializeClient(java.util.function.Consumer<IClientItemExtensions> consumer) {
        super.initializeClient(consumer);
        // The renderer is created inside the callback rather than here, so the client-only helpers
        // in ClientDistUtil run only when a renderer is actually requested.
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (isterRenderer == null) {
                    isterRenderer = new VoidShapingStaffRenderer(
                            ClientDistUtil.getBlockEntityRenderDispatcher(),
                            ClientDistUtil.getEntityModelSet());
                }
                return (BlockEntityWithoutLevelRenderer) isterRenderer;
            }
        });
    }

    // ===== Capability: ItemHandler for blueprint slot =====
    @Nullable
    @Override
    public ICapabilityProvider initCapabilities(ItemStack stack, @Nullable CompoundTag nbt) {
        // Each staff stack gets its own capability object, wrapping a handler bound to that exact
        // stack so that slot changes can write back into the staff's tag.
        return new BlueprintSlotCapability(stack);
    }

    /**
     * Exposes the blueprint handler as the item-handler capability and persists the slot through
     * the handler's own NBT form.
     */
    private static class BlueprintSlotCapability implements ICapabilitySerializable<Tag> {
        private final LazyOptional<IItemHandler> holder;
        private final BlueprintSlotHandler handler;

        BlueprintSlotCapability(ItemStack stack) {
            this.handler = new BlueprintSlotHandler(stack);
            // The LazyOptional is built once and always resolves to the same handler, so every
            // caller sees the same slot contents.
            this.holder = LazyOptional.of(() -> handler);
        }

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
            // orEmpty returns the holder only when the requested capability is ITEM_HANDLER and an
            // empty optional otherwise; the side argument is ignored.
            return ForgeCapabilities.ITEM_HANDLER.orEmpty(cap, holder);
        }

        @Override
        public Tag serializeNBT() {
            return handler.serializeNBT();
        }

        @Override
        public void deserializeNBT(Tag nbt) {
            // The cast expects the CompoundTag that serializeNBT produced; a tag of another type
            // would throw here.
            handler.deserializeNBT((CompoundTag) nbt);
        }
    }

    /**
     * One-slot handler that accepts only PrefabBlueprintItem stacks, one at a time. Every content
     * change clears the staff's chosen action, so switching blueprints needs the action to be
     * chosen again.
     */
    public static class BlueprintSlotHandler extends ItemStackHandler {
        private final ItemStack staff;
        /**
         * True only while setProjectedBlueprint is writing the slot; the try/finally resets it
         * even if the write throws.
         */
        private boolean projecting;

        public BlueprintSlotHandler(ItemStack staff) {
            super(1);
            this.staff = staff;
        }

        @Override
        public boolean isItemValid(int slot, @Nonnull ItemStack stack) {
            // The check looks at the stack's item type, so a blueprint in any state (empty, ready
            // or deployed) may be inserted.
            return stack.m_41720_() instanceof PrefabBlueprintItem;
        }

        @Override
        public int getSlotLimit(int slot) {
            return 1;
        }

        // Insert/extract handled by default ItemStackHandler behavior

        @Override
        protected void onContentsChanged(int slot) {
            // Resets the action through StaffState, then flips the boolean goeticlegacy-dirty
            // flag. Flipping rather than setting true makes the tag differ on every change: false
            // becomes true, and the next change makes it false again.
            StaffState.resetBlueprintAction(staff);
            CompoundTag nbt = staff.m_41784_();
            nbt.m_128379_("goeticlegacy-dirty", !nbt.m_128471_("goeticlegacy-dirty"));
        }

        /**
         * Returns null for a stack whose item-handler capability is missing or of another class,
         * so callers must test the result.
         */
        public static BlueprintSlotHandler get(ItemStack stack) {
            IItemHandler h = stack.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
            if (h instanceof BlueprintSlotHandler b) return b;
            return null;
        }

        /**
         * Returns the empty-stack constant when no handler exists, so callers can test the item
         * type directly without a null check.
         */
        public static ItemStack getBlueprint(ItemStack staff) {
            BlueprintSlotHandler h = get(staff);
            return h != null ? h.getStackInSlot(0) : ItemStack.f_41583_;
        }

        public void setProjectedBlueprint(ItemStack projected) {
            // The action is saved first because setStackInSlot triggers onContentsChanged, which
            // resets it; it is written back after the slot is set, so a projected blueprint keeps
            // the chosen operation.
            byte action = StaffState.getBlueprintAction(staff);
            projecting = true;
            try {
                setStackInSlot(0, projected);
            } finally {
                projecting = false;
            }
            StaffState.setBlueprintAction(staff, action);
            CompoundTag nbt = staff.m_41784_();
            nbt.m_128379_("goeticlegacy-dirty", !nbt.m_128471_("goeticlegacy-dirty"));
        }
    }

    // ===== Client sync: persist blueprint capability in stack NBT =====
    @Override
    public net.minecraft.nbt.CompoundTag getShareTag(ItemStack stack) {
        // Builds the tag sent to clients from the stack's own tag, or from a new tag when the
        // stack has none, and adds the handler's serialized slot under "cap" so the client sees
        // the blueprint.
        net.minecraftforge.items.IItemHandler handler = BlueprintSlotHandler.get(stack);
        net.minecraft.nbt.CompoundTag nbt = stack.m_41783_() != null
                ? stack.m_41783_().m_6426_()
                : new net.minecraft.nbt.CompoundTag();
        if (handler instanceof net.minecraftforge.items.ItemStackHandler itemHandler) {
            nbt.m_128365_("cap", itemHandler.serializeNBT());
        }
        return nbt;
    }

    @Override
    public void readShareTag(ItemStack stack, @Nullable net.minecraft.nbt.CompoundTag nbt) {
        // A null share tag is passed straight to m_41751_ and the slot is left as it is.
        if (nbt == null) {
            stack.m_41751_(null);
            return;
        }
        net.minecraftforge.items.IItemHandler handler = BlueprintSlotHandler.get(stack);
        // The slot is restored from the "cap" entry first; the whole received tag, "cap" included,
        // is then stored on the stack.
        if (handler instanceof net.minecraftforge.items.ItemStackHandler itemHandler) {
            itemHandler.deserializeNBT(nbt.m_128469_("cap"));
        }
        stack.m_41751_(nbt);
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        // The use animation shown for the whole charge.
        return UseAnim.BOW;
    }

    @Override
    public int m_8105_(ItemStack stack) {
        // The charge length depends on the cached action and the interaction mode. m_5929_
        // subtracts the remaining ticks from this value to get the elapsed charge, so both depend
        // on the same action byte.
        return PrefabInteractionChargeTimes.forAction(getCachedAction(stack), usesModernInteraction(stack));
    }

    // ===== Right-click: hold context for all operations =====
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, InteractionHand hand) {
        // Without a blueprint item in the slot the staff returns at once with m_19098_, before any
        // action runs.
        ItemStack staff = player.m_21120_(hand);
        ItemStack blueprint = BlueprintSlotHandler.getBlueprint(staff);
        if (!(blueprint.m_41720_() instanceof PrefabBlueprintItem)) {
            return InteractionResultHolder.m_19098_(staff);
        }
        byte continuousAction = getCachedAction(staff);
        // Continuous mode for actions 0 and 1: a click opens, cancels or confirms a server session
        // instead of storing a charge target.
        if (usesModernInteraction(staff) && (continuousAction == 0 || continuousAction == 1)) {
            if (!world.f_46443_ && player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                PrefabInteractionSession session = PrefabInteractionSessionManager.get(serverPlayer);
                if (session == null) {
                    // Ray length is 20. On a block hit the session starts at the neighbour on the
                    // hit face; on a miss it uses the point 10 units along m_20154_ from
                    // m_20299_(1).
                    net.minecraft.world.phys.HitResult hit = player.m_19907_(20.0D, 1.0F, false);
                    BlockPos target = hit.m_6662_() == net.minecraft.world.phys.HitResult.Type.BLOCK
                            ? ((net.minecraft.world.phys.BlockHitResult) hit).m_82425_().m_121945_(((net.minecraft.world.phys.BlockHitResult) hit).m_82434_())
                            : BlockPos.m_274446_(player.m_20154_().m_82490_(10.0D).m_82549_(player.m_20299_(1.0F)));
                    PrefabInteractionSessionManager.begin(serverPlayer, target);
                } else if (player.m_6144_()) {
                    PrefabInteractionSessionManager.cancel(serverPlayer, "cancelled");
                } else if (session.phase() != PrefabInteractionPhase.OBSERVING) {
                    if (continuousAction == 1) {
                        PrefabInteractionSessionManager.beginConfirmation(serverPlayer);
                        player.m_6672_(hand);
                    } else {
                        PrefabInteractionSessionManager.cancel(serverPlayer, "preview closed");
                    }
                }
                return InteractionResultHolder.m_19096_(staff);
            }

            if (world.f_46443_) {
                // The client starts the charge only under the same conditions the server uses for
                // beginConfirmation, so both sides charge together.
                if (PrefabInteractionClient.active() && continuousAction == 1
                        && !player.m_6144_()
                        && PrefabInteractionClient.phase() != PrefabInteractionPhase.OBSERVING) {
                    player.m_6672_(hand);
                }
                return InteractionResultHolder.m_19096_(staff);
            }
        }

        if (!world.f_46443_) {
            byte action = getCachedAction(staff);
            // A running job for this player blocks every action. msgCooldown throttles the notice
            // so that repeated clicks do not spam it.
            if (PrefabStructureDeployer.hasActiveJob(player)) {
                msgCooldown(player, "message.goeticlegacy.prefab.job_in_progress", world.m_46467_());
                return InteractionResultHolder.m_19100_(staff);
            }
            // A blueprint that is already deployed cannot be deployed a second time; retract has
            // to run first.
            if (action == 1 && PrefabBlueprintItem.getState(blueprint)
                    == PrefabBlueprintItem.BlueprintState.DEPLOYED) {
                msgCooldown(player, "message.goeticlegacy.prefab.already_deployed", world.m_46467_());
                return InteractionResultHolder.m_19100_(staff);
            }
            // Create/Copy: first click sets pos1, second click starts charging
            if (action == 3 || action == 4) {
                // Copy additionally requires m_7500_ to be true; create does not.
                if (action == 4 && !player.m_7500_()) {
                    msgCooldown(player, "message.goeticlegacy.prefab.creative_only", world.m_46467_());
                    return InteractionResultHolder.m_19100_(staff);
                }
                // Create/Copy require empty blueprint
                if (PrefabBlueprintItem.getState(blueprint) != PrefabBlueprintItem.BlueprintState.EMPTY) {
                    msgCooldown(player, "message.goeticlegacy.prefab.create_needs_empty", world.m_46467_());
                    return InteractionResultHolder.m_19100_(staff);
                }
                // Create and copy aim at the hit block itself, not at its neighbour, so both
                // corners of the selection are blocks the player pointed at.
                net.minecraft.world.phys.HitResult hit = player.m_19907_(20.0, 1.0F, false);
                BlockPos target;
                if (hit.m_6662_() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
                    target = ((net.minecraft.world.phys.BlockHitResult) hit).m_82425_();
                } else {
                    net.minecraft.world.phys.Vec3 look = player.m_20154_().m_82490_(10).m_82549_(player.m_20299_(1));
                    target = BlockPos.m_274446_(look);
                }
                // First click: only the first corner is stored and a message reports it; no charge
                // starts.
                if (!com.renvivel.goeticlegacy.common.prefab.util.StaffState.hasCreatePos1(staff)) {
                    StaffState.setCreatePos1(staff, target);
                    if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
                        PacketShowPrefabMessage.sendToPlayer(sp,
                                Component.m_237110_("message.goeticlegacy.prefab.create_pos1", target.m_123344_()), 0, 120);
                    }
                    return InteractionResultHolder.m_19096_(staff);
                }
                // A second corner that is already stored is kept. For example, with corner one at
                // A, clicking B stores B, and a later click at C while B is still stored keeps B.
                if (getChargeTarget(staff) == null) {
                    storeChargeTarget(staff, target);
                }
                player.m_6672_(hand); // Start charging on second point
                return InteractionResultHolder.m_19096_(staff);
            }
            // Charge: start charging
            net.minecraft.world.phys.HitResult useHit = player.m_19907_(20.0, 1.0F, false);
            BlockPos t;
            if (useHit.m_6662_() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
                t = ((net.minecraft.world.phys.BlockHitResult) useHit).m_82425_().m_121945_(((net.minecraft.world.phys.BlockHitResult) useHit).m_82434_());
            } else {
                net.minecraft.world.phys.Vec3 look = player.m_20154_().m_82490_(10).m_82549_(player.m_20299_(1));
                t = BlockPos.m_274446_(look);
            }
            storeChargeTarget(staff, t);
            player.m_6672_(hand); // Start charging
        } else {
            // Client: lock pos2 for create/copy
            byte clientAction = getCachedAction(staff);
            // The client locks the second corner of its selection box only once, using the same
            // hit block the server stores as the charge target.
            if ((clientAction == 3 || clientAction == 4)
                    && com.renvivel.goeticlegacy.common.prefab.util.StaffState.hasCreatePos1(staff)
                    && !com.renvivel.goeticlegacy.client.prefab.CreateSelectionRenderer.isLocked()) {
                net.minecraft.world.phys.HitResult ch = player.m_19907_(20.0, 1.0F, false);
                BlockPos lockPos;
                if (ch.m_6662_() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
                    lockPos = ((net.minecraft.world.phys.BlockHitResult) ch).m_82425_();
                } else {
                    net.minecraft.world.phys.Vec3 look = player.m_20154_().m_82490_(10).m_82549_(player.m_20299_(1));
                    lockPos = BlockPos.m_274446_(look);
                }
                com.renvivel.goeticlegacy.client.prefab.CreateSelectionRenderer.lockPos2(lockPos);
            }
            // Client: update golden box (continuous modes use PrefabInteractionClient instead)
            if (clientAction == 0 || clientAction == 1) {
                net.minecraft.world.phys.HitResult ch = player.m_19907_(20.0, 1.0F, false);
                BlockPos clickPos;
                if (ch.m_6662_() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
                    clickPos = ((net.minecraft.world.phys.BlockHitResult) ch).m_82425_().m_121945_(((net.minecraft.world.phys.BlockHitResult) ch).m_82434_());
                } else {
                    net.minecraft.world.phys.Vec3 look = player.m_20154_().m_82490_(10).m_82549_(player.m_20299_(1));
                    clickPos = BlockPos.m_274446_(look);
                }
                com.renvivel.goeticlegacy.client.prefab.BlockTargetRenderer.setGoldenBoxPos(clickPos);
            }
        }
        return InteractionResultHolder.m_19096_(staff);
    }

    // ===== Right-click block: clicked block for create/copy, adjacent face position for others =====
    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        ItemStack staff = ctx.m_43722_();
        byte continuousAction = getCachedAction(staff);
        // Same continuous-mode handling as m_7203_, except that the session starts at the block
        // next to the clicked face.
        if (usesModernInteraction(staff) && (continuousAction == 0 || continuousAction == 1)) {
            if (!ctx.m_43725_().f_46443_ && ctx.m_43723_() instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                PrefabInteractionSession session = PrefabInteractionSessionManager.get(serverPlayer);
                if (session == null) {
                    PrefabInteractionSessionManager.begin(serverPlayer, ctx.m_8083_().m_121945_(ctx.m_43719_()));
                } else if (ctx.m_43723_().m_6144_()) {
                    PrefabInteractionSessionManager.cancel(serverPlayer, "cancelled");
                } else if (session.phase() != PrefabInteractionPhase.OBSERVING) {
                    if (continuousAction == 1) {
                        PrefabInteractionSessionManager.beginConfirmation(serverPlayer);
                        ctx.m_43723_().m_6672_(ctx.m_43724_());
                    } else {
                        PrefabInteractionSessionManager.cancel(serverPlayer, "preview closed");
                    }
                }
                return InteractionResult.m_19078_(false);
            }
            if (ctx.m_43725_().f_46443_) {
                if (PrefabInteractionClient.active() && continuousAction == 1
                        && !ctx.m_43723_().m_6144_()
                        && PrefabInteractionClient.phase() != PrefabInteractionPhase.OBSERVING) {
                    ctx.m_43723_().m_6672_(ctx.m_43724_());
                }
                return InteractionResult.SUCCESS;
            }
        }
        // The client returns SUCCESS after updating its selection markers, without checking the
        // blueprint; the server checks below.
        if (ctx.m_43725_().f_46443_) {
            // Client-side: lock pos2 for create/copy, update golden box for deploy/preview
            byte clientAction = getCachedAction(staff);
            if ((clientAction == 3 || clientAction == 4)
                    && com.renvivel.goeticlegacy.common.prefab.util.StaffState.hasCreatePos1(staff)
                    && !com.renvivel.goeticlegacy.client.prefab.CreateSelectionRenderer.isLocked()) {
                BlockPos ct = ctx.m_8083_(); // clicked face not applied
                com.renvivel.goeticlegacy.client.prefab.CreateSelectionRenderer.lockPos2(ct);
            }
            if (clientAction == 0 || clientAction == 1) {
                BlockPos clickPos = ctx.m_8083_().m_121945_(ctx.m_43719_());
                com.renvivel.goeticlegacy.client.prefab.BlockTargetRenderer.setGoldenBoxPos(clickPos);
            }
            return InteractionResult.SUCCESS;
        }
        // A missing blueprint returns PASS rather than FAIL.
        ItemStack blueprint = BlueprintSlotHandler.getBlueprint(staff);
        if (!(blueprint.m_41720_() instanceof PrefabBlueprintItem)) {
            return InteractionResult.PASS;
        }
        if (PrefabStructureDeployer.hasActiveJob(ctx.m_43723_())) {
            msgCooldown(ctx.m_43723_(), "message.goeticlegacy.prefab.job_in_progress",
                    ctx.m_43725_().m_46467_());
            return InteractionResult.FAIL;
        }

        byte action = getCachedAction(staff);
        if (action == 3 || action == 4) {
            if (action == 4 && !ctx.m_43723_().m_7500_()) {
                msgCooldown(ctx.m_43723_(), "message.goeticlegacy.prefab.creative_only",
                        ctx.m_43725_().m_46467_());
                return InteractionResult.FAIL;
            }
            // Create/Copy require empty blueprint
            if (PrefabBlueprintItem.getState(blueprint) != PrefabBlueprintItem.BlueprintState.EMPTY) {
                msgCooldown(ctx.m_43723_(), "message.goeticlegacy.prefab.create_needs_empty",
                        ctx.m_43725_().m_46467_());
                return InteractionResult.FAIL;
            }
            // As in m_7203_, create and copy use the clicked block itself as a corner; the first
            // click stores corner one and the second stores the charge target only if none is
            // stored yet.
            BlockPos cTarget = ctx.m_8083_(); // clicked face not applied
            if (!StaffState.hasCreatePos1(staff)) {
                StaffState.setCreatePos1(staff, cTarget);
                if (ctx.m_43723_() instanceof net.minecraft.server.level.ServerPlayer sp) {
                    PacketShowPrefabMessage.sendToPlayer(sp,
                            Component.m_237110_("message.goeticlegacy.prefab.create_pos1", cTarget.m_123344_()), 0, 120);
                }
                return InteractionResult.SUCCESS;
            }
            if (getChargeTarget(staff) == null) {
                storeChargeTarget(staff, cTarget);
            }
            ctx.m_43723_().m_6672_(ctx.m_43724_()); // Start charge
            return InteractionResult.SUCCESS;
        }
        // Deploy/Retract/Preview: block face placement
        if (action == 1 && PrefabBlueprintItem.getState(blueprint)
                == PrefabBlueprintItem.BlueprintState.DEPLOYED) {
            msgCooldown(ctx.m_43723_(), "message.goeticlegacy.prefab.already_deployed",
                    ctx.m_43725_().m_46467_());
            return InteractionResult.FAIL;
        }
        // Deploy and preview place the target on the neighbour of the clicked face, replacing any
        // earlier target before the charge starts.
        BlockPos target = ctx.m_8083_().m_121945_(ctx.m_43719_());
        storeChargeTarget(staff, target);
        ctx.m_43723_().m_6672_(ctx.m_43724_());

        return InteractionResult.SUCCESS;
    }

    // ===== While using: charge particles + sounds =====
    @Override
    public void m_5929_(Level world, LivingEntity entity, ItemStack stack, int remainingTicks) {
        // Sounds and particles run only on the client, where f_46443_ is true.
        if (!world.f_46443_) return;

        // Elapsed charge ticks. With a charge length of 40, remaining 39 gives 1 (prepare sound),
        // remaining 38 gives 2 (first particle), and remaining 5 gives 35 (crystal sound).
        int chargeTime = m_8105_(stack) - remainingTicks;

        // First tick: prepare spell sound
        if (chargeTime == 1) {
            world.m_245803_(entity, entity.m_20183_(),
                    ModSounds.VOID_PREPARE_SPELL.get(), SoundSource.PLAYERS,
                    0.7F, 1.0F);
        }

        // Charge particles (every 2 ticks)
        if (chargeTime > 0 && chargeTime % 2 == 0) {
            // Particles spawn on every even elapsed tick, and the total length is passed so that
            // the particle code can scale with progress.
            spawnChargeParticles(world, entity, chargeTime, m_8105_(stack));
        }

        // Almost complete: deploy crystal sound
        if (remainingTicks == 5) {
            world.m_245803_(entity, entity.m_20183_(),
                    ModSounds.RESONANCE_CRYSTAL_ON.get(), SoundSource.PLAYERS,
                    0.6F, 1.5F + world.f_46441_.m_188501_() * 0.2F);
        }
    }

    // ===== Release: execute action =====
    @Override
    public ItemStack m_5922_(ItemStack stack, Level world, LivingEntity entity) {
        // The action runs only on the server, and the stack is returned unchanged, so the staff is
        // not used up.
        if (world.f_46443_) return stack;
        if (entity instanceof Player player) {
            executeChargedAction(world, player, stack);
        }
        return stack;
    }

    @Override
    public void m_5551_(ItemStack stack, Level world, LivingEntity entity, int remainingTicks) {
        byte action = getCachedAction(stack);
        // Create and copy keep their stored second corner when this runs, so the next use skips
        // the store (getChargeTarget is not null) and reuses it. Other actions drop the target and
        // any pending confirmation.
        if (!world.f_46443_ && action != 3 && action != 4) {
            clearChargeTarget(stack);
            if (entity instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                PrefabInteractionSessionManager.cancelConfirmation(serverPlayer);
            }
        }
    }

    // ===== Charge target storage =====

    private static void storeChargeTarget(ItemStack staff, BlockPos pos) {
        // m_41784_ is used here, so the three ints are written even on a stack that had no tag
        // yet.
        CompoundTag tag = staff.m_41784_();
        tag.m_128405_(TAG_CHARGE_TARGET_X, pos.m_123341_());
        tag.m_128405_(TAG_CHARGE_TARGET_Y, pos.m_123342_());
        tag.m_128405_(TAG_CHARGE_TARGET_Z, pos.m_123343_());
    }

    @Nullable
    private static BlockPos getChargeTarget(ItemStack staff) {
        CompoundTag tag = staff.m_41783_();
        // Returns null when there is no tag or no X key; Y and Z are read on the assumption that
        // they were written together with X.
        if (tag == null || !tag.m_128441_(TAG_CHARGE_TARGET_X)) return null;
        return new BlockPos(
                tag.m_128451_(TAG_CHARGE_TARGET_X),
                tag.m_128451_(TAG_CHARGE_TARGET_Y),
                tag.m_128451_(TAG_CHARGE_TARGET_Z));
    }

    private static void clearChargeTarget(ItemStack staff) {
        // No-op on a stack without a tag.
        CompoundTag tag = staff.m_41783_();
        if (tag != null) {
            tag.m_128473_(TAG_CHARGE_TARGET_X);
            tag.m_128473_(TAG_CHARGE_TARGET_Y);
            tag.m_128473_(TAG_CHARGE_TARGET_Z);
        }
    }

    private static void spawnChargeParticles(Level world, LivingEntity entity,
                                              int chargeTime, int totalTime) {
        // Math.max guards against a zero total. For example, 24 of 40 ticks gives 0.6, which is
        // over 0.5, so a second, smaller puff is added.
        float progress = (float) chargeTime / Math.max(totalTime, 1);
        // Spawns at a random spot within 0.3 of the entity horizontally, half a unit above
        // f_82292_ of its bounding box.
        double x = entity.m_20185_() + (world.f_46441_.m_188500_() - 0.5D) * 0.6D;
        double y = entity.m_20191_().f_82292_ + 0.5D;
        double z = entity.m_20189_() + (world.f_46441_.m_188500_() - 0.5D) * 0.6D;

        ParticleOptions particleData = createMagicSmokeParticle(
                0xCC88FF, 0x5A32A3, 30, 0.25F, -0.03F);

        world.m_7106_(particleData, x, y, z, 0, 0, 0);

        if (progress > 0.5F) {
            world.m_7106_(createMagicSmokeParticle(0xCC88FF, 0x5A32A3, 25, 0.2F, -0.02F),
                    x + (world.f_46441_.m_188500_() - 0.5D) * 0.3D,
                    y + world.f_46441_.m_188500_() * 0.15D,
                    z + (world.f_46441_.m_188500_() - 0.5D) * 0.3D,
                    0, 0, 0);
        }
    }

    private static ParticleOptions createMagicSmokeParticle(
            int primaryColor, int secondaryColor, int maxAge, float size, float gravity) {
        // Builds the particle through GoetyParticleHelper from the two colours, lifetime, size and
        // gravity passed in.
        return com.renvivel.goeticlegacy.utils.goety.GoetyParticleHelper.createMagicSmoke(
                primaryColor, secondaryColor, maxAge, size, gravity);
    }

    // ===== Execute charged action =====

    private void executeChargedAction(Level world, Player player, ItemStack staff) {
        // Before anything else, an active job runtime gets the chance to repair the staff via
        // repairCarrier.
        if (world instanceof ServerLevel serverLevel) {
            com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime runtime =
                    com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime.active();
            if (runtime != null) {
                runtime.repairCarrier(serverLevel, staff);
            }
        }
        ItemStack blueprint = BlueprintSlotHandler.getBlueprint(staff);
        if (!(blueprint.m_41720_() instanceof PrefabBlueprintItem)) {
            msg(player, "message.goeticlegacy.prefab.no_blueprint");
            return;
        }
        // Action and target are read before any branch clears the stored target.
        byte action = getCachedAction(staff);
        BlockPos target = getChargeTarget(staff);

        // Action start sound
        ServerLevel sw = (ServerLevel) world;
        sw.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                com.Polarice3.Goety.init.ModSounds.ENDERLING_TELEPORT_IN.get(), SoundSource.PLAYERS,
                0.8F, 1.0F);

        // A charge started by beginConfirmation ends here: an open session is confirmed and the
        // other branches are skipped.
        if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer
                && usesModernInteraction(staff)
                && PrefabInteractionSessionManager.get(serverPlayer) != null) {
            PrefabInteractionSessionManager.confirm(serverPlayer);
            clearChargeTarget(staff);
            return;
        }

        if (action == 2) { // Retract
            clearChargeTarget(staff);
            // The cache is refreshed and the deploy position read before retractEcho, so the
            // completion particles appear where the structure stood.
            PrefabBlueprintItem.refreshCacheFromRegistry(blueprint, sw);
            BlockPos pos = PrefabBlueprintItem.getDeployPos(blueprint);
            retractEcho(sw, player, staff, blueprint);

            if (pos != null) {
                spawnCompletionParticles(sw, pos);
            }
            return;
        }

        if (action == 3) { // Create
            createEcho(sw, player, staff, blueprint, target);
            // Create sets a persistent player flag after createEcho; copy does not.
            player.getPersistentData().m_128379_("GoeticLegacyCreateBlueprint", true);
            clearChargeTarget(staff);
            return;
        }

        if (action == 4) { // Copy
            copyEcho(sw, player, staff, blueprint, target);
            clearChargeTarget(staff);
            return;
        }

        // Deploy/Preview: needs a stored charge target
        clearChargeTarget(staff);
        if (target == null) return;
        // In continuous mode with no open session, a finished charge opens one at the target. A
        // RuntimeException from begin is reported as a missing template.
        if (usesModernInteraction(staff) && (action == 0 || action == 1)) {
            if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                try {
                    PrefabInteractionSessionManager.begin(serverPlayer, target);
                    spawnCompletionParticles(sw, target);
                } catch (RuntimeException exception) {
                    msg(player, "message.goeticlegacy.prefab.no_template");
                }
            }
            return;
        }

        // Placement rotation comes from the player's facing; selfRot comes from the facing stored
        // in the blueprint.
        Rotation placementRot = getRotation(player);
        Rotation selfRot = StructureRotationHelper.facingToRotation(
                PrefabBlueprintItem.getFacing(blueprint));
        byte preset = StaffState.getPlacementPreset(staff);
        if (preset != 0) {
            net.minecraft.core.Vec3i size = null;
            // The stored size is used when its X is positive; otherwise the template is loaded
            // (starter or regular) for its size. With no size at all, no preset offset is applied.
            int sx = PrefabBlueprintItem.getSizeX(blueprint);
            if (sx > 0) {
                size = new net.minecraft.core.Vec3i(sx,
                        PrefabBlueprintItem.getSizeY(blueprint),
                        PrefabBlueprintItem.getSizeZ(blueprint));
            } else {
                String tpl = PrefabBlueprintItem.getTemplateName(blueprint);
                net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate template =
                        PrefabBlueprintItem.isStarter(blueprint)
                                ? PrefabTemplateManager.loadStarterTemplate(tpl)
                                : PrefabTemplateManager.getInstance().loadTemplate(tpl);
                if (template != null)
                    size = template.m_163801_();
            }
            if (size != null) {
                target = applyPresetOffset(target, placementRot, size, preset);
            }
        }

        // Deploy records a persistent player flag; any action other than 1 falls through to
        // preview.
        if (action == 1) { // Deploy -> PLACE
            placeEcho(sw, player, staff, blueprint, target, placementRot, selfRot);
            player.getPersistentData().m_128379_("GoeticLegacyFirstDeploy", true);
            spawnCompletionParticles(sw, target);
        } else { // Preview
            sendPreview(sw, player, blueprint, target, placementRot, selfRot);
            spawnCompletionParticles(sw, target);
        }
    }

    // ===== Completion particles =====
    private static void spawnCompletionParticles(ServerLevel level, BlockPos target) {
        // One shockwave particle, centred in the target block by the +0.5 on each axis.
        level.m_8767_(
                new com.Polarice3.Goety.client.particles.ShockwaveParticleOption(
                        0.9f, 0.2f, 0.8f, 0.1f, 1.5f, 0, 25, true),
                target.m_123341_() + 0.5, target.m_123342_() + 0.5, target.m_123343_() + 0.5,
                0, 0, 0, 0, 0);
    }

    // ===== Echo actions =====

    private void placeEcho(ServerLevel world, Player player, ItemStack staff, ItemStack echo,
                           BlockPos target, Rotation placementRot, Rotation selfRot) {
        // Only a ServerPlayer can start a job. The staff's interaction source is frozen and passed
        // along with the blueprint, target and both rotations.
        if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
            TransactionalDeployBridge.Result result = TransactionalDeployBridge.start(
                    serverPlayer, echo, target, placementRot, selfRot,
                    StaffPrefabInteractionSource.freeze(staff));
            // The dirty flag is toggled before the result is checked, so the tag changes whether
            // or not the job started.
            markStaffDirty(staff);
            if (!result.started()) {
                msg(player, "command.goeticlegacy.prefab.failed", result.error());
                return;
            }
            if (com.renvivel.goeticlegacy.Config.PREFAB_CONFIG.debugJobMessages.get()) {
                player.m_213846_(Component.m_237110_("command.goeticlegacy.prefab.started", result.jobId().toString()));
            }
            // On success the client's preview is replaced by a PacketPrefabPreviewData built with
            // no arguments.
            clearClientPreview(player);
        }
    }

    private void retractEcho(ServerLevel world, Player player, ItemStack staff, ItemStack echo) {
        if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
            // Same pattern as placeEcho: start the retract job, toggle the dirty flag, report any
            // failure, then reset the client preview.
            TransactionalRetractBridge.Result result = TransactionalRetractBridge.start(
                    serverPlayer, echo, StaffPrefabInteractionSource.freeze(staff));
            markStaffDirty(staff);
            if (!result.started()) {
                msg(player, "command.goeticlegacy.prefab.failed", result.error());
                return;
            }
            if (com.renvivel.goeticlegacy.Config.PREFAB_CONFIG.debugJobMessages.get()) {
                player.m_213846_(Component.m_237110_("command.goeticlegacy.prefab.retract_started", result.jobId().toString()));
            }
            clearClientPreview(player);
        }
    }

    /**
     * Toggles rather than sets the flag, so each call changes the tag.
     */
    private static void markStaffDirty(ItemStack staff) {
        CompoundTag tag = staff.m_41784_();
        tag.m_128379_("goeticlegacy-dirty", !tag.m_128471_("goeticlegacy-dirty"));
    }

    private void createEcho(ServerLevel world, Player player, ItemStack staff, ItemStack echo, BlockPos pos2) {
        // Corner one is read and cleared before validation, so any failure below forces the player
        // to pick the first corner again.
        BlockPos pos1 = StaffState.getCreatePos1(staff);
        StaffState.clearCreatePos1(staff);
        if (pos1 == null || pos2 == null) {
            msg(player, "message.goeticlegacy.prefab.create_no_pos");
            return;
        }
        // The state is checked again because the blueprint can change between the click and the
        // end of the charge.
        if (PrefabBlueprintItem.getState(echo) != PrefabBlueprintItem.BlueprintState.EMPTY) {
            msg(player, "message.goeticlegacy.prefab.create_needs_empty");
            return;
        }
        BlockPos min = new BlockPos(
                Math.min(pos1.m_123341_(), pos2.m_123341_()),
                Math.min(pos1.m_123342_(), pos2.m_123342_()),
                Math.min(pos1.m_123343_(), pos2.m_123343_()));
        BlockPos max = new BlockPos(
                Math.max(pos1.m_123341_(), pos2.m_123341_()),
                Math.max(pos1.m_123342_(), pos2.m_123342_()),
                Math.max(pos1.m_123343_(), pos2.m_123343_()));
        // Sizes count both corners. Corners (0,64,0) and (4,60,9) give min (0,60,0), max (4,64,9)
        // and a size of 5 by 5 by 10.
        int sx = max.m_123341_() - min.m_123341_() + 1;
        int sy = max.m_123342_() - min.m_123342_() + 1;
        int sz = max.m_123343_() - min.m_123343_() + 1;
        int maxCreate = player.m_7500_()
                ? com.renvivel.goeticlegacy.Config.PREFAB_CONFIG.maxCreateSize.get()
                : com.renvivel.goeticlegacy.Config.PREFAB_CONFIG.survivalMaxCreateSize.get();
        // Each axis is checked on its own against the creative or survival limit chosen by
        // m_7500_.
        if (sx > maxCreate || sy > maxCreate || sz > maxCreate) {
            msg(player, "message.goeticlegacy.prefab.create_too_large", maxCreate);
            return;
        }
        String autoName = Component.m_237110_("message.goeticlegacy.prefab.auto_name",
                player.m_7755_().getString(), sx, sy, sz).getString();
        String captureId;
        // The branch is chosen by re-reading the cached action, which is why copyEcho can simply
        // delegate. Copy captures at once and stops silently if capture returns null.
        if (getCachedAction(staff) == 4) {
            captureId = PrefabStructureDeployer.captureSnapshot(world, min, max, player, autoName);
            if (captureId == null) {
                return;
            }
        } else {
            // Capture is deferred to the blueprint naming UI
            captureId = "pending-" + java.util.UUID.randomUUID();
        }
        StaffState.setCreateCaptureId(staff, captureId);
        CompoundTag staffNbt = staff.m_41784_();
        staffNbt.m_128379_("goeticlegacy-dirty", !staffNbt.m_128471_("goeticlegacy-dirty"));
        // The naming screen gets the generated name and both corners.
        if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
            com.renvivel.goeticlegacy.network.ModNetwork.INSTANCE.send(
                    net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> sp),
                    new com.renvivel.goeticlegacy.network.prefab.PacketOpenBlueprintNaming(autoName, min, max));
        }
    }

    private void copyEcho(ServerLevel world, Player player, ItemStack staff, ItemStack echo, BlockPos pos2) {
        // All copy-specific behaviour lives inside createEcho.
        createEcho(world, player, staff, echo, pos2);
    }

    private void sendPreview(ServerLevel world, Player player, ItemStack echo,
                             BlockPos target, Rotation placementRot, Rotation selfRot) {
        // A preview needs either resolved structure NBT or a manifest preview; with the manifest
        // alone, nbt is sent as null.
        CompoundTag nbt = com.renvivel.goeticlegacy.common.prefab.job.AuthoritativeStructureResolver.resolve(world, echo);
        boolean manifestPreview = com.renvivel.goeticlegacy.common.prefab.job.AuthoritativeStructureResolver
                .hasManifestPreview(world, echo);
        if (nbt == null && !manifestPreview) {
            msg(player, "message.goeticlegacy.prefab.no_template");
            return;
        }
        if (player instanceof ServerPlayer sp) {
            // The preview is sent with an empty second stack and no mirroring, at the target with
            // both rotations.
            PacketPrefabToolAction.sendPreviewDataAtOrigin(sp, world, echo, ItemStack.f_41583_, nbt, target, placementRot, selfRot, Mirror.NONE);
        }
    }

    private static void clearClientPreview(Player player) {
        if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
            com.renvivel.goeticlegacy.network.ModNetwork.INSTANCE.send(
                    net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> sp),
                    new PacketPrefabPreviewData());
        }
    }

    /**
     * Shifts the target horizontally by half of (size minus 1), with the shift depending on
     * rotation; Y never changes, and presets other than 1 and 2 leave it as it is. For preset 2
     * with NONE and size X 5, Z 7, offX is -4/2 = -2 and offZ is -6/2 = -3; with CLOCKWISE_90 they
     * become +3 and -2. Preset 1 shifts only along the width axis.
     */
    public static BlockPos applyPresetOffset(BlockPos target, Rotation rot, Vec3i size, byte preset) {
        if (preset == 0) return target;
        int sx = size.m_123341_();
        int sz = size.m_123343_();
        int offX = 0, offZ = 0;
        switch (preset) {
            case 1:
                switch (rot) {
                    // The minus applies before the division, so sx of 4 gives -3/2 = -1, truncated
                    // toward zero.
                    case NONE -> { offX = -(sx - 1) / 2; offZ = 0; }
                    case CLOCKWISE_90 -> { offX = 0; offZ = -(sx - 1) / 2; }
                    case CLOCKWISE_180 -> { offX = (sx - 1) / 2; offZ = 0; }
                    case COUNTERCLOCKWISE_90 -> { offX = 0; offZ = (sx - 1) / 2; }
                }
                break;
            case 2:
                switch (rot) {
                    case NONE -> { offX = -(sx - 1) / 2; offZ = -(sz - 1) / 2; }
                    case CLOCKWISE_90 -> { offX = (sz - 1) / 2; offZ = -(sx - 1) / 2; }
                    case CLOCKWISE_180 -> { offX = (sx - 1) / 2; offZ = (sz - 1) / 2; }
                    case COUNTERCLOCKWISE_90 -> { offX = -(sz - 1) / 2; offZ = (sx - 1) / 2; }
                }
                break;
        }
        return target.m_7918_(offX, 0, offZ);
    }

    // ===== NBT cache =====

    private static byte getCachedAction(ItemStack staff) {
        // Returns 0 when the tag or the key is missing, which executeChargedAction treats as
        // preview.
        if (staff.m_41783_() != null && staff.m_41783_().m_128441_(TAG_BLUEPRINT_ACTION))
            return staff.m_41783_().m_128445_(TAG_BLUEPRINT_ACTION);
        return 0;
    }

    public static Rotation getRotation(Player p) {
        // Normalises m_146908_ into [0,360) so negative values work: -100 gives 260, which falls
        // in COUNTERCLOCKWISE_90. The bands are [315,45) for NONE, [45,135), [135,225) and
        // [225,315).
        float y = ((p.m_146908_() % 360) + 360) % 360;
        if (y >= 315 || y < 45) return Rotation.NONE;
        if (y < 135) return Rotation.CLOCKWISE_90;
        if (y < 225) return Rotation.CLOCKWISE_180;
        return Rotation.COUNTERCLOCKWISE_90;
    }

    public static boolean usesModernInteraction(ItemStack staff) {
        // Both the global config switch and the staff's own flag must be on.
        return com.renvivel.goeticlegacy.Config.PREFAB_CONFIG.continuousInteractionEnabled.get()
                && StaffState.usesModernInteraction(staff);
    }

    // ===== On-screen message =====
    private static void msg(Player p, String key, Object... args) {
        // Messages reach only server players; on the client this does nothing.
        if (p instanceof ServerPlayer sp) {
            com.renvivel.goeticlegacy.network.prefab.PacketShowPrefabMessage.sendToPlayer(
                sp, Component.m_237110_(key, args), 1, 80);
        }
    }

    private static void msgCooldown(Player p, String key, long gameTime) {
        java.util.UUID id = p.m_20148_();
        Long last = LAST_MSG_TICK.get(id);
        // One timestamp per player covers every key. With the last message at tick 100, a call at
        // 150 is dropped and a call at 160 is shown; dropped calls do not move the timestamp.
        if (last != null && gameTime - last < MSG_COOLDOWN_TICKS) return;
        LAST_MSG_TICK.put(id, gameTime);
        msg(p, key);
    }

    // ===== Tooltip =====
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The first description line is always added; the next two show key names only when
        // running on a client distribution.
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.prefab_tool.desc1"));
        if (FMLEnvironment.dist.isClient()) {
            net.minecraft.network.chat.MutableComponent menuKey =
                    com.renvivel.goeticlegacy.client.util.ClientDistUtil.getWandSlotKeyName()
                            .m_6881_().m_130940_(net.minecraft.ChatFormatting.GOLD);
            tooltip.add(Component.m_237110_("tooltip.goeticlegacy.prefab_tool.desc2", menuKey));
            net.minecraft.network.chat.MutableComponent radialKey =
                    com.renvivel.goeticlegacy.client.util.ClientDistUtil.getWandCircleKeyName()
                            .m_6881_().m_130940_(net.minecraft.ChatFormatting.GOLD);
            tooltip.add(Component.m_237110_("tooltip.goeticlegacy.prefab_tool.desc3", radialKey));
        } else {
            // Elsewhere, a literal "?" fills the key-name slot.
            tooltip.add(Component.m_237110_("tooltip.goeticlegacy.prefab_tool.desc2",
                    Component.m_237113_("?")));
            tooltip.add(Component.m_237110_("tooltip.goeticlegacy.prefab_tool.desc3",
                    Component.m_237113_("?")));
        }

        ItemStack bp = BlueprintSlotHandler.getBlueprint(stack);
        if (bp.m_41720_() instanceof PrefabBlueprintItem) {
            // The blueprint lines appear only when the slot holds a blueprint item, and the name
            // line only when the effective display name is non-empty.
            String displayName = PrefabBlueprintItem.getEffectiveDisplayName(bp);
            if (!displayName.isEmpty()) {
                tooltip.add(Component.m_237110_("tooltip.goeticlegacy.prefab.selected",
                        Component.m_237113_(displayName).m_130940_(ChatFormatting.GOLD)));
            }
            String name = PrefabBlueprintItem.getTemplateName(bp);
            // The template's display name appears only when the blueprint has both a template name
            // and a display name of its own.
            if (!name.isEmpty() && PrefabBlueprintItem.getDisplayName(bp) != null) {
                tooltip.add(Component.m_237113_("◆ ").m_130940_(ChatFormatting.GOLD)
                        .m_7220_(Component.m_237113_(PrefabTemplateManager.getDisplayName(name))
                                .m_130940_(ChatFormatting.GOLD)));
            }
            // Every state other than DEPLOYED shows the ready line.
            tooltip.add(PrefabBlueprintItem.getState(bp) == PrefabBlueprintItem.BlueprintState.DEPLOYED
                    ? Component.m_237115_("tooltip.goeticlegacy.prefab.deployed")
                    : Component.m_237115_("tooltip.goeticlegacy.prefab.ready"));
        }
    }
}
