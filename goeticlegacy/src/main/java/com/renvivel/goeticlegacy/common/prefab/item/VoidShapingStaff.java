/*
 * Implements a staff item that holds one blueprint in a one-slot item-handler capability and turns
 * held use into charged prefab actions: placing, previewing, retracting, and capturing a region
 * into a blueprint. A use first validates the blueprint, which the server projects through
 * ConstructionCarrierService. It then records a target position in the staff's NBT and starts a
 * charge, while the client plays charge sounds and particles. When the charge completes, the
 * server reads the cached action and target back from the NBT and dispatches to the deploy,
 * retract, capture or preview helpers. Selection actions take two uses: the first stores pos1
 * through StaffState and the second stores pos2 as the charge target. When the
 * continuous-interaction config and the player's preference both allow it, preview and place run
 * as PrefabInteractionSessionManager sessions instead of one-shot charges.
 */
package com.renvivel.goeticlegacy.common.prefab.item;

import com.Polarice3.Goety.init.ModSounds;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.client.prefab.BlockTargetRenderer;
import com.renvivel.goeticlegacy.client.prefab.CreateSelectionRenderer;
import com.renvivel.goeticlegacy.client.prefab.PrefabInteractionClient;
import com.renvivel.goeticlegacy.client.render.VoidShapingStaffRenderer;
import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.common.particle.MagicSmokeParticleOption;
import com.renvivel.goeticlegacy.common.particle.ShockwaveParticleOption;
import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionChargeTimes;
import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionPhase;
import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionSession;
import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionSessionManager;
import com.renvivel.goeticlegacy.common.prefab.job.AuthoritativeStructureResolver;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;
import com.renvivel.goeticlegacy.common.prefab.job.TransactionalDeployBridge;
import com.renvivel.goeticlegacy.common.prefab.job.TransactionalRetractBridge;
import com.renvivel.goeticlegacy.common.prefab.material.ConstructionCarrierService;
import com.renvivel.goeticlegacy.common.prefab.material.DesignCaptureService;
import com.renvivel.goeticlegacy.common.prefab.request.StaffPrefabInteractionSource;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabEntityCapture;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabStructureDeployer;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabTemplateManager;
import com.renvivel.goeticlegacy.common.prefab.util.StaffPreferences;
import com.renvivel.goeticlegacy.common.prefab.util.StaffState;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketOpenBlueprintNaming;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabPreviewData;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabToolAction;
import com.renvivel.goeticlegacy.network.prefab.PacketShowPrefabMessage;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.utils.StructureRotationHelper;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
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
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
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
 * Void Shaping Staff: carries a {@link PrefabBlueprintItem} in its slot.
 * Hold right-click to charge; the cached action runs when the charge completes.
 */
public class VoidShapingStaff extends Item {

    /**
     * NBT key read by getCachedAction; when it is missing, the cached action is 0.
     */
    private static final String TAG_BLUEPRINT_ACTION = "GoeticBlueprintAction";
    /**
     * Minimum gap in game ticks between two msgCooldown messages to the same player.
     */
    private static final int MSG_COOLDOWN_TICKS = 60;
    /**
     * Last tick a cooldown message went to each player, keyed by UUID. It is static, so every
     * staff and every message key share one timer per player.
     */
    private static final Map<UUID, Long> LAST_MSG_TICK = new ConcurrentHashMap<>();
    /**
     * These three keys hold the block position captured at use time and read when the charge
     * completes. The X key alone decides whether a target exists.
     */
    private static final String TAG_CHARGE_TARGET_X = "ChargeTargetX";
    private static final String TAG_CHARGE_TARGET_Y = "ChargeTargetY";
    private static final String TAG_CHARGE_TARGET_Z = "ChargeTargetZ";

    // === Weapon attributes ===

    private final Multimap<Attribute, AttributeModifier> defaultModifiers;

    /**
     * Builds the main-hand modifier map once per item instance; getAttributeModifiers hands back
     * this same immutable map for every main-hand query.
     */
    public VoidShapingStaff() {
        super(new Properties().m_41487_(1));

        var builder = ImmutableMultimap.<Attribute, AttributeModifier>builder();
        // Both modifiers use ADDITION, so 7.0 and -2.6 are added to the attribute values as they
        // stand.
        builder.put(Attributes.f_22281_,
                new AttributeModifier(f_41374_, "Tool modifier", 7.0, AttributeModifier.Operation.ADDITION));
        builder.put(Attributes.f_22283_,
                new AttributeModifier(f_41375_, "Tool modifier", -2.6, AttributeModifier.Operation.ADDITION));
        defaultModifiers = builder.build();
    }

    /**
     * Any slot other than the main hand falls back to the default Item behaviour.
     */
    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        return slot == EquipmentSlot.MAINHAND ? defaultModifiers : super.getAttributeModifiers(slot, stack);
    }

    // === Client renderer ===

    private static Object isterRenderer;

    /**
     * Registers a client render extension whose renderer is created lazily on first request.
     */
    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        super.initializeClient(consumer);
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The renderer sits in a static field, so one instance is built on first use and
                // reused by every staff stack. The field is typed as Object and cast back on each
                // call.
                if (isterRenderer == null) {
                    isterRenderer = new VoidShapingStaffRenderer(
                            ClientDistUtil.getBlockEntityRenderDispatcher(),
                            ClientDistUtil.getEntityModelSet());
                }
                return (BlockEntityWithoutLevelRenderer) isterRenderer;
            }
        });
    }

    // === Capability: 1-slot item handler for blueprint ===

    @Nullable
    @Override
    public ICapabilityProvider initCapabilities(ItemStack stack, @Nullable CompoundTag nbt) {
        // Each stack gets its own capability wrapping a fresh one-slot handler bound to that
        // stack, so handler changes write their flags into that same stack's tag.
        return new BlueprintSlotCapability(stack);
    }

    /**
     * Exposes the one-slot handler only as the ITEM_HANDLER capability, and saves or restores the
     * slot through the handler's own NBT form.
     */
    private static class BlueprintSlotCapability implements ICapabilitySerializable<net.minecraft.nbt.Tag> {
        private final LazyOptional<IItemHandler> holder;
        private final BlueprintSlotHandler handler;

        BlueprintSlotCapability(ItemStack stack) {
            this.handler = new BlueprintSlotHandler(stack);
            // The LazyOptional always yields this same handler, so getCapability callers and
            // serializeNBT see one shared slot.
            this.holder = LazyOptional.of(() -> handler);
        }

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
            // orEmpty returns the holder only when the requested capability is ITEM_HANDLER; any
            // other capability, from any side, gets an empty optional.
            return ForgeCapabilities.ITEM_HANDLER.orEmpty(cap, holder);
        }

        @Override
        public net.minecraft.nbt.Tag serializeNBT() {
            return handler.serializeNBT();
        }

        @Override
        public void deserializeNBT(net.minecraft.nbt.Tag nbt) {
            // Requires the compound tag that serializeNBT produced, because of the cast.
            handler.deserializeNBT((CompoundTag) nbt);
        }
    }

    /** 1-slot item handler: only accepts prefab or construction blueprints. */
    public static class BlueprintSlotHandler extends ItemStackHandler {
        /**
         * The staff stack that owns this slot; content changes write their action reset and dirty
         * flag into its tag.
         */
        private final ItemStack staff;
        /**
         * Set only while setProjectedBlueprint writes the slot.
         */
        private boolean projecting;

        public BlueprintSlotHandler(ItemStack staff) {
            // One slot, index 0, which every accessor below reads.
            super(1);
            this.staff = staff;
        }

        @Override
        public boolean isItemValid(int slot, @Nonnull ItemStack stack) {
            // Any other item type is rejected, so the slot can hold only these two blueprint
            // kinds.
            return stack.m_41720_() instanceof PrefabBlueprintItem ||
                    stack.m_41720_() instanceof ConstructionBlueprintItem;
        }

        /**
         * At most one item fits in the slot, even when the blueprint would otherwise stack.
         */
        @Override
        public int getSlotLimit(int slot) { return 1; }

        @Override
        protected void onContentsChanged(int slot) {
            // Swapping the blueprint invalidates the chosen action, so the action is reset before
            // the dirty flag flips. setProjectedBlueprint relies on this order when it restores
            // the action afterwards.
            StaffState.resetBlueprintAction(staff);
            CompoundTag nbt = staff.m_41784_();
            // Flipping the flag instead of setting it makes the tag differ from its previous value
            // on each change: false becomes true, and the next change turns it back to false.
            nbt.m_128379_("goeticlegacy-dirty", !nbt.m_128471_("goeticlegacy-dirty"));
        }

        /**
         * Returns null when the stack has no item handler or its handler is of another class, such
         * as on a stack of a different item.
         */
        public static BlueprintSlotHandler get(ItemStack stack) {
            IItemHandler h = stack.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
            return h instanceof BlueprintSlotHandler b ? b : null;
        }

        public static ItemStack getBlueprint(ItemStack staff) {
            BlueprintSlotHandler h = get(staff);
            // With no handler the empty stack is returned, so callers can test the item type
            // without a null check.
            return h != null ? h.getStackInSlot(0) : ItemStack.f_41583_;
        }

        /**
         * Writes a blueprint computed elsewhere into the slot without losing the staff's chosen
         * action.
         */
        public void setProjectedBlueprint(ItemStack projected) {
            // The action is read before the write because setStackInSlot fires onContentsChanged,
            // which resets it. Restoring it afterwards keeps the player's selection across each
            // projection.
            byte action = StaffState.getBlueprintAction(staff);
            projecting = true;
            // The finally block clears the flag even if the write throws.
            try { setStackInSlot(0, projected); } finally { projecting = false; }
            StaffState.setBlueprintAction(staff, action);
            CompoundTag nbt = staff.m_41784_();
            nbt.m_128379_("goeticlegacy-dirty", !nbt.m_128471_("goeticlegacy-dirty"));
        }
    }

    /**
     * Sends the stack's tag together with the slot contents under "cap", so the slot's blueprint
     * travels with the synced tag.
     */
    @Override
    public CompoundTag getShareTag(ItemStack stack) {
        IItemHandler handler = BlueprintSlotHandler.get(stack);
        // With no tag an empty compound is used, so when a handler exists the result carries at
        // least the cap entry.
        CompoundTag nbt = stack.m_41783_() != null ? stack.m_41783_().m_6426_() : new CompoundTag();
        if (handler instanceof ItemStackHandler itemHandler) {
            nbt.m_128365_("cap", itemHandler.serializeNBT());
        }
        return nbt;
    }

    /**
     * Mirror of getShareTag: the "cap" entry is loaded into the handler before the received tag is
     * put on the stack.
     */
    @Override
    public void readShareTag(ItemStack stack, @Nullable CompoundTag nbt) {
        // A null tag is passed straight through to the stack, and the slot is left as it was.
        if (nbt == null) {
            stack.m_41751_(null);
        } else {
            IItemHandler handler = BlueprintSlotHandler.get(stack);
            if (handler instanceof ItemStackHandler itemHandler) {
                itemHandler.deserializeNBT(nbt.m_128469_("cap"));
            }
            stack.m_41751_(nbt);
        }
    }

    // === Interactions ===

    @Override
    public UseAnim m_6164_(ItemStack stack) { return UseAnim.BOW; }

    /**
     * Returns 60 for every stack, whatever the cached action. The charge length used by the
     * visuals comes from chargeDuration instead.
     */
    @Override
    public int m_8105_(ItemStack stack) { return 60; }

    /**
     * Single entry point for starting a charge, so the server and client branches hand the same
     * hand and action to PrefabInteractionChargeTimes.
     */
    private static void beginCharge(Player player, InteractionHand hand, byte action) {
        PrefabInteractionChargeTimes.beginUse(player, hand, action);
    }

    /**
     * The charge length depends on the action cached on the stack and on the player, as computed
     * by PrefabInteractionChargeTimes.forOwner.
     */
    private static int chargeDuration(Player player, ItemStack stack) {
        return PrefabInteractionChargeTimes.forOwner(
                getCachedAction(stack),
                player
        );
    }

    /**
     * Air-use path. It projects the blueprint and rejects stacks without a usable one. It then
     * handles continuous sessions for preview and place, and finally runs either the per-action
     * server checks or the client visuals.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, InteractionHand hand) {
        ItemStack staff = player.m_21120_(hand);

        ItemStack blueprint = BlueprintSlotHandler.getBlueprint(staff);
        if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
            // On the server the slot contents are replaced by the projection from
            // ConstructionCarrierService. An IOException aborts the use without a message.
            try {
                blueprint = ConstructionCarrierService.projectStaff(sp, staff);
            } catch (IOException e) {
                return InteractionResultHolder.m_19100_(staff);
            }
        }
        // Only prefab blueprints pass on the server. The client also lets construction blueprints
        // through, because it has not run the projection and still sees the raw slot item.
        if (!(blueprint.m_41720_() instanceof PrefabBlueprintItem) &&
                !(world.f_46443_ && blueprint.m_41720_() instanceof ConstructionBlueprintItem)) {
            return InteractionResultHolder.m_19098_(staff);
        }

        byte continuousAction = getCachedAction(staff);
        // Continuous mode covers only preview and place. Every other action, and every player for
        // whom usesModernInteraction is false, falls through to the charged path below.
        if (usesModernInteraction(player) && (continuousAction == StaffState.ACTION_PREVIEW || continuousAction == StaffState.ACTION_PLACE)) {
            if (!world.f_46443_ && player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                // The session is looked up fresh on each use, so the branch follows whatever
                // session the manager holds at this moment.
                PrefabInteractionSession session = PrefabInteractionSessionManager.get(serverPlayer);
                // With no session yet, the first use opens one at the hit block offset by its hit
                // face, or at the look-vector fallback scaled by 10 when no block is hit.
                if (session == null) {
                    HitResult rayTrace = player.m_19907_(20.0, 1.0F, false);
                    BlockPos target = rayTrace.m_6662_() == HitResult.Type.BLOCK
                            ? ((BlockHitResult) rayTrace).m_82425_().m_121945_(((BlockHitResult) rayTrace).m_82434_())
                            : BlockPos.m_274446_(player.m_20154_().m_82490_(10.0).m_82549_(player.m_20299_(1.0F)));
                    try {
                        PrefabInteractionSessionManager.begin(serverPlayer, target);
                    } catch (RuntimeException e) {
                        // A RuntimeException from begin is reported to the player as a missing
                        // template.
                        msg(player, "message.goeticlegacy.prefab.no_template");
                    }
                } else if (player.m_6144_()) {
                    PrefabInteractionSessionManager.cancel(serverPlayer, "cancelled");
                } else if (session.phase() != PrefabInteractionPhase.OBSERVING) {
                    if (continuousAction == StaffState.ACTION_PLACE) {
                        PrefabInteractionSessionManager.beginConfirmation(serverPlayer);
                        beginCharge(player, hand, StaffState.ACTION_PLACE);
                    } else {
                        PrefabInteractionSessionManager.cancel(serverPlayer, "preview closed");
                    }
                }
                // The server returns here in continuous mode, so neither the legacy checks nor
                // storeChargeTarget run.
                return InteractionResultHolder.m_19096_(staff);
            }
            if (world.f_46443_) {
                // The client only mirrors the place charge, so charge visuals run under the same
                // conditions the server uses to start confirmation.
                if (PrefabInteractionClient.active() && continuousAction == StaffState.ACTION_PLACE && !player.m_6144_()
                        && PrefabInteractionClient.phase() != PrefabInteractionPhase.OBSERVING) {
                    beginCharge(player, hand, StaffState.ACTION_PLACE);
                }
                return InteractionResultHolder.m_19096_(staff);
            }
        }

        if (!world.f_46443_) {
            byte action = getCachedAction(staff);
            // A running job blocks any new action. The message goes through msgCooldown, so
            // repeated use does not flood the player.
            if (PrefabStructureDeployer.hasActiveJob(player)) {
                msgCooldown(player, "message.goeticlegacy.prefab.job_in_progress", world.m_46467_());
                return InteractionResultHolder.m_19100_(staff);
            }
            // A blueprint already in the DEPLOYED state cannot be placed again; preview and
            // retract are not stopped by this check.
            if (action == StaffState.ACTION_PLACE && PrefabBlueprintItem.getState(blueprint) == PrefabBlueprintItem.BlueprintState.DEPLOYED) {
                msgCooldown(player, "message.goeticlegacy.prefab.already_deployed", world.m_46467_());
                return InteractionResultHolder.m_19100_(staff);
            }
            // Pre-charge: lock pos2 for selection creations (before long charge)
            if (StaffState.isSelectionAction(action)) {
                // COPY is refused with the creative_only message when m_7500_ is false; the other
                // selection actions skip this check.
                if (action == StaffState.ACTION_COPY && !player.m_7500_()) {
                    msgCooldown(player, "message.goeticlegacy.prefab.creative_only", world.m_46467_());
                    return InteractionResultHolder.m_19100_(staff);
                }
                // Selection actions fill a blueprint, so they need one in the EMPTY state.
                if (PrefabBlueprintItem.getState(blueprint) != PrefabBlueprintItem.BlueprintState.EMPTY) {
                    msgCooldown(player, "message.goeticlegacy.prefab.create_needs_empty", world.m_46467_());
                    return InteractionResultHolder.m_19100_(staff);
                }
                HitResult rayTrace = player.m_19907_(20.0, 1.0F, false);
                BlockPos target;
                // Selection corners use the hit block itself, not its neighbour on the hit face as
                // the place target further down does.
                if (rayTrace.m_6662_() == HitResult.Type.BLOCK) {
                    target = ((BlockHitResult) rayTrace).m_82425_();
                } else {
                    Vec3 look = player.m_20154_().m_82490_(10.0)
                            .m_82549_(player.m_20299_(1.0F));
                    target = BlockPos.m_274446_(look);
                }
                // In the two-click flow, the first use records pos1 and returns without charging,
                // so only the second use starts a charge.
                if (!StaffState.hasCreatePos1(staff)) {
                    // First click: store pos1, show message, wait for second
                    StaffState.setCreatePos1(staff, target);
                    // This message uses the display arguments 0 and 120, whereas msg uses 1 and
                    // 80.
                    if (player instanceof net.minecraft.server.level.ServerPlayer sp1) {
                        PacketShowPrefabMessage.sendToPlayer(sp1, Component.m_237110_(
                                        "message.goeticlegacy.prefab.create_pos1",
                                        target.m_123344_()), 0, 120);
                    }
                    return InteractionResultHolder.m_19096_(staff);
                }
                // pos1 already captured; an already stored pos2 is kept
                if (getChargeTarget(staff) == null) {
                    storeChargeTarget(staff, target);
                }
                beginCharge(player, hand, action);
                return InteractionResultHolder.m_19096_(staff);
            }
            // Place, preview and retract target the hit block offset by its hit face, or the
            // look-vector fallback.
            HitResult useHit = player.m_19907_(20.0, 1.0F, false);
            BlockPos target;
            if (useHit.m_6662_() == HitResult.Type.BLOCK) {
                target = ((BlockHitResult) useHit).m_82425_().m_121945_(((BlockHitResult) useHit).m_82434_());
            } else {
                Vec3 look = player.m_20154_().m_82490_(10.0)
                        .m_82549_(player.m_20299_(1.0F));
                target = BlockPos.m_274446_(look);
            }
            // Stored on the stack so that executeChargedAction can read it when the charge
            // completes, ticks later.
            storeChargeTarget(staff, target);
            beginCharge(player, hand, action);
        } else {
            // Client: sync golden box + selection lock
            byte clientAction = getCachedAction(staff);
            // Once pos1 exists, the client locks the selection box's second corner at the same
            // block the server picks, unless a lock is already in place.
            if (StaffState.isSelectionAction(clientAction) && StaffState.hasCreatePos1(staff)
                    && !CreateSelectionRenderer.isLocked()) {
                HitResult ch = player.m_19907_(20.0, 1.0F, false);
                BlockPos lockPos;
                if (ch.m_6662_() == HitResult.Type.BLOCK) {
                    lockPos = ((BlockHitResult) ch).m_82425_();
                } else {
                    Vec3 look = player.m_20154_().m_82490_(10.0).m_82549_(player.m_20299_(1.0F));
                    lockPos = BlockPos.m_274446_(look);
                }
                CreateSelectionRenderer.lockPos2(lockPos);
            }
            // Client: sync golden box for preview/deploy
            if (clientAction == StaffState.ACTION_PREVIEW || clientAction == StaffState.ACTION_PLACE) {
                HitResult ch = player.m_19907_(20.0, 1.0F, false);
                BlockPos clickPos;
                if (ch.m_6662_() == HitResult.Type.BLOCK) {
                    clickPos = ((BlockHitResult) ch).m_82425_().m_121945_(((BlockHitResult) ch).m_82434_());
                } else {
                    Vec3 look = player.m_20154_().m_82490_(10.0).m_82549_(player.m_20299_(1.0F));
                    clickPos = BlockPos.m_274446_(look);
                }
                // This only drives the client's target box; the server keeps its own target in the
                // stack tag.
                BlockTargetRenderer.setGoldenBoxPos(clickPos);
            }
            // Client: begin charge visuals — skip selection creations until pos1 is set
            if (!StaffState.isSelectionAction(clientAction) || StaffState.hasCreatePos1(staff)) {
                beginCharge(player, hand, clientAction);
            }
        }
        return InteractionResultHolder.m_19096_(staff);
    }

    /**
     * Block-use path. It mirrors the air-use path, but targets come from the clicked block and
     * face instead of a ray, and the client returns before any server checks run.
     */
    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        ItemStack staff = ctx.m_43722_();

        // Shift+right-click on a block while idle → place the staff
        if (ctx.m_43723_() != null && ctx.m_43723_().m_6144_() && !ctx.m_43723_().m_6117_()
                && !StaffState.hasCreatePos1(staff)) {
            boolean allowPlace;
            // Client and server decide separately. The client checks its own session flag, and the
            // server checks for both a session and a running job. Any other player type may not
            // place.
            if (ctx.m_43725_().f_46443_) {
                allowPlace = !PrefabInteractionClient.active();
            } else if (ctx.m_43723_() instanceof net.minecraft.server.level.ServerPlayer sp) {
                allowPlace = PrefabInteractionSessionManager.get(sp) == null
                        && !PrefabStructureDeployer.hasActiveJob(sp);
            } else {
                allowPlace = false;
            }
            if (allowPlace) {
                BlockPlaceContext blockCtx = new BlockPlaceContext(ctx);
                // Placement is delegated to the placer block item from ModItems, with a
                // BlockPlaceContext built from this use context.
                InteractionResult placed = ((net.minecraft.world.item.BlockItem)
                        ModItems.PLACED_SHAPING_STAFF_PLACER.get()).m_40576_(blockCtx);
                // When placement succeeds and m_7500_ holds, the staff stack is also shrunk by one
                // here.
                if (placed.m_19077_() && ctx.m_43723_().m_7500_()) {
                    staff.m_41774_(1);
                }
                // The placement result is returned as is, so a refused placement does not fall
                // through to the staff actions.
                return placed;
            }
            // Not idle — fall through to modern interaction block
        }

        byte continuousAction = getCachedAction(staff);
        if (usesModernInteraction(ctx.m_43723_()) && (continuousAction == StaffState.ACTION_PREVIEW || continuousAction == StaffState.ACTION_PLACE)) {
            if (!ctx.m_43725_().f_46443_ && ctx.m_43723_() instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                PrefabInteractionSession session = PrefabInteractionSessionManager.get(serverPlayer);
                if (session == null) {
                    try {
                        // The session starts on the block adjacent to the clicked face.
                        PrefabInteractionSessionManager.begin(serverPlayer, ctx.m_8083_().m_121945_(ctx.m_43719_()));
                    } catch (RuntimeException e) {
                        msg(serverPlayer, "message.goeticlegacy.prefab.no_template");
                    }
                } else if (ctx.m_43723_().m_6144_()) {
                    PrefabInteractionSessionManager.cancel(serverPlayer, "cancelled");
                } else if (session.phase() != PrefabInteractionPhase.OBSERVING) {
                    if (continuousAction == StaffState.ACTION_PLACE) {
                        PrefabInteractionSessionManager.beginConfirmation(serverPlayer);
                        beginCharge(ctx.m_43723_(), ctx.m_43724_(), StaffState.ACTION_PLACE);
                    } else {
                        PrefabInteractionSessionManager.cancel(serverPlayer, "preview closed");
                    }
                }
                // The server returns here, so the legacy charge and target storage below are
                // skipped in continuous mode.
                return InteractionResult.m_19078_(false);
            }
            if (ctx.m_43725_().f_46443_) {
                if (PrefabInteractionClient.active() && continuousAction == StaffState.ACTION_PLACE && !ctx.m_43723_().m_6144_()
                        && PrefabInteractionClient.phase() != PrefabInteractionPhase.OBSERVING) {
                    beginCharge(ctx.m_43723_(), ctx.m_43724_(), StaffState.ACTION_PLACE);
                }
                return InteractionResult.SUCCESS;
            }
        }

        if (ctx.m_43725_().f_46443_) {
            // Client: sync golden box + selection lock
            byte clientAction = getCachedAction(staff);
            if (StaffState.isSelectionAction(clientAction) && StaffState.hasCreatePos1(staff)
                    && !CreateSelectionRenderer.isLocked()) {
                // The clicked block itself becomes the locked corner, matching the server's
                // cTarget below.
                CreateSelectionRenderer.lockPos2(ctx.m_8083_());
            }
            if (clientAction == StaffState.ACTION_PREVIEW || clientAction == StaffState.ACTION_PLACE) {
                // The golden box sits on the neighbour of the clicked face, matching the server's
                // target for place and preview.
                BlockPos clickPos = ctx.m_8083_().m_121945_(ctx.m_43719_());
                BlockTargetRenderer.setGoldenBoxPos(clickPos);
            }
            if (!StaffState.isSelectionAction(clientAction) || StaffState.hasCreatePos1(staff)) {
                beginCharge(ctx.m_43723_(), ctx.m_43724_(), clientAction);
            }
            return InteractionResult.SUCCESS;
        }

        // Server only from here on, since the client has already returned.
        ItemStack blueprint = BlueprintSlotHandler.getBlueprint(staff);
        if (ctx.m_43723_() instanceof net.minecraft.server.level.ServerPlayer sp) {
            try {
                blueprint = ConstructionCarrierService.projectStaff(sp, staff);
            } catch (IOException e) {
                return InteractionResult.FAIL;
            }
        }
        // Non-prefab items pass the use on; this server path never accepts construction
        // blueprints.
        if (!(blueprint.m_41720_() instanceof PrefabBlueprintItem)) return InteractionResult.PASS;

        if (PrefabStructureDeployer.hasActiveJob(ctx.m_43723_())) {
            msgCooldown(ctx.m_43723_(), "message.goeticlegacy.prefab.job_in_progress",
                    ctx.m_43725_().m_46467_());
            return InteractionResult.FAIL;
        }
        byte action = getCachedAction(staff);
        // Here selection actions are checked before the already-deployed test, the reverse of the
        // air-use path; selection requires an EMPTY blueprint anyway.
        if (StaffState.isSelectionAction(action)) {
            if (action == StaffState.ACTION_COPY && !ctx.m_43723_().m_7500_()) {
                msgCooldown(ctx.m_43723_(), "message.goeticlegacy.prefab.creative_only",
                        ctx.m_43725_().m_46467_());
                return InteractionResult.FAIL;
            }
            if (PrefabBlueprintItem.getState(blueprint) != PrefabBlueprintItem.BlueprintState.EMPTY) {
                msgCooldown(ctx.m_43723_(), "message.goeticlegacy.prefab.create_needs_empty",
                        ctx.m_43725_().m_46467_());
                return InteractionResult.FAIL;
            }
            BlockPos cTarget = ctx.m_8083_();
            // The first click stores pos1 and stops. The second sets pos2 only if none was kept
            // from an earlier released charge.
            if (!StaffState.hasCreatePos1(staff)) {
                StaffState.setCreatePos1(staff, cTarget);
                if (ctx.m_43723_() instanceof net.minecraft.server.level.ServerPlayer sp1) {
                    PacketShowPrefabMessage.sendToPlayer(sp1, Component.m_237110_(
                                    "message.goeticlegacy.prefab.create_pos1",
                                    cTarget.m_123344_()), 0, 120);
                }
                return InteractionResult.SUCCESS;
            }
            if (getChargeTarget(staff) == null) {
                storeChargeTarget(staff, cTarget);
            }
            beginCharge(ctx.m_43723_(), ctx.m_43724_(), action);
            return InteractionResult.SUCCESS;
        }
        if (action == StaffState.ACTION_PLACE && PrefabBlueprintItem.getState(blueprint) == PrefabBlueprintItem.BlueprintState.DEPLOYED) {
            msgCooldown(ctx.m_43723_(), "message.goeticlegacy.prefab.already_deployed",
                    ctx.m_43725_().m_46467_());
            return InteractionResult.FAIL;
        }
        // Place, preview and retract target the block adjacent to the clicked face.
        BlockPos target = ctx.m_8083_().m_121945_(ctx.m_43719_());
        storeChargeTarget(staff, target);
        beginCharge(ctx.m_43723_(), ctx.m_43724_(), action);
        return InteractionResult.SUCCESS;
    }

    /**
     * Client-only charge feedback, driven by the remaining tick count. With a 40-tick duration,
     * for example, the prepare sound plays at elapsed tick 1, particles spawn on ticks 2, 4, 6 and
     * onward, and the crystal sound plays at tick 35, when 5 ticks remain.
     */
    @Override
    public void m_5929_(Level world, LivingEntity entity, ItemStack stack, int remainingTicks) {
        if (!world.f_46443_) return;
        if (entity instanceof Player player) {
            int duration = chargeDuration(player, stack);
            // Elapsed ticks come from the remaining count and the action-dependent duration, not
            // from the fixed 60 returned above.
            int chargeTime = PrefabInteractionChargeTimes.elapsedTicks(duration, remainingTicks);
            if (chargeTime == 1) {
                world.m_245803_(entity, entity.m_20183_(),
                        ModSounds.VOID_PREPARE_SPELL.get(), SoundSource.PLAYERS, 0.7F, 1.0F);
            }
            if (chargeTime > 0 && chargeTime % 2 == 0) {
                spawnChargeParticles(world, entity, chargeTime, duration);
            }
            // The crystal sound's pitch is 1.5 plus a random term scaled by 0.2.
            if (duration - chargeTime == 5) {
                world.m_245803_(entity, entity.m_20183_(),
                        ModSounds.RESONANCE_CRYSTAL_ON.get(), SoundSource.PLAYERS,
                        0.6F, 1.5F + world.f_46441_.m_188501_() * 0.2F);
            }
        }
    }

    /**
     * The action runs only on the server when the use completes. The stack is returned unchanged,
     * so finishing a charge consumes nothing.
     */
    @Override
    public ItemStack m_5922_(ItemStack stack, Level world, LivingEntity entity) {
        if (!world.f_46443_ && entity instanceof Player player) {
            executeChargedAction(world, player, stack);
        }
        return stack;
    }

    /**
     * Releasing before completion drops the stored target and any pending confirmation. Selection
     * actions are the exception: their stored pos2 survives so the next charge can reuse it.
     */
    @Override
    public void m_5551_(ItemStack stack, Level world, LivingEntity entity, int remainingTicks) {
        byte action = getCachedAction(stack);
        if (!world.f_46443_ && !StaffState.isSelectionAction(action)) {
            clearChargeTarget(stack);
            if (entity instanceof ServerPlayer serverPlayer) {
                PrefabInteractionSessionManager.cancelConfirmation(serverPlayer);
            }
        }
    }

    // === Charge state helpers ===

    private static void storeChargeTarget(ItemStack staff, BlockPos pos) {
        // Writes the three coordinates as separate ints, creating the tag if needed; an existing
        // target is overwritten.
        CompoundTag tag = staff.m_41784_();
        tag.m_128405_(TAG_CHARGE_TARGET_X, pos.m_123341_());
        tag.m_128405_(TAG_CHARGE_TARGET_Y, pos.m_123342_());
        tag.m_128405_(TAG_CHARGE_TARGET_Z, pos.m_123343_());
    }

    /**
     * Returns null when there is no tag or no X key. Y and Z are read whenever X exists, because
     * storeChargeTarget writes all three together.
     */
    @Nullable
    private static BlockPos getChargeTarget(ItemStack staff) {
        CompoundTag tag = staff.m_41783_();
        if (tag != null && tag.m_128441_(TAG_CHARGE_TARGET_X))
            return new BlockPos(tag.m_128451_(TAG_CHARGE_TARGET_X),
                    tag.m_128451_(TAG_CHARGE_TARGET_Y),
                    tag.m_128451_(TAG_CHARGE_TARGET_Z));
        return null;
    }

    /**
     * Removes all three keys; a stack without a tag is left untouched.
     */
    private static void clearChargeTarget(ItemStack staff) {
        CompoundTag tag = staff.m_41783_();
        if (tag != null) {
            tag.m_128473_(TAG_CHARGE_TARGET_X);
            tag.m_128473_(TAG_CHARGE_TARGET_Y);
            tag.m_128473_(TAG_CHARGE_TARGET_Z);
        }
    }

    /**
     * Charge progress decides how much smoke appears. At tick 30 of 40, for example, progress is
     * 0.75, so a second puff is added near the first; at tick 10 only one is emitted. Math.max
     * keeps a zero total from dividing by zero.
     */
    private static void spawnChargeParticles(Level world, LivingEntity entity, int chargeTime, int totalTime) {
        float progress = (float) chargeTime / Math.max(totalTime, 1);

        // X and Z are jittered by up to 0.3 either side of the entity.
        double x = entity.m_20185_() + (world.f_46441_.m_188500_() - 0.5) * 0.6;
        double y = entity.m_20191_().f_82292_ + 0.5;
        double z = entity.m_20189_() + (world.f_46441_.m_188500_() - 0.5) * 0.6;

        // Both puffs share their colours. The later one lives 25 instead of 30, is smaller, and
        // uses a gravity of -0.02 instead of -0.03.
        world.m_7106_(createMagicSmokeParticle(0xCC88FF, 0x5A32A3, 30, 0.25F, -0.03F),
                x, y, z, 0, 0, 0);

        if (progress > 0.5F) {
            world.m_7106_(createMagicSmokeParticle(0xCC88FF, 0x5A32A3, 25, 0.2F, -0.02F),
                    x + (world.f_46441_.m_188500_() - 0.5) * 0.3,
                    y + world.f_46441_.m_188500_() * 0.15,
                    z + (world.f_46441_.m_188500_() - 0.5) * 0.3,
                    0, 0, 0);
        }
    }

    /**
     * Builds the smoke option from the given colours, lifetime, size and gravity.
     */
    private static net.minecraft.core.particles.ParticleOptions createMagicSmokeParticle(
            int color, int fadeTo, int ageDuration, float size, float gravity) {
        return new MagicSmokeParticleOption(color, fadeTo, ageDuration, size, gravity);
    }

    // === Charge completion ===

    private void executeChargedAction(Level world, Player player, ItemStack staff) {
        // Server side: let the active job runtime repair the carrier
        if (world instanceof ServerLevel serverLevel) {
            // Runs before the blueprint is projected, so the projection below reads the carrier
            // after any repair by the active runtime; with no runtime the step is skipped.
            var rt = PrefabJobRuntime.active();
            if (rt != null)
                rt.repairCarrier(serverLevel, staff);
        }

        // Same projection as at use time, but here an IOException is shown to the player with its
        // message before returning.
        ItemStack blueprint = BlueprintSlotHandler.getBlueprint(staff);
        if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
            try { blueprint = ConstructionCarrierService.projectStaff(sp, staff); }
            catch (IOException e) { msg(player, e.getMessage()); return; }
        }
        // The slot can change between use and completion, so the blueprint is checked again.
        if (!(blueprint.m_41720_() instanceof PrefabBlueprintItem)) {
            msg(player, "message.goeticlegacy.prefab.no_blueprint");
            return;
        }
        byte action = getCachedAction(staff);
        // May be null when no target was stored or it has been cleared; each branch below handles
        // that itself.
        BlockPos target = getChargeTarget(staff);

        // The cast holds because this method is only called from the server branch of m_5922_.
        ServerLevel sw = (ServerLevel) world;
        sw.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                ModSounds.ENDERLING_TELEPORT_IN.get(), SoundSource.PLAYERS, 0.8f, 1.0f);

        // An open continuous session takes priority over the cached action: completion confirms
        // the session and clears the target.
        if (player instanceof ServerPlayer serverPlayer
                && usesModernInteraction(player)
                && PrefabInteractionSessionManager.get(serverPlayer) != null) {
            PrefabInteractionSessionManager.confirm(serverPlayer);
            clearChargeTarget(staff);
            return;
        }

        // Retract ignores the stored target and works from the deploy position recorded on the
        // blueprint, refreshed from the registry first. Particles are skipped when that position
        // is null.
        if (action == StaffState.ACTION_RETRACT) {
            clearChargeTarget(staff);
            PrefabBlueprintItem.refreshCacheFromRegistry(blueprint, sw);
            BlockPos pos = PrefabBlueprintItem.getDeployPos(blueprint);
            retractEcho(sw, player, staff, blueprint);
            if (pos != null) spawnCompletionParticles(sw, pos);
            return;
        }
        // Create hands the stored pos2 to createEcho and afterwards sets a persistent player flag.
        if (action == StaffState.ACTION_CREATE) {
            createEcho(sw, player, staff, blueprint, target);
            player.getPersistentData().m_128379_("GoeticLegacyCreateBlueprint", true);
            clearChargeTarget(staff);
            return;
        }
        if (action == StaffState.ACTION_COPY) {
            copyEcho(sw, player, staff, blueprint, target);
            clearChargeTarget(staff);
            return;
        }
        if (action == StaffState.ACTION_TRACE) {
            traceEcho(sw, player, staff, blueprint, target);
            clearChargeTarget(staff);
            return;
        }
        // Preview and place need a target; without one the charge ends silently.
        clearChargeTarget(staff);
        if (target == null) return;
        // In continuous mode, a completed preview or place charge opens a session at the target
        // instead of placing.
        if (usesModernInteraction(player) && (action == StaffState.ACTION_PREVIEW || action == StaffState.ACTION_PLACE)) {
            if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                try {
                    PrefabInteractionSessionManager.begin(serverPlayer, target);
                    spawnCompletionParticles(sw, target);
                } catch (RuntimeException e) {
                    msg(player, "message.goeticlegacy.prefab.no_template");
                }
            }
            return;
        }
        // The placement rotation comes from the player's facing through getRotation, and the self
        // rotation from the facing recorded on the blueprint.
        Rotation placementRot = getRotation(player);
        Rotation selfRot = StructureRotationHelper.facingToRotation(PrefabBlueprintItem.getFacing(blueprint));
        byte preset = StaffState.getPlacementPreset(staff);
        // Non-corner presets need the structure size. It comes from the blueprint's recorded size
        // when its X is positive, and otherwise from loading the starter or saved template. If
        // neither yields a size, the target stays at the corner.
        if (preset != StaffState.PRESET_CORNER) {
            Vec3i size = null;
            int sx = PrefabBlueprintItem.getSizeX(blueprint);
            if (sx > 0) {
                size = new Vec3i(sx, PrefabBlueprintItem.getSizeY(blueprint), PrefabBlueprintItem.getSizeZ(blueprint));
            } else {
                String tpl = PrefabBlueprintItem.getTemplateName(blueprint);
                StructureTemplate template = PrefabBlueprintItem.isStarter(blueprint)
                        ? PrefabTemplateManager.loadStarterTemplate(tpl)
                        : PrefabTemplateManager.getInstance().loadTemplate(tpl);
                if (template != null) size = template.m_163801_();
            }
            if (size != null) target = applyPresetOffset(target, placementRot, size, preset);
        }
        // Place starts a transactional deploy job and sets a first-deploy flag, while any other
        // action reaching here sends a preview. Both spawn the completion shockwave at the
        // possibly shifted target.
        if (action == StaffState.ACTION_PLACE) {
            placeEcho(sw, player, staff, blueprint, target, placementRot, selfRot);
            player.getPersistentData().m_128379_("GoeticLegacyFirstDeploy", true);
            spawnCompletionParticles(sw, target);
        } else {
            sendPreview(sw, player, blueprint, target, placementRot, selfRot);
            spawnCompletionParticles(sw, target);
        }
    }

    /**
     * Emits one shockwave centred on the target block through the server level.
     */
    private static void spawnCompletionParticles(ServerLevel level, BlockPos target) {
        level.m_8767_(new ShockwaveParticleOption(0.9F, 0.2F, 0.8F, 0.1F, 1.5F, 0, 25, true),
                target.m_123341_() + 0.5, target.m_123342_() + 0.5, target.m_123343_() + 0.5,
                0, 0, 0, 0, 0);
    }

    /**
     * Starts a deploy job through TransactionalDeployBridge, with the player's interaction source
     * frozen at this moment; players that are not server players cause nothing.
     */
    private void placeEcho(ServerLevel world, Player player, ItemStack staff, ItemStack echo,
                            BlockPos target, Rotation placementRot, Rotation selfRot) {
        if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
            TransactionalDeployBridge.Result result = TransactionalDeployBridge.start(
                    serverPlayer,
                    echo,
                    target,
                    placementRot,
                    selfRot,
                    StaffPrefabInteractionSource.freeze(player)
            );
            // The staff is marked dirty before the result is checked, so the stack changes whether
            // or not the job started.
            markStaffDirty(staff);
            if (!result.started()) {
                msg(player, "command.goeticlegacy.prefab.failed", result.error());
                return;
            }
            // Job ids are shown only when the debug config option is on.
            if (Config.read(Config.PREFAB_CONFIG.debugJobMessages)) {
                player.m_213846_(Component.m_237110_(
                        "command.goeticlegacy.prefab.started",
                        result.jobId().toString()
                ));
            }
            // The client's preview is cleared only once a job has actually started.
            clearClientPreview(player);
            return;
        }
    }

    /**
     * Same flow as placeEcho, for retraction. No target or rotation is passed, because the bridge
     * works from the blueprint.
     */
    private void retractEcho(ServerLevel world, Player player, ItemStack staff, ItemStack echo) {
        if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
            TransactionalRetractBridge.Result result = TransactionalRetractBridge.start(
                    serverPlayer,
                    echo,
                    StaffPrefabInteractionSource.freeze(player)
            );
            markStaffDirty(staff);
            if (!result.started()) {
                msg(player, "command.goeticlegacy.prefab.failed", result.error());
                return;
            }
            if (Config.read(Config.PREFAB_CONFIG.debugJobMessages)) {
                player.m_213846_(Component.m_237110_(
                        "command.goeticlegacy.prefab.retract_started",
                        result.jobId().toString()
                ));
            }
            clearClientPreview(player);
            return;
        }
    }

    /** Toggles a dirty flag so the staff's NBT changes and gets resynced. */
    private static void markStaffDirty(ItemStack staff) {
        CompoundTag tag = staff.m_41784_();
        tag.m_128379_("goeticlegacy-dirty", !tag.m_128471_("goeticlegacy-dirty"));
    }

    /**
     * Turns the two stored corners into a capture request. pos1 is cleared first, so every exit,
     * including the early failures, forces a new first click.
     */
    private void createEcho(ServerLevel world, Player player, ItemStack staff, ItemStack echo, BlockPos pos2) {
        BlockPos pos1 = StaffState.getCreatePos1(staff);
        StaffState.clearCreatePos1(staff);
        if (pos1 == null || pos2 == null) {
            msg(player, "message.goeticlegacy.prefab.create_no_pos");
            return;
        }
        if (PrefabBlueprintItem.getState(echo) != PrefabBlueprintItem.BlueprintState.EMPTY) {
            msg(player, "message.goeticlegacy.prefab.create_needs_empty");
            return;
        }
        // The corners may come in any order. For example, pos1 (0,64,0) and pos2 (3,60,-2) give
        // min (0,60,-2), max (3,64,0) and an inclusive size of 4 by 5 by 3.
        BlockPos min = new BlockPos(Math.min(pos1.m_123341_(), pos2.m_123341_()),
                Math.min(pos1.m_123342_(), pos2.m_123342_()),
                Math.min(pos1.m_123343_(), pos2.m_123343_()));
        BlockPos max = new BlockPos(Math.max(pos1.m_123341_(), pos2.m_123341_()),
                Math.max(pos1.m_123342_(), pos2.m_123342_()),
                Math.max(pos1.m_123343_(), pos2.m_123343_()));
        int sx = max.m_123341_() - min.m_123341_() + 1;
        int sy = max.m_123342_() - min.m_123342_() + 1;
        int sz = max.m_123343_() - min.m_123343_() + 1;
        // The limit depends on m_7500_: maxCreateSize when it holds, survivalMaxCreateSize
        // otherwise. Exceeding the limit on any one axis rejects the whole region.
        int maxCreate = player.m_7500_()
                ? Config.read(Config.PREFAB_CONFIG.maxCreateSize)
                : Config.read(Config.PREFAB_CONFIG.survivalMaxCreateSize);
        if (sx > maxCreate || sy > maxCreate || sz > maxCreate) {
            msg(player, "message.goeticlegacy.prefab.create_too_large", maxCreate);
            return;
        }
        // The suggested name is the localised auto_name text, filled with the player's name and
        // the three sizes.
        String autoName = Component.m_237110_("message.goeticlegacy.prefab.auto_name",
                player.m_7755_().getString(), sx, sy, sz).getString();
        // Whether to capture entities is decided now and saved on the staff, so the later naming
        // step uses the same choice.
        boolean captureAllEntities = player instanceof ServerPlayer serverPlayer
                && PrefabEntityCapture.effectiveCaptureAll(serverPlayer);
        String captureId;
        // copyEcho delegates here, so the cached action tells the two apart. COPY snapshots the
        // region immediately and stops if the snapshot returns null, while CREATE only reserves a
        // pending id.
        if (getCachedAction(staff) == StaffState.ACTION_COPY) {
            captureId = PrefabStructureDeployer.captureSnapshot(world, min, max, player, autoName,
                    captureAllEntities);
            if (captureId == null) {
                return;
            }
        } else {
            captureId = "pending-" + UUID.randomUUID();
        }
        // The id and the entity choice stay on the staff for the naming step that the packet below
        // opens.
        StaffState.setCreateCaptureId(staff, captureId);
        StaffState.setCreateCaptureAllEntities(staff, captureAllEntities);
        CompoundTag staffNbt = staff.m_41784_();
        staffNbt.m_128379_("goeticlegacy-dirty", !staffNbt.m_128471_("goeticlegacy-dirty"));
        // The naming screen receives the suggested name and both corners.
        if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
            ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> sp),
                    new PacketOpenBlueprintNaming(autoName, min, max));
        }
    }

    /**
     * COPY shares createEcho entirely; the only difference lies in createEcho's action check.
     */
    private void copyEcho(ServerLevel world, Player player, ItemStack staff, ItemStack echo, BlockPos pos2) {
        createEcho(world, player, staff, echo, pos2);
    }

    /**
     * Captures a design into the held staff via DesignCaptureService. Like createEcho it clears
     * pos1 up front, and it needs a server player, both corners and an EMPTY blueprint.
     */
    private void traceEcho(ServerLevel world, Player player, ItemStack staff, ItemStack echo, BlockPos pos2) {
        BlockPos pos1 = StaffState.getCreatePos1(staff);
        StaffState.clearCreatePos1(staff);
        if (!(player instanceof net.minecraft.server.level.ServerPlayer serverPlayer)
                || pos1 == null || pos2 == null) {
            msg(player, "message.goeticlegacy.prefab.create_no_pos");
            return;
        }
        if (PrefabBlueprintItem.getState(echo) != PrefabBlueprintItem.BlueprintState.EMPTY) {
            msg(player, "message.goeticlegacy.prefab.create_needs_empty");
            return;
        }
        try {
            DesignCaptureService.captureHeld(serverPlayer, staff, pos1, pos2);
            player.getPersistentData().m_128379_("GoeticLegacyTraceBlueprint", true);
        } catch (IOException | IllegalStateException failure) {
            msg(player, "command.goeticlegacy.prefab.failed", failure.getMessage());
        }
    }

    /**
     * Builds the preview from AuthoritativeStructureResolver. A null NBT is accepted when a
     * manifest preview exists; when both are missing, the player gets the no-template message.
     */
    private void sendPreview(ServerLevel world, Player player, ItemStack echo, BlockPos target,
                              Rotation placementRot, Rotation selfRot) {
        CompoundTag nbt;
        nbt = AuthoritativeStructureResolver.resolve(world, echo);
        boolean manifestPreview = AuthoritativeStructureResolver.hasManifestPreview(world, echo);
        if (nbt == null && !manifestPreview) {
            msg(player, "message.goeticlegacy.prefab.no_template");
            return;
        }
        if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
            // Sent anchored at the target, with an empty second stack and no mirroring.
            PacketPrefabToolAction.sendPreviewDataAtOrigin(sp, world, echo, ItemStack.f_41583_,
                    nbt, target, placementRot, selfRot, Mirror.NONE);
        }
    }

    /**
     * Sends an empty PacketPrefabPreviewData to the player to drop any shown preview.
     */
    private static void clearClientPreview(Player player) {
        if (player instanceof ServerPlayer sp) {
            ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> sp),
                    new PacketPrefabPreviewData());
        }
    }

    /**
     * Shifts the target by the placement preset.
     * Preset 1 centers the structure's width on the target; preset 2 centers it on both horizontal axes.
     */
    public static BlockPos applyPresetOffset(BlockPos target, Rotation rot, Vec3i size, byte preset) {
        // The corner preset needs no shift, and an unknown preset ends up unshifted through the
        // default branch below.
        if (preset == StaffState.PRESET_CORNER) return target;
        // Height is ignored; only X and Z offsets are computed.
        int sx = size.m_123341_();
        int sz = size.m_123343_();
        int offX = 0, offZ = 0;

        switch (preset) {
            // Front middle centres the width along the axis that the rotation maps X onto. With
            // NONE, sx 5 gives offX -2, and sx 4 gives -(3/2) = -1 through integer division, so
            // even widths reach one block further towards positive X.
            case StaffState.PRESET_FRONT_MIDDLE -> {
                switch (rot) {
                    case NONE -> { offX = (0 - (sx - 1) / 2); offZ = 0; }
                    case CLOCKWISE_90 -> { offX = 0; offZ = (0 - (sx - 1) / 2); }
                    case CLOCKWISE_180 -> { offX = ((sx - 1) / 2); offZ = 0; }
                    case COUNTERCLOCKWISE_90 -> { offX = 0; offZ = ((sx - 1) / 2); }
                }
            }
            // Centre shifts on both axes and swaps which size feeds X and which feeds Z for
            // quarter turns. For example, sx 5 and sz 7 with CLOCKWISE_90 give offX 3 and offZ -2.
            case StaffState.PRESET_CENTER -> {
                switch (rot) {
                    case NONE -> { offX = (0 - (sx - 1) / 2); offZ = (0 - (sz - 1) / 2); }
                    case CLOCKWISE_90 -> { offX = (sz - 1) / 2; offZ = (0 - (sx - 1) / 2); }
                    case CLOCKWISE_180 -> { offX = ((sx - 1) / 2); offZ = ((sz - 1) / 2); }
                    case COUNTERCLOCKWISE_90 -> { offX = (0 - (sz - 1) / 2); offZ = ((sx - 1) / 2); }
                }
            }
            default -> {}
        }
        return target.m_7918_(offX, 0, offZ);
    }

    /**
     * Returns 0 when there is no tag or no action key.
     */
    private static byte getCachedAction(ItemStack staff) {
        if (staff.m_41783_() != null && staff.m_41783_().m_128441_(TAG_BLUEPRINT_ACTION))
            return staff.m_41783_().m_128445_(TAG_BLUEPRINT_ACTION);
        return 0;
    }

    // === Rotation ===

    public static Rotation getRotation(Player p) {
        // Normalises the value from m_146908_ into the range 0 up to 360, then buckets it into
        // quarter turns. For example, -100 gives (-100 % 360 + 360) % 360 = 260, which lands in
        // COUNTERCLOCKWISE_90; 44 gives NONE and 45 gives CLOCKWISE_90.
        float y = ((p.m_146908_() % 360) + 360) % 360;
        if (y >= 315 || y < 45) return Rotation.NONE;
        else if (y < 135) return Rotation.CLOCKWISE_90;
        else if (y < 225) return Rotation.CLOCKWISE_180;
        else return Rotation.COUNTERCLOCKWISE_90;
    }

    /**
     * Continuous mode needs the config switch on and the player's StaffPreferences value, read
     * with default 0, to equal 0. A null player, which a use context can supply, always takes the
     * legacy path.
     */
    public static boolean usesModernInteraction(Player player) {
        if (player == null) {
            return false;
        }
        return Config.read(Config.PREFAB_CONFIG.continuousInteractionEnabled)
                && StaffPreferences.value(
                        player,
                        0
                ) == 0;
    }

    // === Messages ===

    private static void msg(Player p, String key, Object... args) {
        // Only server players are messaged; calls with any other player do nothing. The display
        // arguments are 1 and 80.
        if (p instanceof net.minecraft.server.level.ServerPlayer sp) {
            PacketShowPrefabMessage.sendToPlayer(sp, Component.m_237110_(key, args), 1, 80);
        }
    }

    /**
     * Throttles per player, not per key. A message at tick 100 blocks every key until tick 160; a
     * request at tick 150 is dropped and does not reset the timer.
     */
    private static void msgCooldown(Player p, String key, long gameTime) {
        UUID id = p.m_20148_();
        Long last = LAST_MSG_TICK.get(id);
        if (last == null || gameTime - last >= MSG_COOLDOWN_TICKS) {
            LAST_MSG_TICK.put(id, gameTime);
            msg(p, key);
        }
    }

    // === Tooltip ===

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The three key hints show the bound key names in gold on the client; elsewhere a literal
        // "?" is shown.
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.prefab_tool.desc1"));
        if (FMLEnvironment.dist.isClient()) {
            Component menuKey = ClientDistUtil.getToolMenuKeyName().m_6881_()
                    .m_130940_(ChatFormatting.GOLD);
            tooltip.add(Component.m_237110_(
                    "tooltip.goeticlegacy.prefab_tool.desc2", menuKey));

            Component radialKey = ClientDistUtil.getToolRadialKeyName().m_6881_()
                    .m_130940_(ChatFormatting.GOLD);
            tooltip.add(Component.m_237110_(
                    "tooltip.goeticlegacy.prefab_tool.desc3", radialKey));

            Component packKey = ClientDistUtil.getEchoesPackKeyName().m_6881_()
                    .m_130940_(ChatFormatting.GOLD);
            tooltip.add(Component.m_237110_(
                    "tooltip.goeticlegacy.prefab_tool.desc4", packKey));
        } else {
            tooltip.add(Component.m_237110_(
                    "tooltip.goeticlegacy.prefab_tool.desc2", Component.m_237113_("?")));
            tooltip.add(Component.m_237110_(
                    "tooltip.goeticlegacy.prefab_tool.desc3", Component.m_237113_("?")));
            tooltip.add(Component.m_237110_(
                    "tooltip.goeticlegacy.prefab_tool.desc4", Component.m_237113_("?")));
        }
        // Blueprint details appear only when the slot holds a prefab blueprint; a construction
        // blueprint adds nothing.
        ItemStack bp = BlueprintSlotHandler.getBlueprint(stack);
        if (bp.m_41720_() instanceof PrefabBlueprintItem) {
            Component displayName = PrefabBlueprintItem.getEffectiveDisplayComponent(bp);
            if (!displayName.getString().isEmpty()) {
                tooltip.add(Component.m_237110_(
                        "tooltip.goeticlegacy.prefab.selected",
                        displayName.m_6881_().m_130940_(ChatFormatting.GOLD)));
            }
            // The gold diamond line appears only for captured blueprints that have both a template
            // name and a display name.
            String name = PrefabBlueprintItem.getTemplateName(bp);
            if (!name.isEmpty() && PrefabBlueprintItem.getDisplayName(bp) != null
                    && "captured".equals(PrefabBlueprintItem.getSourceType(bp))) {
                tooltip.add(Component.m_237113_("◆ ").m_130940_(ChatFormatting.GOLD)
                        .m_7220_(Component.m_237113_(PrefabTemplateManager.getDisplayName(name))
                                .m_130940_(ChatFormatting.GOLD)));
            }
            // Every prefab blueprint ends with either the deployed line or the ready line.
            tooltip.add(PrefabBlueprintItem.getState(bp) == PrefabBlueprintItem.BlueprintState.DEPLOYED
                    ? Component.m_237115_("tooltip.goeticlegacy.prefab.deployed")
                    : Component.m_237115_("tooltip.goeticlegacy.prefab.ready"));
        }
    }
}
