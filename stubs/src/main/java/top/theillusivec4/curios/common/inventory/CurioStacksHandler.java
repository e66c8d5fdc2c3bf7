// Stand-in for Curios' implementation of ICurioStacksHandler (library type; only what the mod's calls need).
package top.theillusivec4.curios.common.inventory;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * One slot type of an entity. The slot count is the base size with the modifiers applied like an
 * attribute (additions, then base multipliers, then total multipliers); it follows every change of
 * the modifiers at once. Stacks in slots that disappear go to the given consumer.
 */
public class CurioStacksHandler implements ICurioStacksHandler {
    private final int baseSize;
    private final Consumer<ItemStack> lostStacks;
    private final DynamicStackHandler stacks;
    private final DynamicStackHandler cosmeticStacks;
    private NonNullList<Boolean> renders;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Set<AttributeModifier> permanentModifiers = new LinkedHashSet<>();
    private final Set<AttributeModifier> cachedModifiers = new LinkedHashSet<>();

    public CurioStacksHandler(int baseSize, Consumer<ItemStack> lostStacks) {
        this.baseSize = Math.max(0, baseSize);
        this.lostStacks = lostStacks;
        this.stacks = new DynamicStackHandler(this.baseSize);
        this.cosmeticStacks = new DynamicStackHandler(this.baseSize);
        this.renders = NonNullList.m_122780_(this.baseSize, Boolean.TRUE);
    }

    @Override
    public IDynamicStackHandler getStacks() {
        return stacks;
    }

    @Override
    public IDynamicStackHandler getCosmeticStacks() {
        return cosmeticStacks;
    }

    @Override
    public int getSlots() {
        return stacks.getSlots();
    }

    @Override
    public boolean hasCosmetic() {
        return false;
    }

    @Override
    public NonNullList<Boolean> getRenders() {
        return renders;
    }

    @Override
    public Map<UUID, AttributeModifier> getModifiers() {
        return modifiers;
    }

    @Override
    public Set<AttributeModifier> getPermanentModifiers() {
        return permanentModifiers;
    }

    /** Modifiers added since the last {@link #update()}. */
    @Override
    public Set<AttributeModifier> getCachedModifiers() {
        return cachedModifiers;
    }

    @Override
    public void addTransientModifier(AttributeModifier modifier) {
        put(modifier);
        cachedModifiers.add(modifier);
        resize();
    }

    @Override
    public void addPermanentModifier(AttributeModifier modifier) {
        put(modifier);
        permanentModifiers.add(modifier);
        cachedModifiers.add(modifier);
        resize();
    }

    @Override
    public void removeModifier(UUID uuid) {
        AttributeModifier old = modifiers.remove(uuid);
        if (old != null) {
            permanentModifiers.remove(old);
            cachedModifiers.remove(old);
        }
        resize();
    }

    /** Recomputes the slot count and forgets which modifiers were added since the last update. */
    @Override
    public void update() {
        resize();
        cachedModifiers.clear();
    }

    /** Applies the modifiers to the slot count, resizing the stacks and render flags. */
    private void resize() {
        int size = computeSize();
        if (size != stacks.getSlots()) {
            List<ItemStack> lost = stacks.resize(size);
            cosmeticStacks.resize(size);
            NonNullList<Boolean> resized = NonNullList.m_122780_(size, Boolean.TRUE);
            for (int i = 0; i < Math.min(size, renders.size()); i++) resized.set(i, renders.get(i));
            renders = resized;
            lost.forEach(lostStacks);
        }
    }

    private void put(AttributeModifier modifier) {
        AttributeModifier old = modifiers.put(modifier.m_22209_(), modifier);
        if (old != null && old != modifier) {
            permanentModifiers.remove(old);
            cachedModifiers.remove(old);
        }
    }

    private int computeSize() {
        double value = baseSize;
        for (AttributeModifier m : modifiers.values()) {
            if (m.m_22217_() == AttributeModifier.Operation.ADDITION) value += m.m_22218_();
        }
        double result = value;
        for (AttributeModifier m : modifiers.values()) {
            if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_BASE) result += value * m.m_22218_();
        }
        for (AttributeModifier m : modifiers.values()) {
            if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL) result *= 1.0D + m.m_22218_();
        }
        return Math.max(0, (int) Math.floor(result));
    }
}
