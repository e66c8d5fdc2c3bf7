// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootTable (host type; only what the mod uses).
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraftforge.common.ForgeHooks;

/** Pools of entries rolled together for one kind of context. */
public class LootTable {
    public static final LootTable f_79105_ = new LootTable(LootContextParamSets.f_81410_, List.of());

    private final LootContextParamSet paramSet;
    private final List<LootPool> pools;
    private ResourceLocation lootTableId;

    public LootTable(LootContextParamSet paramSet, List<LootPool> pools) {
        this.paramSet = paramSet;
        this.pools = new ArrayList<>(pools);
    }

    /** A table as a data pack writes it: its parameter set ("type") and its pools. */
    static LootTable fromJson(JsonObject json) {
        ResourceLocation type = new ResourceLocation(GsonHelper.m_13906_(json, "type"));
        LootContextParamSet set = LootContextParamSets.get(type);
        if (set == null) throw new JsonSyntaxException("Unknown loot context parameter set " + type);
        if (json.has("functions")) throw new JsonSyntaxException("The stand-in host knows no loot functions");
        List<LootPool> pools = new ArrayList<>();
        if (json.has("pools")) {
            for (JsonElement pool : json.getAsJsonArray("pools")) pools.add(LootPool.fromJson(pool.getAsJsonObject()));
        }
        return new LootTable(set, pools);
    }

    public LootContextParamSet m_79122_() {
        return paramSet;
    }

    public ResourceLocation getLootTableId() {
        return lootTableId;
    }

    public void setLootTableId(ResourceLocation id) {
        if (this.lootTableId != null) throw new IllegalStateException("Attempted to rename loot table from '" + this.lootTableId + "' to '" + id + "'");
        this.lootTableId = id;
    }

    public void addPool(LootPool pool) {
        // Forge also refuses a pool that is already in the table or shares its name with one; this
        // stub checks only for the empty table.
        if (this == f_79105_) throw new IllegalStateException("The empty loot table takes no pools");
        pools.add(pool);
    }

    /** Rolls every pool into the consumer (the raw roll: no global loot modifiers). */
    public void m_79131_(LootContext context, Consumer<ItemStack> consumer) {
        for (LootPool pool : pools) pool.m_79053_(consumer, context);
    }

    public ObjectArrayList<ItemStack> m_287195_(LootParams params) {
        return roll(context(params, 0L));
    }

    public ObjectArrayList<ItemStack> m_287214_(LootParams params, long seed) {
        return roll(context(params, seed));
    }

    /**
     * Fills the container's empty slots, picked at random, with the roll; stacks are split at random
     * while there are more empty slots than stacks.
     */
    public void m_287188_(Container container, LootParams params, long seed) {
        LootContext context = context(params, seed);
        ObjectArrayList<ItemStack> items = roll(context);
        RandomSource random = context.m_230907_();
        List<Integer> slots = new ArrayList<>();
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            if (container.m_8020_(slot).m_41619_()) slots.add(slot);
        }
        shuffle(slots, random);
        shuffleAndSplit(items, slots.size(), random);
        for (ItemStack stack : items) {
            // Minecraft logs a warning when stacks outnumber the empty slots; this stub stops
            // silently.
            if (slots.isEmpty()) return;
            container.m_6836_(slots.remove(slots.size() - 1), stack.m_41619_() ? ItemStack.f_41583_ : stack);
        }
    }

    private static void shuffleAndSplit(ObjectArrayList<ItemStack> stacks, int emptySlots, RandomSource random) {
        List<ItemStack> splittable = new ArrayList<>();
        Iterator<ItemStack> iterator = stacks.iterator();
        while (iterator.hasNext()) {
            ItemStack stack = iterator.next();
            if (stack.m_41619_()) {
                iterator.remove();
            } else if (stack.m_41613_() > 1) {
                splittable.add(stack);
                iterator.remove();
            }
        }
        while (emptySlots - stacks.size() - splittable.size() > 0 && !splittable.isEmpty()) {
            ItemStack stack = splittable.remove(random.m_216332_(0, splittable.size() - 1));
            ItemStack split = stack.m_41620_(random.m_216332_(1, stack.m_41613_() / 2));
            if (stack.m_41613_() > 1 && random.m_188499_()) splittable.add(stack);
            else stacks.add(stack);
            if (split.m_41613_() > 1 && random.m_188499_()) splittable.add(split);
            else stacks.add(split);
        }
        stacks.addAll(splittable);
        shuffle(stacks, random);
    }

    private static <T> void shuffle(List<T> list, RandomSource random) {
        for (int i = list.size(); i > 1; i--) list.set(i - 1, list.set(random.m_188503_(i), list.get(i - 1)));
    }

    /** A seed of 0 rolls with the level's random source, any other with a source made from it. */
    private LootContext context(LootParams params, long seed) {
        // With seed 0, Minecraft uses the level's random sequence named by the table, if any; this
        // stub always uses the level's source.
        RandomSource random = seed == 0L ? params.m_287182_().m_213780_() : RandomSource.m_216335_(seed);
        return new LootContext(params, random, lootTableId);
    }

    /** The table's roll, then (Forge) every global loot modifier the server loaded. */
    private ObjectArrayList<ItemStack> roll(LootContext context) {
        ObjectArrayList<ItemStack> items = new ObjectArrayList<>();
        // Minecraft splits a stack larger than its item's maximum size into several before
        // collecting; this stub keeps it whole, so 100 of a 64-stack item stay one stack.
        m_79131_(context, items::add);
        return ForgeHooks.modifyLoot(lootTableId, items, context);
    }
}
