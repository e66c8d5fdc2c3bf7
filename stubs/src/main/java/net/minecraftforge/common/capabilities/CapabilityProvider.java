// Stand-in for Forge's net.minecraftforge.common.capabilities.CapabilityProvider (host type; a base that game objects may use to carry attached capabilities).
package net.minecraftforge.common.capabilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

/**
 * Keeps the providers attached through AttachCapabilitiesEvent. Call {@link #gatherCapabilities()}
 * once the object is built; getCapability asks the attached providers in order.
 */
public abstract class CapabilityProvider<B extends ICapabilityProvider> implements ICapabilityProvider {
    private final Class<B> baseClass;
    private final Map<ResourceLocation, ICapabilityProvider> caps = new LinkedHashMap<>();
    private final List<Runnable> listeners = new ArrayList<>();
    private boolean valid = true;

    protected CapabilityProvider(Class<B> baseClass) {
        this.baseClass = baseClass;
    }

    /** Posts AttachCapabilitiesEvent for this object (plus an optional own provider) and keeps what was attached. */
    @SuppressWarnings("unchecked")
    protected final void gatherCapabilities(ICapabilityProvider parent) {
        AttachCapabilitiesEvent<B> event = new AttachCapabilitiesEvent<>(baseClass, (B) this);
        MinecraftForge.EVENT_BUS.post(event);
        caps.clear();
        if (parent != null) caps.put(new ResourceLocation("forge", "parent"), parent);
        caps.putAll(event.getCapabilities());
        listeners.addAll(event.getListeners());
    }

    protected final void gatherCapabilities() {
        gatherCapabilities(null);
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        if (!valid) return LazyOptional.empty();
        for (ICapabilityProvider provider : caps.values()) {
            LazyOptional<T> found = provider.getCapability(cap, side);
            if (found.isPresent()) return found;
        }
        return LazyOptional.empty();
    }

    public void invalidateCaps() {
        valid = false;
        listeners.forEach(Runnable::run);
    }

    public void reviveCaps() {
        valid = true;
    }

    /** The NBT of every serializable attached provider, by key. */
    protected final CompoundTag serializeCaps() {
        CompoundTag tag = new CompoundTag();
        caps.forEach((key, provider) -> {
            if (provider instanceof INBTSerializable<?> serializable) {
                tag.m_128365_(key.toString(), serializable.serializeNBT());
            }
        });
        return tag;
    }

    @SuppressWarnings("unchecked")
    protected final void deserializeCaps(CompoundTag tag) {
        caps.forEach((key, provider) -> {
            if (provider instanceof INBTSerializable<?> serializable && tag.m_128441_(key.toString())) {
                ((INBTSerializable<Tag>) serializable).deserializeNBT(tag.m_128423_(key.toString()));
            }
        });
    }
}
