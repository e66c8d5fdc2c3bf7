// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.DefaultAttributes (host type; only what the mod uses).
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;

public class DefaultAttributes {
    // Suppliers of the vanilla types the stand-in knows, and those the host puts after the attribute creation event.
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    static {
        SUPPLIERS.put(EntityType.f_20532_, Player.m_36340_().m_22265_());
        SUPPLIERS.put(EntityType.f_20566_, net.minecraft.world.entity.Mob.m_21552_().m_22268_(Attributes.f_22276_, 40.0D)
                .m_22268_(Attributes.f_22279_, 0.3D).m_22268_(Attributes.f_22281_, 7.0D).m_22268_(Attributes.f_22277_, 64.0D).m_22265_());
        // The wither skeleton: a mob's attributes and a monster's melee attack damage.
        SUPPLIERS.put(EntityType.f_20497_, net.minecraft.world.entity.Mob.m_21552_().m_22266_(Attributes.f_22281_).m_22265_());
        // The zombie: a mob's attributes, its follow range, walking speed, melee attack damage and armor.
        SUPPLIERS.put(EntityType.f_20501_, net.minecraft.world.entity.Mob.m_21552_().m_22268_(Attributes.f_22277_, 35.0D)
                .m_22268_(Attributes.f_22279_, 0.23D).m_22268_(Attributes.f_22281_, 3.0D).m_22268_(Attributes.f_22284_, 2.0D).m_22265_());
    }

    public static AttributeSupplier m_22297_(EntityType<? extends LivingEntity> type) {
        return SUPPLIERS.get(type);
    }

    /** Host: the supplier a mod gave a type through the attribute creation event. */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }

    /**
     * Host: Forge's attribute modification pass. Every type with a supplier is offered to the mods
     * (the event goes out through {@code post}); what they add joins that type's supplier, with
     * the given value or the attribute's default.
     */
    @SuppressWarnings("unchecked")
    public static void modify(Consumer<EntityAttributeModificationEvent> post) {
        Map<EntityType<? extends LivingEntity>, List<Attribute>> existing = new LinkedHashMap<>();
        SUPPLIERS.keySet().forEach(type -> existing.put((EntityType<? extends LivingEntity>) type, List.of()));
        EntityAttributeModificationEvent event = new EntityAttributeModificationEvent(existing);
        post.accept(event);
        event.getAttributes().forEach((type, added) -> {
            AttributeSupplier supplier = SUPPLIERS.get(type);
            AttributeSupplier.Builder builder = supplier == null ? AttributeSupplier.m_22244_() : new AttributeSupplier.Builder(supplier);
            added.forEach((attribute, value) -> {
                if (value != null) {
                    builder.m_22268_(attribute, value);
                } else if (supplier == null || !supplier.m_22258_(attribute)) {
                    builder.m_22266_(attribute);
                }
            });
            SUPPLIERS.put(type, builder.m_22265_());
        });
    }

    public static boolean m_22301_(EntityType<?> type) {
        return SUPPLIERS.containsKey(type);
    }
}
