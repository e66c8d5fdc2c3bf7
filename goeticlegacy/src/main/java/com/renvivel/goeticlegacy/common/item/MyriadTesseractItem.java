/*
 * Serves as a captured-mob container whose contents live in the stack's own tag: a base storage
 * plus up to three extension slots, laid out as rows of eight columns with two rows per storage.
 * Attacking a Mob on the server hands it to MyriadDeploymentService for capture. Right-click
 * starts a charged use whose mode (selected slot, or the whole active row when sneaking) is
 * recorded in a tag flag. The per-tick handler reads that flag and deploys once the configured
 * charge time has passed. Most readers first pass the stack through
 * MyriadStorageResolver.normalizeActiveRow, which returns the active row index used for lookups.
 */
package com.renvivel.goeticlegacy.common.item;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.client.render.MyriadTesseractItemRenderer;
import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.common.myriadtesseract.EsotericTesseractAdapter;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadAddress;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadAwakening;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadDeploymentService;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadStorageResolver;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.Nullable;

public class MyriadTesseractItem extends Item {

    public static final String TAG_INTERNAL = "InternalTesseract";
    public static final String TAG_EXTENSIONS = "Extensions";
    public static final String TAG_ACTIVE_ROW = "activeRow";
    public static final String TAG_ACTIVE_OWNER = "activeOwner";
    public static final String TAG_ACTIVE_LOCAL_ROW = "activeLocalRow";
    public static final String TAG_SELECTED_COLUMN = "selectedColumn";
    public static final String TAG_AWAKENED = "awakened";
    public static final String TAG_INSTANCE_ID = "instanceId";
    public static final String TAG_LOOT_STORAGE = "LootStorage";
    /**
     * Charge-mode flag: written when a charge starts, read on every use tick, and removed on
     * refusal, completion or early release.
     */
    private static final String TAG_GROUP_DEPLOY_CHARGE = "GroupDeployCharge";
    /**
     * Shared tooltip styles for section titles, body text and highlighted values.
     */
    private static final Style TOOLTIP_SECTION = color(0xFF55FF);
    private static final Style TOOLTIP_BODY = color(0xAA00AA);
    private static final Style TOOLTIP_GOLD = color(0xFFAA00);

    /**
     * Built on first request and then reused for every stack of this item; held as Object and cast
     * back when returned.
     */
    private static Object isterRenderer;

    private static Style color(int rgb) {
        return Style.f_131099_.m_131148_(TextColor.m_131266_(rgb));
    }

    public MyriadTesseractItem() {
        super(new Properties().m_41487_(1).m_41486_().m_41497_(Rarity.EPIC));
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        super.initializeClient(consumer);
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if(isterRenderer == null) {
                    isterRenderer = new MyriadTesseractItemRenderer();
                }
                return (BlockEntityWithoutLevelRenderer)isterRenderer;
            }
        });
    }

    /**
     * The first call writes a random UUID into the stack, so every later call on the same stack
     * returns that same id.
     */
    public static UUID getOrCreateInstanceId(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        if (!tag.m_128403_(TAG_INSTANCE_ID)) {
            tag.m_128362_(TAG_INSTANCE_ID, UUID.randomUUID());
        }
        return tag.m_128342_(TAG_INSTANCE_ID);
    }

    /**
     * Only indexes 0 to 2 are valid; an out-of-range index, a missing "SlotN" key or an entry that
     * is not of tag type 10 all yield the empty stack.
     */
    public static ItemStack getExtension(ItemStack myriad, int index) {
        if (index < 0 || index >= 3) {
            return ItemStack.f_41583_;
        }
        CompoundTag extensions = myriad.m_41784_().m_128469_(TAG_EXTENSIONS);
        return extensions.m_128425_("Slot" + index, 10)
            ? ItemStack.m_41712_(extensions.m_128469_("Slot" + index))
            : ItemStack.f_41583_;
    }

    /**
     * An empty extension removes the slot key rather than storing an empty entry; out-of-range
     * indexes are ignored without error.
     */
    public static void setExtension(ItemStack myriad, int index, ItemStack extension) {
        if (index < 0 || index >= 3) {
            return;
        }
        CompoundTag root = myriad.m_41784_();
        CompoundTag extensions = root.m_128469_(TAG_EXTENSIONS);
        String key = "Slot" + index;
        if (extension.m_41619_()) {
            extensions.m_128473_(key);
        } else {
            extensions.m_128365_(key, extension.m_41739_(new CompoundTag()));
        }
        // Putting the compound back keeps the edit even when the lookup above returned a compound
        // not yet stored in the root tag.
        root.m_128365_(TAG_EXTENSIONS, extensions);
        // The active row is re-normalized after every change, so an extension edit goes through
        // the same row adjustment that readers apply.
        MyriadStorageResolver.normalizeActiveRow(myriad);
    }

    public static int selectedColumn(ItemStack stack) {
        // A missing key reads as 0, and stored values are clamped to 0..7: a stored 9 gives 7, and
        // -2 gives 0.
        return Math.max(0, Math.min(7, stack.m_41784_().m_128451_(TAG_SELECTED_COLUMN)));
    }

    /**
     * True only when the active row and selected column resolve to a storage and an entry occupies
     * the resulting local slot.
     */
    public static boolean hasSelectedServant(ItemStack stack) {
        int row = MyriadStorageResolver.normalizeActiveRow(stack);
        MyriadStorageResolver.Resolved resolved = MyriadStorageResolver.resolve(stack, new MyriadAddress(row, selectedColumn(stack)));
        return resolved != null && EsotericTesseractAdapter.at(resolved.storage(), resolved.localSlot()) != null;
    }

    public static boolean hasActiveRowServant(ItemStack stack) {
        int row = MyriadStorageResolver.normalizeActiveRow(stack);
        // Column 0 is used only to find which storage backs the row; the occupancy test below
        // covers all eight columns.
        MyriadStorageResolver.Resolved resolved = MyriadStorageResolver.resolve(stack, new MyriadAddress(row, 0));
        if (resolved == null) {
            return false;
        }
        // Odd rows use the upper half of a storage: row 3 gives local slots 8 to 15, and row 2
        // gives 0 to 7. An entry at start 6 with width 3 covers slots 6 to 8, so it counts for
        // both halves.
        int rowStart = (row & 1) * 8;
        int rowEnd = rowStart + 8;
        return EsotericTesseractAdapter.entries(resolved.storage()).stream().anyMatch(entry -> entry.start() < rowEnd && entry.start() + entry.width() > rowStart);
    }

    @Override
    public boolean onLeftClickEntity(ItemStack stack, Player player, Entity target) {
        // Returning true stops the normal attack. On the client, any Mob target returns true; on
        // the server, a failed capture returns false and lets the hit go through.
        if (player instanceof ServerPlayer serverPlayer && target instanceof Mob mob) {
            boolean captured = MyriadDeploymentService.capture(serverPlayer, stack, mob);
            if (captured) {
                player.m_5496_(SoundEvents.f_11771_, 1.0F, 0.75F);
            }
            return captured;
        }
        return target instanceof Mob;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Sneaking selects group mode, which releases the whole active row instead of the selected
        // slot.
        boolean group = player.m_6144_();
        // If the chosen mode has nothing to release, any leftover flag is cleared and use is not
        // started.
        if (group ? !hasActiveRowServant(stack) : !hasSelectedServant(stack)) {
            stack.m_41784_().m_128473_(TAG_GROUP_DEPLOY_CHARGE);
            return InteractionResultHolder.m_19098_(stack);
        }
        // Recording the mode here fixes it for the whole charge, so pressing or releasing sneak
        // mid-charge does not switch modes.
        stack.m_41784_().m_128379_(TAG_GROUP_DEPLOY_CHARGE, group);
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public int m_8105_(ItemStack stack) {
        // The per-tick handler measures elapsed charge as this value minus the remaining count.
        return 72000;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.BOW;
    }

    @Override
    public void m_5929_(Level level, LivingEntity living, ItemStack stack, int remaining) {
        boolean group = stack.m_41784_().m_128471_(TAG_GROUP_DEPLOY_CHARGE);
        int chargeTicks = group ? Config.MYRIAD_TESSERACT.groupDeploymentChargeTicks.get() : Config.MYRIAD_TESSERACT.deploymentChargeTicks.get();
        // Returns on the client side, for non-players, and until enough ticks have passed. With
        // chargeTicks 20, elapsed is 72000 minus remaining, so remaining 71980 is the first tick
        // that deploys.
        if (level.f_46443_ || !(living instanceof ServerPlayer player) || m_8105_(stack) - remaining < chargeTicks) {
            return;
        }
        // The row is normalized before deploying so the address matches the row the resolver
        // currently accepts.
        int row = MyriadStorageResolver.normalizeActiveRow(stack);
        boolean deployed;
        if (group) {
            MyriadDeploymentService.GroupDeploymentResult result = MyriadDeploymentService.deployActiveRow(player, stack, row);
            // A group release counts as successful if at least one mob came out; the item cooldown
            // applies only then, and only when the configured cooldown is positive.
            deployed = result.deployed() > 0;
            if (deployed && Config.MYRIAD_TESSERACT.groupDeploymentCooldownTicks.get() > 0) {
                player.m_36335_().m_41524_(this, Config.MYRIAD_TESSERACT.groupDeploymentCooldownTicks.get());
            }
        } else {
            deployed = MyriadDeploymentService.deploy(player, stack, new MyriadAddress(row, selectedColumn(stack)));
        }
        if (deployed) {
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11852_, player.m_5720_(), 1.0F, 1.0F);
        }
        // The flag is cleared whether or not anything was deployed, so the next charge starts from
        // the mode chosen at that press.
        stack.m_41784_().m_128473_(TAG_GROUP_DEPLOY_CHARGE);
        player.m_5810_();
    }

    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity living, int remaining) {
        // Releasing before the charge completes deploys nothing; it only drops the mode flag.
        stack.m_41784_().m_128473_(TAG_GROUP_DEPLOY_CHARGE);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        boolean awakened = MyriadAwakening.isAwakened(stack);
        int stored = countStored(stack);
        int capacity = 16;
        for (int i = 0; i < 3; i++) {
            if (EsotericTesseractAdapter.isTesseract(getExtension(stack, i))) {
                capacity += 16;
            }
        }
        // Normalizing here may write to the stack's tag while the tooltip is being built.
        int row = MyriadStorageResolver.normalizeActiveRow(stack) + 1;
        if (awakened) {
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.myriad.lore.awakened"));
        } else {
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.myriad.lore").m_130948_(TOOLTIP_BODY));
        }
        tooltip.add(Component.m_237119_());
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.myriad.brief.line1").m_130948_(TOOLTIP_BODY));
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.myriad.brief.line2").m_130948_(TOOLTIP_BODY));
        tooltip.add(Component.m_237119_());
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.myriad.contains").m_130948_(TOOLTIP_BODY).m_7220_(gold(stored + " / " + capacity)));
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.myriad.active_row").m_130948_(TOOLTIP_BODY).m_7220_(gold(toRoman(row))));
        tooltip.add(Component.m_237119_());
        // Modifier keys are read through ClientDistUtil, so the expanded sections follow the keys
        // held at the moment the tooltip is built.
        if (ClientDistUtil.hasShiftDown()) {
            addControlsTooltip(tooltip);
        } else {
            tooltip.add(Component.m_237110_("tooltip.goeticlegacy.myriad.hint.operation", gold("Shift")).m_130948_(TOOLTIP_BODY));
        }
        if (ClientDistUtil.hasAltDown()) {
            if (awakened) {
                addAwakenedTooltip(tooltip);
            } else {
                addStructureTooltip(tooltip);
            }
        } else {
            tooltip.add(Component.m_237110_("tooltip.goeticlegacy.myriad.hint.details", gold("Alt")).m_130948_(TOOLTIP_BODY));
        }
        tooltip.add(Component.m_237119_());
        tooltip.add(Component.m_237110_("tooltip.goeticlegacy.myriad.key.menu", key(ClientDistUtil.getWandSlotKeyName())).m_130948_(TOOLTIP_BODY));
        tooltip.add(Component.m_237110_("tooltip.goeticlegacy.myriad.key.radial", key(ClientDistUtil.getWandCircleKeyName())).m_130948_(TOOLTIP_BODY));
    }

    private static void addControlsTooltip(List<Component> tooltip) {
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.myriad.controls.title").m_130948_(TOOLTIP_SECTION));
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.myriad.controls.wheel.prefix").m_130948_(TOOLTIP_BODY)
            .m_7220_(key(ClientDistUtil.getWandCircleKeyName()))
            .m_7220_(gold(" + "))
            .m_7220_(Component.m_237115_("tooltip.goeticlegacy.myriad.controls.wheel.token").m_130948_(TOOLTIP_GOLD))
            .m_7220_(Component.m_237113_(" ").m_130948_(TOOLTIP_BODY))
            .m_7220_(Component.m_237115_("tooltip.goeticlegacy.myriad.controls.wheel.action").m_130948_(TOOLTIP_BODY)));
        tooltip.add(Component.m_237110_("tooltip.goeticlegacy.myriad.controls.capture", Component.m_237115_("tooltip.goeticlegacy.myriad.controls.capture.click").m_130948_(TOOLTIP_GOLD)).m_130948_(TOOLTIP_BODY));
        tooltip.add(Component.m_237110_("tooltip.goeticlegacy.myriad.controls.release", Component.m_237115_("tooltip.goeticlegacy.myriad.controls.release.click").m_130948_(TOOLTIP_GOLD)).m_130948_(TOOLTIP_BODY));
        tooltip.add(Component.m_237110_("tooltip.goeticlegacy.myriad.controls.group_release", Component.m_237115_("tooltip.goeticlegacy.myriad.controls.group_release.click").m_130948_(TOOLTIP_GOLD)).m_130948_(TOOLTIP_BODY));
    }

    private static void addStructureTooltip(List<Component> tooltip) {
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.myriad.structure.title").m_130948_(TOOLTIP_SECTION));
        tooltip.add(Component.m_237110_("tooltip.goeticlegacy.myriad.structure.row", gold("8")).m_130948_(TOOLTIP_BODY));
        tooltip.add(Component.m_237110_("tooltip.goeticlegacy.myriad.structure.rows", gold("2")).m_130948_(TOOLTIP_BODY));
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.myriad.structure.ext_intro").m_130948_(TOOLTIP_BODY));
        tooltip.add(Component.m_237110_("tooltip.goeticlegacy.myriad.structure.ext", gold("2"), gold("3")).m_130948_(TOOLTIP_BODY));
    }

    private static void addAwakenedTooltip(List<Component> tooltip) {
        tooltip.add(Component.m_237119_());
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.myriad.awakened.title").m_130948_(TOOLTIP_SECTION));
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.myriad.awakened.shelter").m_130948_(TOOLTIP_BODY));
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.myriad.awakened.recovery").m_130948_(TOOLTIP_BODY));
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.myriad.awakened.expedition").m_130948_(TOOLTIP_BODY));
        tooltip.add(Component.m_237119_());
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.myriad.awakened.lore").m_130938_(style -> style.m_131155_(true)));
    }

    private static MutableComponent gold(String text) {
        return Component.m_237113_(text).m_130948_(TOOLTIP_GOLD);
    }

    /**
     * Key names arrive as components rather than strings, so they are restyled gold instead of
     * being passed to gold().
     */
    private static MutableComponent key(Component name) {
        return name.m_6881_().m_130938_(style -> style.m_131148_(TextColor.m_131266_(ChatFormatting.GOLD.m_126665_())));
    }

    /**
     * Counts entries rather than occupied columns, so a mob spanning several columns adds 1. Rows
     * that fail to resolve add nothing.
     */
    public static int countStored(ItemStack stack) {
        int count = 0;
        for (int row : MyriadStorageResolver.availableRows(stack)) {
            MyriadStorageResolver.Resolved resolved = MyriadStorageResolver.resolve(stack, new MyriadAddress(row, 0));
            // Each storage holds two rows; count its entries once, on the even row.
            if (resolved != null && (row & 1) == 0) {
                count += EsotericTesseractAdapter.entries(resolved.storage()).size();
            }
        }
        return count;
    }

    private static String toRoman(int value) {
        // Accepts 1 through 8 only; any other value throws ArrayIndexOutOfBoundsException.
        return new String[] { "I", "II", "III", "IV", "V", "VI", "VII", "VIII" }[value - 1];
    }
}
