// Stand-in for top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler (host/library type; only what the mod uses).
package top.theillusivec4.curios.api.type.inventory;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** One slot type of an entity: its stacks, cosmetic stacks, render flags and the modifiers on its slot count. */
public interface ICurioStacksHandler {
    IDynamicStackHandler getStacks();

    IDynamicStackHandler getCosmeticStacks();

    int getSlots();

    boolean hasCosmetic();

    NonNullList<Boolean> getRenders();

    Map<UUID, AttributeModifier> getModifiers();

    Set<AttributeModifier> getPermanentModifiers();

    Set<AttributeModifier> getCachedModifiers();

    void addTransientModifier(AttributeModifier modifier);

    void addPermanentModifier(AttributeModifier modifier);

    void removeModifier(UUID uuid);

    void update();
}
