/*
 * Item that captures mobs on left-click and releases them by holding right-click, keeping the
 * servants in the stack's NBT through the Myriad storage helpers. Servants are addressed by row
 * and column. The active row is normalized by MyriadStorageResolver, the column is kept in the
 * stack tag, and up to three extension stacks under Extensions can add further owners of capacity.
 * Right-click records in the tag whether this is a group (sneaking) or single release and starts
 * the use. The per-tick use hook reads that flag, waits for the configured charge, deploys once
 * and clears it, and releasing early also clears it.
 */
package com.renvivel.goeticlegacy.common.item;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.client.render.MyriadTesseractItemRenderer;
import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryContainerPolicy;
import com.renvivel.goeticlegacy.common.myriadtesseract.EsotericTesseractAdapter;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadAddress;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadAwakening;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadDeploymentService;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadServantStorage;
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
    /**
     * Public NBT keys, so other classes read and write the same entries on the stack.
     */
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
     * Set only while a use is in progress, so the per-tick hook knows which release mode the
     * right-click chose.
     */
    private static final String TAG_GROUP_DEPLOY_CHARGE = "GroupDeployCharge";
    /**
     * Tooltip styles hold only a text color, taken from the chat formatting palette.
     */
    private static final Style TOOLTIP_SECTION = color(ChatFormatting.LIGHT_PURPLE.m_126665_());
    private static final Style TOOLTIP_BODY = color(ChatFormatting.DARK_PURPLE.m_126665_());
    private static final Style TOOLTIP_GOLD = color(ChatFormatting.GOLD.m_126665_());

    private static Style color(int rgb) {
        return Style.f_131099_.m_131148_(TextColor.m_131266_(rgb));
    }

    /**
     * One renderer is created lazily and shared by every stack. It is held as Object and cast when
     * returned.
     */
    private static Object isterRenderer;

    public MyriadTesseractItem() {
        // Unstackable, fire resistant, epic rarity.
        super(new Properties().m_41487_(1).m_41486_().m_41497_(Rarity.EPIC));
    }

    @Override
    public CompoundTag getShareTag(ItemStack stack) {
        // The tag sent to clients is a compacted form of the full tag, which may be null on a
        // stack with no tag.
        return MyriadServantStorage.compactItemTag(stack.m_41783_());
    }

    @Override
    public void readShareTag(ItemStack stack, @Nullable CompoundTag nbt) {
        // The received tag replaces the stack's whole tag, and a null clears it.
        stack.m_41751_(nbt == null ? null : nbt);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        super.initializeClient(consumer);
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (isterRenderer == null) isterRenderer = new MyriadTesseractItemRenderer();
                return (MyriadTesseractItemRenderer) isterRenderer;
            }
        });
    }

    /**
     * The first call writes a random UUID, creating the tag if needed. Every later call returns
     * that same id.
     */
    public static UUID getOrCreateInstanceId(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        if (!tag.m_128403_(TAG_INSTANCE_ID)) tag.m_128362_(TAG_INSTANCE_ID, UUID.randomUUID());
        return tag.m_128342_(TAG_INSTANCE_ID);
    }

    public static ItemStack getExtension(ItemStack myriad, int index) {
        // Only extension slots 0 to 2 exist, and any other index yields the empty stack.
        if (index < 0 || index >= 3) return ItemStack.f_41583_;
        // Reading creates an empty root tag on a stack that has none, but a missing Extensions
        // entry gives a detached compound.
        CompoundTag extensions = myriad.m_41784_().m_128469_(TAG_EXTENSIONS);
        // A slot counts only if it is stored as a compound. Otherwise the slot reads as empty.
        return extensions.m_128425_("Slot" + index, 10)
                ? ItemStack.m_41712_(extensions.m_128469_("Slot" + index))
                : ItemStack.f_41583_;
    }

    public static void setExtension(ItemStack myriad, int index, ItemStack extension) {
        if (index < 0 || index >= 3) return;
        CompoundTag root = myriad.m_41784_();
        CompoundTag extensions = root.m_128469_(TAG_EXTENSIONS);
        String key = "Slot" + index;
        // An empty stack removes the slot entry instead of saving an empty item.
        if (extension.m_41619_()) extensions.m_128473_(key);
        else extensions.m_128365_(key, extension.m_41739_(new CompoundTag()));
        // Writing the compound back is needed because, when Extensions was missing, the compound
        // read above is not attached to the root.
        root.m_128365_(TAG_EXTENSIONS, extensions);
        // The active row is rechecked after every change, including removals, because the set of
        // owners may have changed.
        MyriadStorageResolver.normalizeActiveRow(myriad);
    }

    public static int selectedColumn(ItemStack stack) {
        // The column is clamped to 0..7, and a missing tag reads as 0. For example, a stored 9
        // gives 7 and a stored -2 gives 0.
        return Math.max(0, Math.min(7, stack.m_41784_().m_128451_(TAG_SELECTED_COLUMN)));
    }

    public static boolean hasSelectedServant(ItemStack stack) {
        // Normalizing may also rewrite the stored row. The returned row is then paired with the
        // selected column.
        int row = MyriadStorageResolver.normalizeActiveRow(stack);
        MyriadStorageResolver.Resolved resolved = MyriadStorageResolver.resolve(stack, new MyriadAddress(row, selectedColumn(stack)));
        // A null resolve means the address maps to no storage. Otherwise the slot counts only if
        // some entry covers it.
        return resolved != null && EsotericTesseractAdapter.covering(resolved.storage(), resolved.localSlot()) != null;
    }

    public static boolean hasActiveRowServant(ItemStack stack) {
        int row = MyriadStorageResolver.normalizeActiveRow(stack);
        // Column 0 is used only to locate the row's storage and local slot. The check then looks
        // at every entry in that row.
        MyriadStorageResolver.Resolved resolved = MyriadStorageResolver.resolve(stack, new MyriadAddress(row, 0));
        if (resolved == null) return false;
        return !EsotericTesseractAdapter.entriesInRow(resolved.storage(), resolved.localSlot()).isEmpty();
    }

    @Override
    public boolean onLeftClickEntity(ItemStack stack, Player player, Entity target) {
        // Off the server, or for a non-mob target, the result is true only for mobs. This stops a
        // normal attack on mobs while leaving other entities attackable.
        if (!(player instanceof ServerPlayer serverPlayer) || !(target instanceof Mob mob)) return target instanceof Mob;
        // Mobs the phylactery policy refuses still return true, so hitting them does nothing.
        if (!PhylacteryContainerPolicy.canCapture(mob)) return true;
        boolean captured = MyriadDeploymentService.capture(serverPlayer, stack, mob);
        if (captured) player.m_5496_(SoundEvents.f_11771_, 1.0F, 0.75F);
        // A failed capture returns false, so the hit proceeds as a normal attack.
        return captured;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Sneaking selects group release of the whole active row. Otherwise only the selected slot
        // is released.
        boolean group = player.m_6144_();
        if (group ? hasActiveRowServant(stack) : hasSelectedServant(stack)) {
            // The chosen mode is stored before the use starts, because the tick hook only sees the
            // stack.
            stack.m_41784_().m_128379_(TAG_GROUP_DEPLOY_CHARGE, group);
            player.m_6672_(hand);
            return InteractionResultHolder.m_19096_(stack);
        }
        // With nothing to release, any leftover flag is cleared and no use starts.
        stack.m_41784_().m_128473_(TAG_GROUP_DEPLOY_CHARGE);
        return InteractionResultHolder.m_19098_(stack);
    }

    @Override
    public int m_8105_(ItemStack stack) { return 72000; }

    @Override
    public UseAnim m_6164_(ItemStack stack) { return UseAnim.BOW; }

    @Override
    public void m_5929_(Level level, LivingEntity living, ItemStack stack, int remaining) {
        // A missing flag reads as false, which means single release.
        boolean group = stack.m_41784_().m_128471_(TAG_GROUP_DEPLOY_CHARGE);
        int chargeTicks = group
                ? Config.read(Config.MYRIAD_TESSERACT.groupDeploymentChargeTicks)
                : Config.read(Config.MYRIAD_TESSERACT.deploymentChargeTicks);
        // This runs only on the server, for a server player, once the charge has passed. For
        // example, with a charge of 20 ticks, deployment happens when remaining first drops to
        // 71980.
        if (level.f_46443_ || !(living instanceof ServerPlayer player) || m_8105_(stack) - remaining < chargeTicks) return;
        int row = MyriadStorageResolver.normalizeActiveRow(stack);
        boolean deployed;
        if (group) {
            MyriadDeploymentService.GroupDeploymentResult result = MyriadDeploymentService.deployActiveRow(player, stack, row);
            // Group release counts as a success if at least one servant came out.
            deployed = result.deployed() > 0;
            // The item cooldown is applied only after a successful group release and only when the
            // configured value is positive.
            if (deployed && Config.read(Config.MYRIAD_TESSERACT.groupDeploymentCooldownTicks) > 0)
                player.m_36335_().m_41524_(this, Config.read(Config.MYRIAD_TESSERACT.groupDeploymentCooldownTicks));
        } else {
            deployed = MyriadDeploymentService.deploy(player, stack, new MyriadAddress(row, selectedColumn(stack)));
        }
        if (deployed) level.m_5594_(null, player.m_20183_(), SoundEvents.f_11852_, player.m_5720_(), 1.0F, 1.0F);
        // Clearing the flag and stopping the use ensures one hold deploys at most once.
        stack.m_41784_().m_128473_(TAG_GROUP_DEPLOY_CHARGE);
        player.m_5810_();
    }

    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity living, int remaining) {
        // Releasing before the charge completes only clears the mode flag, so nothing is deployed.
        stack.m_41784_().m_128473_(TAG_GROUP_DEPLOY_CHARGE);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        boolean awakened = MyriadAwakening.isAwakened(stack);
        // Stored servants are summed over all four owner positions by countStored.
        int stored = countStored(stack);
        int owners = 1;
        for (int i = 0; i < 3; i++)
            if (EsotericTesseractAdapter.isTesseract(getExtension(stack, i))) owners++;
        int capacity = MyriadStorageResolver.ownerCapacity() * owners;
        // Rows are zero-based internally, so row 0 is shown as I.
        int row = MyriadStorageResolver.normalizeActiveRow(stack) + 1;

        if (awakened) {
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.myriad.lore.awakened"));
        } else {
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.myriad.lore")
                    .m_130948_(TOOLTIP_BODY));
        }
        tooltip.add(Component.m_237119_());
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.myriad.brief.line1").m_130948_(TOOLTIP_BODY));
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.myriad.brief.line2").m_130948_(TOOLTIP_BODY));
        tooltip.add(Component.m_237119_());
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.myriad.contains").m_130948_(TOOLTIP_BODY).m_7220_(gold(stored + " / " + capacity)));
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.myriad.active_row").m_130948_(TOOLTIP_BODY).m_7220_(gold(toRoman(row))));
        tooltip.add(Component.m_237119_());
        // Holding Shift expands the controls section, and otherwise a hint naming Shift is shown.
        if (ClientDistUtil.hasShiftDown()) addControlsTooltip(tooltip);
        else tooltip.add(Component.m_237110_("tooltip.goeticlegacy.myriad.hint.operation", gold("Shift")).m_130948_(TOOLTIP_BODY));
        // Holding Alt shows awakened details or the storage structure, depending on awakening.
        if (ClientDistUtil.hasAltDown()) {
            if (awakened) addAwakenedTooltip(tooltip);
            else addStructureTooltip(tooltip);
        } else {
            tooltip.add(Component.m_237110_("tooltip.goeticlegacy.myriad.hint.details", gold("Alt")).m_130948_(TOOLTIP_BODY));
        }
        tooltip.add(Component.m_237119_());
        tooltip.add(Component.m_237110_("tooltip.goeticlegacy.myriad.key.menu", key(ClientDistUtil.getToolMenuKeyName())).m_130948_(TOOLTIP_BODY));
        tooltip.add(Component.m_237110_("tooltip.goeticlegacy.myriad.key.radial", key(ClientDistUtil.getToolRadialKeyName())).m_130948_(TOOLTIP_BODY));
    }

    private static void addControlsTooltip(List<Component> tooltip) {
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.myriad.controls.title").m_130948_(TOOLTIP_SECTION));
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.myriad.controls.wheel.prefix").m_130948_(TOOLTIP_BODY)
                .m_7220_(key(ClientDistUtil.getToolRadialKeyName()))
                .m_7220_(gold(" + "))
                .m_7220_(Component.m_237115_("tooltip.goeticlegacy.myriad.controls.wheel.token").m_130948_(TOOLTIP_GOLD))
                .m_7220_(Component.m_237113_(" ").m_130948_(TOOLTIP_BODY))
                .m_7220_(Component.m_237115_("tooltip.goeticlegacy.myriad.controls.wheel.action").m_130948_(TOOLTIP_BODY)));
        tooltip.add(Component.m_237110_("tooltip.goeticlegacy.myriad.controls.capture",
                Component.m_237115_("tooltip.goeticlegacy.myriad.controls.capture.click").m_130948_(TOOLTIP_GOLD)).m_130948_(TOOLTIP_BODY));
        tooltip.add(Component.m_237110_("tooltip.goeticlegacy.myriad.controls.release",
                Component.m_237115_("tooltip.goeticlegacy.myriad.controls.release.click").m_130948_(TOOLTIP_GOLD)).m_130948_(TOOLTIP_BODY));
        tooltip.add(Component.m_237110_("tooltip.goeticlegacy.myriad.controls.group_release",
                Component.m_237115_("tooltip.goeticlegacy.myriad.controls.group_release.click").m_130948_(TOOLTIP_GOLD)).m_130948_(TOOLTIP_BODY));
        tooltip.add(Component.m_237110_("tooltip.goeticlegacy.myriad.controls.group_recall",
                Component.m_237115_("tooltip.goeticlegacy.myriad.controls.group_recall.click").m_130948_(TOOLTIP_GOLD)).m_130948_(TOOLTIP_BODY));
    }

    private static void addStructureTooltip(List<Component> tooltip) {
        int groupsPerOwner = MyriadStorageResolver.rowsPerOwner();
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.myriad.structure.title").m_130948_(TOOLTIP_SECTION));
        // The row size of 8 matches the column clamp of 0..7 used by selectedColumn.
        tooltip.add(Component.m_237110_("tooltip.goeticlegacy.myriad.structure.row", gold(String.valueOf(8))).m_130948_(TOOLTIP_BODY));
        tooltip.add(Component.m_237110_("tooltip.goeticlegacy.myriad.structure.rows", gold(String.valueOf(groupsPerOwner))).m_130948_(TOOLTIP_BODY));
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.myriad.structure.ext_intro").m_130948_(TOOLTIP_BODY));
        // The structure text uses the rows per owner and the limit of three extension slots from
        // getExtension.
        tooltip.add(Component.m_237110_("tooltip.goeticlegacy.myriad.structure.ext", gold(String.valueOf(groupsPerOwner)), gold(String.valueOf(3))).m_130948_(TOOLTIP_BODY));
    }

    private static void addAwakenedTooltip(List<Component> tooltip) {
        tooltip.add(Component.m_237119_());
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.myriad.awakened.title").m_130948_(TOOLTIP_SECTION));
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.myriad.awakened.shelter").m_130948_(TOOLTIP_BODY));
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.myriad.awakened.recovery").m_130948_(TOOLTIP_BODY));
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.myriad.awakened.expedition").m_130948_(TOOLTIP_BODY));
        tooltip.add(Component.m_237119_());
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.myriad.awakened.lore")
                .m_130938_(style -> style.m_131155_(true)));
    }

    private static MutableComponent gold(String text) {
        return Component.m_237113_(text).m_130948_(TOOLTIP_GOLD);
    }

    private static MutableComponent key(Component name) {
        // The key name is copied before restyling, so the component passed in is left unchanged.
        return name.m_6881_().m_130938_(style -> style.m_131148_(TextColor.m_131266_(ChatFormatting.GOLD.m_126665_())));
    }

    /**
     * Owner positions 0 to 3 are tried, and any position that resolves to null adds nothing.
     */
    public static int countStored(ItemStack stack) {
        int count = 0;
        for (int owner = 0; owner < 4; owner++) {
            MyriadStorageResolver.Resolved resolved = MyriadStorageResolver.resolveOwner(stack, owner);
            if (resolved != null) count += EsotericTesseractAdapter.entries(resolved.storage()).size();
        }
        return count;
    }

    private static final int[] ROMAN_VALUES = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
    private static final String[] ROMAN_SYMBOLS = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};

    private static String toRoman(int value) {
        // Values below 1 are raised to 1 and print as I. Large values work by greedy subtraction,
        // for example 14 takes X and then IV, giving XIV.
        int remaining = Math.max(1, value);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < ROMAN_VALUES.length && remaining > 0; i++) {
            while (remaining >= ROMAN_VALUES[i]) {
                text.append(ROMAN_SYMBOLS[i]);
                remaining -= ROMAN_VALUES[i];
            }
        }
        return text.toString();
    }
}
