/*
 * Implements a bag item that stores pages of 54 stacks in versioned NBT, as a sparse list of
 * occupied slots. For clients, the share tag replaces the contents with a stack count and an
 * item-total preview. previewItems rebuilds that preview from the contents when they are present.
 * pack merges reward stacks and spreads them over as many receipt-tagged bags as the per-bag stack
 * limit and NBT byte budget require. Using the bag opens its menu; sneaking while using it drops
 * the contents in front of the player instead.
 */
package com.renvivel.goeticlegacy.common.goldenscroll;

import com.renvivel.goeticlegacy.registries.ModItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class GoldenBagItem extends Item {
    public static final int SIZE = 54;
    /**
     * Four pages of 54 slots, so 216 stacks per bag.
     */
    static final int MAX_STACKS = 4 * SIZE;
    /**
     * 524,288 bytes, or 512 KiB, of saved entry size per packed bag.
     */
    static final int PACK_NBT_BUDGET = 524_288;
    private static final int CONTENTS_VERSION = 2, PREVIEW_LIMIT = SIZE;
    private static final String CONTENTS = "GoldenBag", PREVIEW = "GoldenBagPreview",
        STACK_COUNT = "GoldenBagStacks";

    public GoldenBagItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.RARE));
    }

    @Override public boolean m_142095_() { return false; }

    /** Shares every tag except the contents, which are replaced by a stack count and a preview of item totals. */
    @Override
    public CompoundTag getShareTag(ItemStack bag) {
        var original = bag.m_41783_();
        if (original == null) return null;
        var shared = new CompoundTag();
        // Each kept value is copied, so the shared tag does not alias the stack's own tag.
        for (var key : original.m_128431_()) if (!CONTENTS.equals(key)) shared.m_128365_(key, original.m_128423_(key).m_6426_());
        // Type 10 is a compound tag. The count and preview are added only when real contents
        // exist.
        if (original.m_128425_(CONTENTS, 10)) {
            var saved = contents(bag);
            shared.m_128405_(STACK_COUNT, (int) saved.stream().filter(stack -> !stack.m_41619_()).count());
            shared.m_128365_(PREVIEW, createPreview(saved));
        }
        return shared;
    }

    /** Returns a copy without the shared preview keys, or the stack itself if it has none. */
    public static ItemStack withoutSharedPreview(ItemStack stack) {
        if (!(stack.m_41720_() instanceof GoldenBagItem) || !stack.m_41782_()
            || !stack.m_41783_().m_128441_(PREVIEW) && !stack.m_41783_().m_128441_(STACK_COUNT)) return stack;
        var copy = stack.m_41777_();
        copy.m_41749_(PREVIEW);
        copy.m_41749_(STACK_COUNT);
        return copy;
    }

    private static ListTag createPreview(List<ItemStack> contents) {
        var totals = new LinkedHashMap<Item, Integer>();
        for (var stack : contents) {
            if (stack.m_41619_()) continue;
            // Only the first PREVIEW_LIMIT item types are counted.
            if (totals.size() < PREVIEW_LIMIT || totals.containsKey(stack.m_41720_())) totals.merge(stack.m_41720_(), stack.m_41613_(), Integer::sum);
        }
        var preview = new ListTag();
        totals.forEach((item, count) -> {
            var saved = new CompoundTag();
            saved.m_128359_("id", BuiltInRegistries.f_257033_.m_7981_(item).toString());
            saved.m_128405_("count", count);
            preview.add(saved);
        });
        return preview;
    }

    public static List<ItemStack> previewItems(ItemStack bag) {
        var tag = bag.m_41783_();
        if (tag == null) return List.of();
        // Full contents, when present, rebuild the preview. A client copy holding only the shared
        // tag reads the stored preview list.
        var saved = tag.m_128425_(CONTENTS, 10) ? createPreview(contents(bag)) : tag.m_128437_(PREVIEW, 10);
        var preview = new ArrayList<ItemStack>();
        for (int i = 0; i < Math.min(saved.size(), PREVIEW_LIMIT); i++) {
            var entry = saved.m_128728_(i);
            var id = ResourceLocation.m_135820_(entry.m_128461_("id"));
            var item = id == null ? null : BuiltInRegistries.f_257033_.m_6612_(id).orElse(null);
            var count = entry.m_128451_("count");
            // Entries whose id does not parse, names an unknown item, or has a non-positive count
            // are skipped.
            if (item != null && count > 0) {
                var shown = new ItemStack(item, count);
                if (!shown.m_41619_()) preview.add(shown);
            }
        }
        return preview;
    }

    public static boolean hasUnlistedContents(ItemStack bag) {
        var tag = bag.m_41783_();
        // Only the share tag writes this key, so a stack that holds its full contents normally
        // reports false.
        return tag != null && tag.m_128451_(STACK_COUNT) > 0;
    }

    public static NonNullList<ItemStack> contents(ItemStack bag) {
        var tag = bag.m_41737_(CONTENTS);
        // A bag with no contents tag reads as one empty page.
        if (tag == null) return NonNullList.m_122780_(SIZE, ItemStack.f_41583_);
        int version = tag.m_128451_("Version");
        // Versions 0 and 1 are read into a single 54-slot page. Any other version other than the
        // current one gives an empty page.
        if (version != CONTENTS_VERSION) {
            var legacy = NonNullList.m_122780_(SIZE, ItemStack.f_41583_);
            if (version == 0 || version == 1) ContainerHelper.m_18980_(tag, legacy);
            return legacy;
        }

        var saved = tag.m_128437_("Items", 10);
        int largestSlot = 0;
        for (var savedTag : saved) {
            int slot = ((CompoundTag) savedTag).m_128448_("Slot");
            if (slot >= 0 && slot < MAX_STACKS) largestSlot = Math.max(largestSlot, slot);
        }
        // Rounds up to whole pages from the largest valid slot. Largest slot 60 gives (60/54+1)*54
        // = 108 slots; slot 0 alone gives 54. Slots outside 0 to 215 are ignored here.
        var result = NonNullList.m_122780_((largestSlot / SIZE + 1) * SIZE, ItemStack.f_41583_);
        for (var savedTag : saved) {
            var item = (CompoundTag) savedTag;
            int slot = item.m_128448_("Slot");
            if (slot >= 0 && slot < result.size()) result.set(slot, ItemStack.m_41712_(item));
        }
        return result;
    }

    /** Store only occupied slots; empty stacks are represented by their absent indices. */
    public static void store(ItemStack bag, List<ItemStack> contents) {
        // More than 216 entries throws, even if the extra ones are empty.
        if (contents.size() > MAX_STACKS) throw new IllegalArgumentException("Golden bag capacity");
        var saved = new ListTag();
        for (int i = 0; i < contents.size(); i++) {
            var stack = contents.get(i);
            if (!stack.m_41619_()) saved.add(saveEntry(stack, i));
        }
        store(bag, saved);
    }

    private static CompoundTag saveEntry(ItemStack stack, int physicalSlot) {
        var saved = stack.m_41739_(new CompoundTag());
        saved.m_128376_("Slot", (short) physicalSlot);
        return saved;
    }

    private static void store(ItemStack bag, ListTag saved) {
        var tag = new CompoundTag();
        tag.m_128405_("Version", CONTENTS_VERSION);
        tag.m_128365_("Items", saved);
        bag.m_41784_().m_128365_(CONTENTS, tag);
    }

    /**
     * Merges equal stacks across the rewards and splits them over as many bags as the
     * stack limit and the NBT budget require. Nothing is truncated.
     */
    public static List<ItemStack> pack(List<ItemStack> rewards, UUID receipt) {
        var open = new ArrayList<ItemStack>();
        // Per item, it tracks the pieces still below their limit, so later rewards of the same
        // item fill those pieces first.
        var openByItem = new HashMap<Item, List<ItemStack>>();
        // Each stored stack holds at most its max stack size, and never more than 127.
        for (var source : rewards) {
            if (source.m_41619_()) continue;
            var remainder = source.m_41777_();
            var partials = openByItem.computeIfAbsent(source.m_41720_(), ignored -> new ArrayList<>());
            var iterator = partials.iterator();
            while (iterator.hasNext() && !remainder.m_41619_()) {
                var partial = iterator.next();
                // Only pieces with the same item and tags can absorb the remainder. A piece that
                // reaches its limit leaves the partial list.
                if (!ItemStack.m_150942_(partial, remainder)) continue;
                int maximum = storageStackLimit(partial);
                int moved = Math.min(maximum - partial.m_41613_(), remainder.m_41613_());
                partial.m_41769_(moved);
                remainder.m_41774_(moved);
                if (partial.m_41613_() == maximum) iterator.remove();
            }
            // The rest is cut into pieces of at most the limit. For three rewards of 40 of a
            // 64-stack item, the first gives a 40 piece, the second tops it to 64 and leaves a 16
            // piece, and the third raises that piece to 56.
            while (!remainder.m_41619_()) {
                int maximum = storageStackLimit(remainder);
                ItemStack piece = remainder.m_41620_(Math.min(remainder.m_41613_(), maximum));
                open.add(piece);
                if (piece.m_41613_() < maximum) partials.add(piece);
            }
        }

        var bags = new ArrayList<ItemStack>();
        var current = new ListTag();
        long bytes = 0;
        for (var stack : open) {
            // The slot is the entry's position in the current bag, so each bag's slots start at 0
            // and run consecutively.
            var saved = saveEntry(stack, current.size());
            long cost = Math.max(0L, saved.m_263179_());
            // A new bag starts when the current one holds 216 entries or the entry would push it
            // past the byte budget. A non-empty check means the first entry always goes in, even
            // if it alone exceeds the budget.
            if (!current.isEmpty() && (current.size() >= MAX_STACKS || bytes + cost > PACK_NBT_BUDGET)) {
                bags.add(packedBag(current, receipt));
                current = new ListTag();
                // The entry moves to the new bag's first slot.
                saved.m_128376_("Slot", (short) 0);
                bytes = 0;
            }
            current.add(saved);
            bytes += cost;
        }
        if (!current.isEmpty()) bags.add(packedBag(current, receipt));
        return bags;
    }

    private static int storageStackLimit(ItemStack stack) {
        // Clamps to 1 through 127; for example, 64 stays 64 and 200 becomes 127.
        return Math.max(1, Math.min(Byte.MAX_VALUE, stack.m_41741_()));
    }

    private static ItemStack packedBag(ListTag current, UUID receipt) {
        var bag = new ItemStack(ModItems.GOLDEN_BAG.get());
        // hasReceipt matches bags by this UUID.
        bag.m_41784_().m_128362_("GoldenReceipt", receipt);
        store(bag, current);
        return bag;
    }

    public static boolean hasReceipt(ItemStack stack, UUID receipt) {
        return stack.m_41720_() instanceof GoldenBagItem && stack.m_41782_()
            && stack.m_41783_().m_128403_("GoldenReceipt") && receipt.equals(stack.m_41783_().m_128342_("GoldenReceipt"));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        var bag = player.m_21120_(hand);
        // Refuses use while spectating, not alive, or with any menu other than the player's own
        // inventory menu open.
        if (player.m_5833_() || !player.m_6084_() || player.f_36096_ != player.f_36095_)
            return InteractionResultHolder.m_19100_(bag);
        var tag = bag.m_41737_(CONTENTS);
        // Contents with a version below 0 or above the current one are neither opened nor dumped.
        if (tag != null && (tag.m_128451_("Version") < 0 || tag.m_128451_("Version") > CONTENTS_VERSION))
            return InteractionResultHolder.m_19100_(bag);
        if (player instanceof ServerPlayer serverPlayer) {
            // Slot 40 stands for the offhand, otherwise the selected hotbar slot. It goes both to
            // the server menu and into the open-screen buffer, so the client builds a menu for the
            // same slot.
            int sourceSlot = hand == InteractionHand.OFF_HAND ? 40 : player.m_150109_().f_35977_;
            if (player.m_6144_()) return dump(serverPlayer, hand, bag);
            NetworkHooks.openScreen(serverPlayer, new SimpleMenuProvider((id, inventory, menuPlayer) -> new GoldenBagMenu(id, inventory, bag, sourceSlot),
                Component.m_237115_("item.goeticlegacy.golden_bag")), buffer -> buffer.m_130130_(sourceSlot));
        }
        // Success, with the side-dependent form chosen by whether the level is client-side.
        return InteractionResultHolder.m_19092_(bag, level.f_46443_);
    }

    /** Drops the bag's contents in front of the player and keeps whatever could not be dropped. */
    private static InteractionResultHolder<ItemStack> dump(ServerPlayer player, InteractionHand hand, ItemStack bag) {
        var level = player.m_284548_();
        // The start point is 0.32 above the player's position. The target is 0.9 ahead along the
        // horizontal look direction from yaw.
        var eye = player.m_20182_().m_82520_(0, 0.32D, 0);
        var look = Vec3.m_82498_(0, player.m_146908_());
        var clipTarget = eye.m_82549_(look.m_82490_(0.9D));
        var hit = level.m_45547_(new ClipContext(eye, clipTarget, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, player));
        // If a block collider lies in that path, the target is pulled back to 0.18 before the hit,
        // so items do not spawn inside the block.
        if (hit.m_6662_() != HitResult.Type.MISS)
            clipTarget = eye.m_82549_(look.m_82490_(Math.max(0, eye.m_82554_(hit.m_82450_()) - 0.18D)));
        var contents = contents(bag);
        int dumped = 0;
        boolean blocked = false;
        for (var entry : contents) {
            while (!entry.m_41619_()) {
                // Each entity receives at most one max-size stack, so an entry larger than that
                // spawns several entities.
                int amount = Math.min(entry.m_41613_(), entry.m_41741_());
                var floor = new ItemEntity(level, clipTarget.f_82479_, clipTarget.f_82480_, clipTarget.f_82481_,
                    entry.m_255036_(amount), 0, 0, 0);
                floor.m_32060_();
                // A rejected spawn stops this entry, and what was not dropped stays in it.
                if (!level.m_7967_(floor)) {
                    blocked = true;
                    break;
                }
                entry.m_41774_(amount);
                dumped += amount;
            }
            // Marks the dump as blocked whenever an entry was left with items.
            blocked |= !entry.m_41619_();
        }

        // A fully emptied bag is removed from the hand. A partly emptied one keeps its remaining
        // stacks, and a bag from which nothing dropped is left untouched.
        if (!blocked) player.m_21008_(hand, ItemStack.f_41583_); else if (dumped > 0) store(bag, contents);
        if (!blocked || dumped > 0) player.m_150109_().m_6596_();
        // The message covers four cases: blocked with nothing dropped, partial, already empty, and
        // complete, each with the dropped count where one applies.
        MutableComponent message = blocked
            ? dumped == 0 ? Component.m_237115_("message.goeticlegacy.golden_bag.dump_blocked")
                : Component.m_237110_("message.goeticlegacy.golden_bag.dump_partial", dumped)
            : dumped == 0 ? Component.m_237115_("message.goeticlegacy.golden_bag.empty")
                : Component.m_237110_("message.goeticlegacy.golden_bag.dump_complete", dumped);
        player.m_5661_(message.m_130940_(ChatFormatting.GOLD), true);
        // Returns the hand's current stack, which is empty after a complete dump.
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

}
