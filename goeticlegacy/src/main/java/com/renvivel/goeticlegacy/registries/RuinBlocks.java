/*
 * Builds the ruin block family from the bundled blocks.json catalog as soon as the class
 * initializes, registering a block and a matching BlockItem for each row. Both go into deferred
 * registers that RuinFluids also fills with its fluid blocks and buckets. load validates ids and
 * base order and records each block in BY_ID. create, run later by the registry, picks the block
 * class from the row's placement and kind, copying a shape's properties from its base through
 * BY_ID. entries, get and display expose the catalog in file order, and register hooks both
 * registers to the event bus.
 */
package com.renvivel.goeticlegacy.registries;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvivel.goeticlegacy.common.block.ruins.RuinAttachedVineBlock;
import com.renvivel.goeticlegacy.common.block.ruins.RuinChorusFlowerBlock;
import com.renvivel.goeticlegacy.common.block.ruins.RuinChorusPlantBlock;
import com.renvivel.goeticlegacy.common.block.ruins.RuinDoublePlantBlock;
import com.renvivel.goeticlegacy.common.block.ruins.RuinPlantBlock;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.PressurePlateBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SandBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.WoodType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class RuinBlocks {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "goeticlegacy");
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "goeticlegacy");
    /**
     * One catalog row: kind chooses the block class, base names the block a shape derives from
     * (equal to id for a standalone block), and category is kept as read.
     */
    public record Entry(String id, String kind, String base, String category, RegistryObject<Block> block, RegistryObject<Item> item) {}
    /**
     * Insertion-ordered id lookup filled during load; it must be declared before ENTRIES, because
     * static fields initialize top to bottom and load writes to it.
     */
    private static final Map<String, RegistryObject<Block>> BY_ID = new LinkedHashMap<>();
    private static final List<Entry> ENTRIES = load();

    /**
     * Runs once, from the static initializer. Any failure, including a missing file, a missing
     * field or a bad id, is rethrown as IllegalStateException, so the class itself fails to
     * initialize.
     */
    private static List<Entry> load() {
        ArrayList<Entry> result = new ArrayList<>();
        try (InputStream stream = RuinBlocks.class.getResourceAsStream("/assets/goeticlegacy/ruin_materials/blocks.json")) {
            if (stream == null) throw new IllegalStateException("Missing ruin block catalog");
            try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                // Only schema version 1 is accepted; a missing schemaVersion key fails too and is
                // wrapped by the catch below.
                if (root.get("schemaVersion").getAsInt() != 1) throw new IllegalStateException("Unknown ruin catalog version");
                for (JsonElement element : root.getAsJsonArray("blocks")) {
                    JsonObject row = element.getAsJsonObject();
                    // placement is optional and defaults to the empty string, which lets create
                    // fall through to the kind switch.
                    String id = row.get("id").getAsString(), kind = row.get("kind").getAsString(), base = row.get("base").getAsString(), category = row.get("category").getAsString(), placement = row.has("placement") ? row.get("placement").getAsString() : "";
                    // Ids must start with nihil_ or amethyst_infused_ and must not repeat an
                    // earlier row's id.
                    if ((!id.startsWith("nihil_") && !id.startsWith("amethyst_infused_")) || BY_ID.containsKey(id)) throw new IllegalArgumentException("Invalid ruin id: " + id);
                    // A shape's base must be an earlier row, because create for slab, stairs,
                    // wall, fence and gate reads BY_ID.get(base). A slab listed before its base is
                    // rejected here rather than hitting a null at registration.
                    if (!base.equals(id) && !BY_ID.containsKey(base)) throw new IllegalArgumentException("Base must precede shape: " + id);
                    // Block construction is deferred until the registry fires, so an unknown kind
                    // throws only then, not during load.
                    RegistryObject<Block> block = BLOCKS.register(id, () -> create(kind, base, placement));
                    BY_ID.put(id, block);
                    // The item supplier captures this row's block RegistryObject, and the item
                    // shares the block's id.
                    RegistryObject<Item> item = ITEMS.register(id, () -> new BlockItem(block.get(), new Item.Properties()));
                    result.add(new Entry(id, kind, base, category, block, item));
                }
            }
            // Returned as an immutable list in file order.
            return List.copyOf(result);
        } catch (Exception ex) { throw new IllegalStateException("Cannot register ruin materials", ex); }
    }

    /**
     * placement wins over kind: axis always gives a rotated pillar and attached_vine always gives
     * RuinAttachedVineBlock, whatever the kind.
     */
    private static Block create(String kind, String base, String placement) {
        if (placement.equals("axis")) return new RotatedPillarBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50705_));
        if (placement.equals("attached_vine")) return new RuinAttachedVineBlock();
        return switch (kind) {
            case "stone" -> new Block(BlockBehaviour.Properties.m_60926_(Blocks.f_50069_));
            case "void_block" -> new Block(BlockBehaviour.Properties.m_60926_(Blocks.f_50069_).m_60955_());
            case "soil", "roots" -> new Block(BlockBehaviour.Properties.m_60926_(Blocks.f_50493_));
            case "sand" -> new SandBlock(13948116, BlockBehaviour.Properties.m_60926_(Blocks.f_49992_));
            case "wood" -> new Block(BlockBehaviour.Properties.m_60926_(Blocks.f_50705_));
            case "pillar" -> new RotatedPillarBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50283_));
            case "log" -> new RotatedPillarBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_49999_));
            case "leaves" -> new LeavesBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50050_));
            case "slab" -> new SlabBlock(BlockBehaviour.Properties.m_60926_(BY_ID.get(base).get()));
            // The stairs' base state is supplied lazily, but the properties are copied from the
            // base block immediately, which needs the base to be created first.
            case "stairs" -> new StairBlock(() -> BY_ID.get(base).get().m_49966_(), BlockBehaviour.Properties.m_60926_(BY_ID.get(base).get()));
            case "wall" -> new WallBlock(BlockBehaviour.Properties.m_60926_(BY_ID.get(base).get()));
            case "fence" -> new FenceBlock(BlockBehaviour.Properties.m_60926_(BY_ID.get(base).get()));
            case "gate" -> new FenceGateBlock(BlockBehaviour.Properties.m_60926_(BY_ID.get(base).get()), WoodType.f_61830_);
            case "door" -> new DoorBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50154_), BlockSetType.f_271198_);
            case "trapdoor" -> new TrapDoorBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50216_), BlockSetType.f_271198_);
            case "button" -> new ButtonBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50251_), BlockSetType.f_271198_, 30, true);
            case "pressure_plate" -> new PressurePlateBlock(PressurePlateBlock.Sensitivity.EVERYTHING, BlockBehaviour.Properties.m_60926_(Blocks.f_50167_), BlockSetType.f_271198_);
            case "double_plant" -> new RuinDoublePlantBlock();
            case "plant", "vine" -> new RuinPlantBlock(kind.equals("vine"));
            case "sapling" -> new RuinPlantBlock(false);
            case "chorus" -> new RuinChorusPlantBlock();
            // Colour and deadness come from the base id text: a base containing _white_ gives
            // white and any other gives black, while _dead_ sets the second flag. A base with
            // neither yields black and not dead.
            case "flower" -> new RuinChorusFlowerBlock(base.contains("_white_") ? "white" : "black", base.contains("_dead_"));
            default -> throw new IllegalArgumentException("Unknown ruin behavior: " + kind);
        };
    }

    public static List<Entry> entries() { return ENTRIES; }
    /**
     * Unknown ids throw IllegalArgumentException instead of returning null; the ruin tab's icon
     * goes through this lookup.
     */
    public static RegistryObject<Block> get(String id) { RegistryObject<Block> value = BY_ID.get(id); if (value == null) throw new IllegalArgumentException("Unknown ruin block: " + id); return value; }
    public static void display(CreativeModeTab.Output output) { ENTRIES.forEach(e -> output.m_246326_(e.item().get())); }

    /**
     * Registers both shared registers, which also carry RuinFluids' liquid blocks and buckets;
     * RuinFluids.register does not register those.
     */
    public static void register(IEventBus bus) { BLOCKS.register(bus); ITEMS.register(bus); }
    private RuinBlocks() {}
}
