// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.parameters.LootContextParamSet (host type; only what the mod uses).
package net.minecraft.world.level.storage.loot.parameters;

import java.util.HashSet;
import java.util.Set;

/** Which parameters a kind of loot context must carry, and which it may carry. */
public class LootContextParamSet {
    private final Set<LootContextParam<?>> required;
    private final Set<LootContextParam<?>> all;

    LootContextParamSet(Set<LootContextParam<?>> required, Set<LootContextParam<?>> optional) {
        this.required = Set.copyOf(required);
        Set<LootContextParam<?>> all = new HashSet<>(required);
        all.addAll(optional);
        this.all = Set.copyOf(all);
    }

    public Set<LootContextParam<?>> m_81394_() {
        return required;
    }

    public Set<LootContextParam<?>> m_81398_() {
        return all;
    }
}
