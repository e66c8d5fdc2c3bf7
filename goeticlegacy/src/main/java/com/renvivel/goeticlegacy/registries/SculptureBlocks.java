/*
 * Registers the sculpture blocks, their items and one shared block entity type through three
 * deferred registers, and lists the items for a creative tab. registerAll builds a block and an
 * item for every sculpture at class load, and ALL keeps them. The ENTITY supplier later reads ALL
 * to collect its valid blocks, so ALL is declared before ENTITY. None of these objects exist until
 * register hands all three registers to the event bus.
 */
package com.renvivel.goeticlegacy.registries;

import com.renvivel.goeticlegacy.common.block.sculpture.SculptureBlock;
import com.renvivel.goeticlegacy.common.block.sculpture.SculptureBlockEntity;
import com.renvivel.goeticlegacy.common.block.sculpture.SculpturePartBlock;
import com.renvivel.goeticlegacy.common.item.SculptureBlockItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Registries for the gargoyle, necromancer, and sage sculptures. */
public final class SculptureBlocks {
    private static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "goeticlegacy");
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "goeticlegacy");
    private static final DeferredRegister<BlockEntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "goeticlegacy");

    /**
     * Pairs a block with the item registered under the same id, which names both registry entries.
     */
    public record Entry(String id, RegistryObject<SculptureBlock> block,
            RegistryObject<SculptureBlockItem> item) {}

    /**
     * The part block gets no item and is left out of ALL, so it is not among the block entity's
     * valid blocks and is not shown by display.
     */
    public static final RegistryObject<SculpturePartBlock> PART = BLOCKS.register(
            "sculpture_part", SculpturePartBlock::new);

    public static final List<Entry> ALL = registerAll();

    /**
     * The supplier runs during registration, so each entry.block().get() needs its block already
     * registered. All 28 blocks in ALL share this one type.
     */
    public static final RegistryObject<BlockEntityType<SculptureBlockEntity>> ENTITY =
            ENTITIES.register("sculpture", () -> BlockEntityType.Builder
                    .m_155273_(SculptureBlockEntity::new, ALL.stream()
                            .map(entry -> entry.block().get())
                            .toArray(Block[]::new))
                    .m_58966_(null));

    private SculptureBlocks() {
    }

    /**
     * Builds 3 types × 2 iterations × 4 variants = 24 entries, then 2 originals and 2 large
     * originals, 28 in all, in that order, which is also the creative tab order. For example,
     * gargoyle, raw and ominous_plain give the id gargoyle_sculpture_raw_ominous_plain and the
     * texture block/misc/sculptures/gargoyle/raw_ominous_plain.png.
     */
    private static List<Entry> registerAll() {
        List<Entry> entries = new ArrayList<>();
        for (String type : List.of("gargoyle", "necromancer", "sage")) {
            for (String iteration : List.of("raw", "palette")) {
                for (String variant : List.of("ominous_plain", "ominous_amethyst",
                        "crypt_plain", "crypt_amethyst")) {
                    String file = iteration + "_" + variant;
                    String id = type + "_sculpture_" + file;
                    RegistryObject<SculptureBlock> block = BLOCKS.register(id,
                            () -> new SculptureBlock(type,
                                    "block/misc/sculptures/" + type + "/" + file + ".png"));
                    RegistryObject<SculptureBlockItem> item = ITEMS.register(id,
                            () -> new SculptureBlockItem(block.get(), new Item.Properties()));
                    entries.add(new Entry(id, block, item));
                }
            }
        }
        for (String type : List.of("gargoyle", "necromancer")) {
            String id = type + "_sculpture_original";
            RegistryObject<SculptureBlock> block = BLOCKS.register(id,
                    () -> new SculptureBlock(type + "_original",
                            "block/misc/sculptures/" + type + "/original.png"));
            RegistryObject<SculptureBlockItem> item = ITEMS.register(id,
                    () -> new SculptureBlockItem(block.get(), new Item.Properties()));
            entries.add(new Entry(id, block, item));
        }
        // Large originals reuse the type's original.png texture and differ from the originals only
        // by the _original_large type string passed to SculptureBlock.
        for (String type : List.of("necromancer", "sage")) {
            String id = type + "_sculpture_original_large";
            RegistryObject<SculptureBlock> block = BLOCKS.register(id,
                    () -> new SculptureBlock(type + "_original_large",
                            "block/misc/sculptures/" + type + "/original.png"));
            RegistryObject<SculptureBlockItem> item = ITEMS.register(id,
                    () -> new SculptureBlockItem(block.get(), new Item.Properties()));
            entries.add(new Entry(id, block, item));
        }
        // Returned as an unmodifiable copy, so ALL cannot change after class load.
        return List.copyOf(entries);
    }

    public static void register(IEventBus eventBus) {
        BLOCKS.register(eventBus);
        ITEMS.register(eventBus);
        ENTITIES.register(eventBus);
    }

    public static void display(CreativeModeTab.Output output) {
        ALL.forEach(entry -> output.m_246326_(entry.item().get()));
    }
}
