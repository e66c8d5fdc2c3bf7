// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeInstance (host type; only what the mod uses).
package net.minecraft.world.entity.ai.attributes;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class AttributeInstance {
    private final Attribute attribute;
    private final Map<AttributeModifier.Operation, Set<AttributeModifier>> modifiersByOperation =
            new EnumMap<>(AttributeModifier.Operation.class);
    private final Map<UUID, AttributeModifier> modifierById = new HashMap<>();
    private final Set<AttributeModifier> permanentModifiers = new HashSet<>();
    private double baseValue;
    private boolean dirty = true;
    private double cachedValue;
    private final Consumer<AttributeInstance> onDirty;

    public AttributeInstance(Attribute attribute, Consumer<AttributeInstance> onDirty) {
        this.attribute = attribute;
        this.onDirty = onDirty;
        this.baseValue = attribute.m_22082_();
    }

    public Attribute m_22099_() {
        return attribute;
    }

    public double m_22115_() {
        return baseValue;
    }

    public double getBaseValue() {
        return m_22115_();
    }

    public void m_22100_(double baseValue) {
        if (baseValue != this.baseValue) {
            this.baseValue = baseValue;
            setDirty();
        }
    }

    public void setBaseValue(double baseValue) {
        m_22100_(baseValue);
    }

    public Set<AttributeModifier> m_22104_(AttributeModifier.Operation operation) {
        return modifiersByOperation.computeIfAbsent(operation, op -> new LinkedHashSet<>());
    }

    public Set<AttributeModifier> m_22122_() {
        return Set.copyOf(modifierById.values());
    }

    public AttributeModifier m_22111_(UUID id) {
        return modifierById.get(id);
    }

    public boolean m_22109_(AttributeModifier modifier) {
        return modifierById.get(modifier.m_22209_()) != null;
    }

    private void addModifier(AttributeModifier modifier) {
        if (modifierById.putIfAbsent(modifier.m_22209_(), modifier) != null) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
        m_22104_(modifier.m_22217_()).add(modifier);
        setDirty();
    }

    public void m_22118_(AttributeModifier modifier) {
        addModifier(modifier);
    }

    public void m_22125_(AttributeModifier modifier) {
        addModifier(modifier);
        permanentModifiers.add(modifier);
    }

    public void m_22130_(AttributeModifier modifier) {
        m_22104_(modifier.m_22217_()).remove(modifier);
        modifierById.remove(modifier.m_22209_());
        permanentModifiers.remove(modifier);
        setDirty();
    }

    public void removeModifiers() {
        for (AttributeModifier modifier : m_22122_()) {
            m_22130_(modifier);
        }
    }

    public void m_22120_(UUID id) {
        AttributeModifier modifier = m_22111_(id);
        if (modifier != null) {
            m_22130_(modifier);
        }
    }

    public double m_22135_() {
        if (dirty) {
            cachedValue = calculateValue();
            dirty = false;
        }
        return cachedValue;
    }

    public double getValue() {
        return m_22135_();
    }

    private double calculateValue() {
        double base = baseValue;
        for (AttributeModifier modifier : m_22104_(AttributeModifier.Operation.ADDITION)) {
            base += modifier.m_22218_();
        }
        double value = base;
        for (AttributeModifier modifier : m_22104_(AttributeModifier.Operation.MULTIPLY_BASE)) {
            value += base * modifier.m_22218_();
        }
        for (AttributeModifier modifier : m_22104_(AttributeModifier.Operation.MULTIPLY_TOTAL)) {
            value *= 1.0D + modifier.m_22218_();
        }
        return attribute.m_6740_(value);
    }

    protected void setDirty() {
        dirty = true;
        onDirty.accept(this);
    }

    public void m_22102_(AttributeInstance other) {
        baseValue = other.baseValue;
        modifierById.clear();
        modifiersByOperation.clear();
        permanentModifiers.clear();
        for (AttributeModifier modifier : other.modifierById.values()) {
            // Each copied modifier fires onDirty again here, where Minecraft fires it once at the
            // end.
            addModifier(modifier);
        }
        permanentModifiers.addAll(other.permanentModifiers);
        setDirty();
    }

    public CompoundTag m_22136_() {
        CompoundTag tag = new CompoundTag();
        // Stores the description id as Name, where Minecraft stores the attribute's registry key.
        tag.m_128359_("Name", attribute.m_22087_());
        tag.m_128347_("Base", baseValue);
        if (!permanentModifiers.isEmpty()) {
            ListTag list = new ListTag();
            for (AttributeModifier modifier : permanentModifiers) {
                list.add(modifier.m_22219_());
            }
            tag.m_128365_("Modifiers", list);
        }
        return tag;
    }

    public void m_22113_(CompoundTag tag) {
        baseValue = tag.m_128459_("Base");
        if (tag.m_128425_("Modifiers", 9)) {
            ListTag list = tag.m_128437_("Modifiers", 10);
            for (int i = 0; i < list.size(); i++) {
                AttributeModifier modifier = AttributeModifier.m_22212_(list.m_128728_(i));
                if (modifier != null) {
                    AttributeModifier old = modifierById.get(modifier.m_22209_());
                    if (old != null) {
                        m_22130_(old);
                    }
                    m_22125_(modifier);
                }
            }
        }
        setDirty();
    }
}
