// Stand-in for Minecraft's net.minecraft.world.item.enchantment.ProtectionEnchantment (host type; only what the mod uses).
package net.minecraft.world.item.enchantment;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

public class ProtectionEnchantment extends Enchantment {
    public final Type f_45124_;

    public ProtectionEnchantment(Rarity rarity, Type type, EquipmentSlot... slots) {
        super(rarity, EnchantmentCategory.ARMOR, slots);
        this.f_45124_ = type;
    }

    @Override
    public int m_6586_() {
        return 4;
    }

    /** Protection guards against all but what bypasses invulnerability by its level, Fire Protection against fire by twice it. */
    @Override
    public int getDamageProtection(int level, DamageSource source) {
        if (source.m_269533_(DamageTypeTags.f_268738_)) {
            return 0;
        }
        if (f_45124_ == Type.ALL) {
            return level;
        }
        return f_45124_ == Type.FIRE && source.m_269533_(DamageTypeTags.f_268745_) ? level * 2 : 0;
    }

    /** Burn ticks left after the entity's Fire Protection takes its share (15% per level). */
    public static int m_45138_(LivingEntity entity, int ticks) {
        int level = EnchantmentHelper.m_44836_(Enchantments.FIRE_PROTECTION, entity);
        if (level > 0) ticks -= (int) Math.floor(ticks * level * 0.15F);
        return ticks;
    }

    public enum Type {
        ALL,
        FIRE
    }
}
