// Stand-in for Minecraft's net.minecraft.world.item.ArmorItem (host type; only what the mod uses).
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import java.util.UUID;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class ArmorItem extends Item {
    protected final Type f_265916_;
    private final ArmorMaterial material;
    private final int defense;
    private final float toughness;
    private final float knockbackResistance;

    public ArmorItem(ArmorMaterial material, Type type, Properties properties) {
        super(properties.m_41499_(material.m_266425_(type)));
        this.material = material;
        this.f_265916_ = type;
        this.defense = material.m_7366_(type);
        this.toughness = material.m_6651_();
        this.knockbackResistance = material.m_6649_();
    }

    public Type m_266204_() {
        return this.f_265916_;
    }

    public int m_40404_() {
        return this.defense;
    }

    public float m_40405_() {
        return this.toughness;
    }

    @Override
    public int getEnchantmentValue() {
        return this.material.m_6646_();
    }

    @Override
    public boolean isValidRepairItem(ItemStack stack, ItemStack repair) {
        return this.material.m_6230_().test(repair) || super.isValidRepairItem(stack, repair);
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getDefaultAttributeModifiers(EquipmentSlot slot) {
        if (slot != this.f_265916_.m_266308_()) return super.getDefaultAttributeModifiers(slot);
        // The game takes this id from a fixed table of UUIDs, one per armor type; here it is a
        // name-based UUID of "armor:" plus the type name, so it differs from the game's ids.
        UUID id = UUID.nameUUIDFromBytes(("armor:" + this.f_265916_.typeName).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // A new multimap is built on each call, where the game builds it once in the constructor.
        ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
        builder.put(Attributes.f_22284_, new AttributeModifier(id, "Armor modifier", m_40404_(), AttributeModifier.Operation.ADDITION));
        builder.put(Attributes.f_22285_, new AttributeModifier(id, "Armor toughness", m_40405_(), AttributeModifier.Operation.ADDITION));
        if (this.knockbackResistance > 0.0F) {
            builder.put(Attributes.f_22278_, new AttributeModifier(id, "Armor knockback resistance", this.knockbackResistance, AttributeModifier.Operation.ADDITION));
        }
        return builder.build();
    }

    public enum Type {
        HELMET(EquipmentSlot.HEAD, "helmet"),
        CHESTPLATE(EquipmentSlot.CHEST, "chestplate"),
        LEGGINGS(EquipmentSlot.LEGS, "leggings"),
        BOOTS(EquipmentSlot.FEET, "boots");

        private final EquipmentSlot slot;
        private final String typeName;

        Type(EquipmentSlot slot, String typeName) {
            this.slot = slot;
            this.typeName = typeName;
        }

        public EquipmentSlot m_266308_() {
            return this.slot;
        }
    }
}
