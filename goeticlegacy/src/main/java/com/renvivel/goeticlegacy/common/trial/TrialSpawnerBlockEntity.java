/*
 * Holds a trial design as JSON text, together with its parsed definition or parse error and a
 * revision counter that guards concurrent edits. apply validates a new design on the server and
 * commits it only after every check passes. The server builds a preview of up to twelve reward
 * items from item entries and sampled loot tables. Clients receive only that preview and an active
 * flag, while the design text and revision are saved to disk. Each server tick hands the
 * definition to TrialSavedData and mirrors whether a trial is running at this position.
 */
package com.renvivel.goeticlegacy.common.trial;

import com.renvivel.goeticlegacy.registries.ModBlockEntities;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

public final class TrialSpawnerBlockEntity extends BlockEntity {
    /**
     * Caps the number of preview stacks, both when rewards are sampled and when the client reads
     * them back.
     */
    private static final int MAX_DISPLAY_ITEMS = 12;

    private String text = defaultText();
    private TrialDefinition definition;
    private String error = "";
    /**
     * Raised by each successful apply and saved to disk, so apply can reject edits based on an
     * older read.
     */
    private int revision;
    private BlockState keyState;
    private String designKey;
    private List<ItemStack> displayItems = List.of();
    /**
     * False until the reward preview has been built for the current design. parse clears it so the
     * next tick samples again.
     */
    private boolean displaySampled;
    /**
     * Whether TrialSavedData reports a trial running here. tick copies it on the server, and it
     * reaches clients through the update tag.
     */
    private boolean clientActive;

    public TrialSpawnerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TRIAL_SPAWNER.get(), pos, state);
        // Parses the bundled default design, so a newly placed block already has either a
        // definition or an error.
        parse();
    }

    private static String defaultText() {
        try (InputStream input = TrialSpawnerBlockEntity.class
                .getResourceAsStream("/data/goeticlegacy/trials/starter.json")) {
            // A missing resource or a read failure yields empty text.
            return input == null ? "" : new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Clearing designKey and displaySampled forces both to be rebuilt from the new text. Only
     * IllegalArgumentException is caught; its message becomes the error and the definition is
     * cleared.
     */
    private void parse() {
        designKey = null;
        displaySampled = false;
        try {
            definition = TrialDefinition.parse(text);
            error = "";
        } catch (IllegalArgumentException e) {
            definition = null;
            error = e.getMessage();
        }
    }

    public TrialDefinition definition() {
        return definition;
    }

    public String text() {
        return text;
    }

    public String error() {
        return error;
    }

    public int revision() {
        return revision;
    }

    public List<ItemStack> displayItems() {
        return displayItems;
    }

    public boolean activeView() {
        return clientActive;
    }

    // Key derived from the design text and block state, recomputed when the state changes.
    public String designKey() {
        // Block states are shared instances, so comparing by reference catches any property
        // change, such as a new facing or mirror flag.
        if (designKey == null || keyState != m_58900_()) {
            keyState = m_58900_();
            // Builds a name-based UUID from the text plus the state's string form, so one design
            // at two facings gets two different keys.
            designKey = UUID.nameUUIDFromBytes((text + keyState).getBytes(StandardCharsets.UTF_8)).toString();
        }

        return designKey;
    }

    public void apply(String json, int expectedRevision) {
        if (!(f_58857_ instanceof ServerLevel serverLevel)) {
            throw new IllegalStateException("只能在服务端应用");
        }
        // Optimistic check: an editor that read revision 3 fails here once another apply has
        // raised it to 4.
        if (revision != expectedRevision) {
            throw new IllegalArgumentException("设置已被修改，请重新读取");
        }

        // Parsing and both validations run before any field changes, so an exception from them
        // leaves the entity untouched.
        TrialDefinition candidate = TrialDefinition.parse(json);
        candidate.validateRegistries(serverLevel);
        TrialSavedData.get(serverLevel).validatePlacement(this, candidate);
        definition = candidate;
        text = candidate.text();
        error = "";
        designKey = null;
        revision++;
        // Marks the entity dirty so the new text and revision are saved.
        m_6596_();
        TrialSavedData.get(serverLevel).refreshPlacement(this);
        refreshDisplayItems(serverLevel, true);
    }

    public void refreshDisplayItems(ServerLevel level, boolean syncNow) {
        displaySampled = true;
        Map<String, ItemStack> unique = new LinkedHashMap<>();
        if (definition != null) {
            collectRewardPreview(level, definition.rewards, unique);
            for (TrialDefinition.Wave wave : definition.waves) {
                // Top-level rewards are sampled first, and wave rewards are sampled only while
                // room remains.
                if (unique.size() >= MAX_DISPLAY_ITEMS) {
                    break;
                }
                collectRewardPreview(level, wave.rewards(), unique);
            }
        }

        List<ItemStack> next = new ArrayList<>(unique.values());
        if (next.isEmpty()) {
            // An empty preview gets one placeholder stack, so clients always have something to
            // show.
            next.add(new ItemStack(Items.f_42616_));
        }

        displayItems = List.copyOf(next);
        if (syncNow) {
            // Flag 2 sends a block update to clients, which carries the new preview.
            level.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
        }
    }

    private void collectRewardPreview(ServerLevel level, TrialDefinition.Rewards rewards, Map<String, ItemStack> unique) {
        if (rewards == null || !rewards.enabled() || rewards.entries().isEmpty()) {
            return;
        }

        Vec3 origin = Vec3.m_82512_(f_58858_);
        for (TrialDefinition.Reward entry : rewards.entries()) {
            if (unique.size() >= MAX_DISPLAY_ITEMS) {
                break;
            }

            if (entry.item() != null) {
                Item item = ForgeRegistries.ITEMS.getValue(entry.item());
                if (item != null && item != Items.f_41852_) {
                    ItemStack stack = new ItemStack(item);
                    // The NBT is copied so the stack does not share the definition's tag.
                    if (entry.nbt() != null && !entry.nbt().m_128456_()) {
                        stack.m_41751_(entry.nbt().m_6426_());
                    }
                    // Keys combine the item id with the NBT hash, so one item with two different
                    // tags shows twice while exact repeats collapse. Stacks without NBT use 0.
                    unique.putIfAbsent(entry.item() + ":" + (stack.m_41782_() ? stack.m_41783_().hashCode() : 0), stack);
                }
            } else if (entry.table() != null && level.m_7654_() != null) {
                try {
                    LootTable table = level.m_7654_().m_278653_().m_278676_(entry.table());
                    // Each roll uses the block centre as the origin parameter.
                    LootParams params = new LootParams.Builder(level).m_287286_(LootContextParams.f_81460_, origin)
                            .m_287235_(LootContextParamSets.f_81411_);
                    // Roll the table a few times to sample its possible rewards.
                    for (int attempt = 0; attempt < 6 && unique.size() < MAX_DISPLAY_ITEMS; attempt++) {
                        // Rolled stacks are keyed by item id only, so different counts or NBT of
                        // one item collapse into the first one seen, stored at count 1.
                        for (ItemStack rolled : table.m_287195_(params)) {
                            if (rolled.m_41619_()) {
                                continue;
                            }
                            ResourceLocation key = ForgeRegistries.ITEMS.getKey(rolled.m_41720_());
                            if (key == null) {
                                continue;
                            }
                            unique.putIfAbsent(key.toString(), rolled.m_255036_(1));
                            if (unique.size() >= MAX_DISPLAY_ITEMS) {
                                break;
                            }
                        }
                    }
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Only the design text and revision are saved; the definition, error and preview are
        // rebuilt by parse on load.
        tag.m_128359_("TrialDesign", text);
        tag.m_128405_("TrialRevision", revision);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Three kinds of tag arrive here: saved data containing TrialDesign, a client update with
        // only a DisplayItems list (tag type 9), or any other tag, which falls back to the default
        // text.
        if (tag.m_128441_("TrialDesign")) {
            text = tag.m_128461_("TrialDesign");
            revision = tag.m_128451_("TrialRevision");
            parse();
        } else if (tag.m_128425_("DisplayItems", 9)) {
            readDisplayTag(tag);
        } else {
            text = defaultText();
            revision = tag.m_128451_("TrialRevision");
            parse();
        }
    }


    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        // Samples lazily, without its own block update, because this tag is what goes to clients.
        if (f_58857_ instanceof ServerLevel serverLevel && !displaySampled) {
            refreshDisplayItems(serverLevel, false);
        }
        ListTag list = new ListTag();
        for (ItemStack stack : displayItems) {
            if (!stack.m_41619_()) {
                list.add(stack.m_41739_(new CompoundTag()));
            }
        }
        tag.m_128365_("DisplayItems", list);
        tag.m_128379_("Active", clientActive);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        readDisplayTag(tag);
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        // The packet is built from the update tag, which load recognises by its DisplayItems list.
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    private void readDisplayTag(CompoundTag tag) {
        clientActive = tag.m_128471_("Active");
        List<ItemStack> loaded = new ArrayList<>();
        // Tag type 10 is compound. At most MAX_DISPLAY_ITEMS entries are read, and empty stacks
        // are dropped.
        ListTag list = tag.m_128437_("DisplayItems", 10);
        for (int i = 0; i < Math.min(list.size(), MAX_DISPLAY_ITEMS); i++) {
            ItemStack stack = ItemStack.m_41712_(list.m_128728_(i));
            if (!stack.m_41619_()) {
                loaded.add(stack);
            }
        }

        displayItems = loaded.isEmpty() ? List.of(new ItemStack(Items.f_42616_)) : List.copyOf(loaded);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, TrialSpawnerBlockEntity core) {
        if (!(level instanceof ServerLevel serverLevel) || core.definition == null) {
            return;
        }
        // The first server tick after placement, load or a design change builds the preview and
        // syncs it.
        if (!core.displaySampled) {
            core.refreshDisplayItems(serverLevel, true);
        }
        TrialSavedData.get(serverLevel).tick(serverLevel, core);

        boolean activeNow = TrialSavedData.get(serverLevel).isActive(pos);
        // A block update is sent only when the active flag changes, not on every tick.
        if (activeNow != core.clientActive) {
            core.clientActive = activeNow;
            serverLevel.m_7260_(pos, state, state, 2);
        }
    }

    @Override
    public void onChunkUnloaded() {
        if (f_58857_ instanceof ServerLevel serverLevel) {
            // Stops any trial test at this position when the chunk unloads, since the entity stops
            // ticking.
            TrialSavedData.get(serverLevel).stopTest(serverLevel, f_58858_);
        }

        super.onChunkUnloaded();
    }
}
