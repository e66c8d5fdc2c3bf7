// Stand-in for Minecraft's net.minecraft.world.item.enchantment.EnchantmentCategory (host type; only what the mod and the vanilla enchantments use).
package net.minecraft.world.item.enchantment;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Vanishable;

public enum EnchantmentCategory {
    ARMOR {
        @Override
        public boolean m_7454_(Item item) {
            return item instanceof ArmorItem;
        }
    },
    WEAPON {
        @Override
        public boolean m_7454_(Item item) {
            return item instanceof SwordItem;
        }
    },
    DIGGER {
        @Override
        public boolean m_7454_(Item item) {
            return item instanceof DiggerItem;
        }
    },
    BREAKABLE {
        @Override
        public boolean m_7454_(Item item) {
            return item.m_7968_().m_41763_();
        }
    },
    VANISHABLE {
        @Override
        public boolean m_7454_(Item item) {
            // Unlike Minecraft, which also accepts an item whose block is Vanishable, this stub
            // checks only the item and BREAKABLE.
            return item instanceof Vanishable || BREAKABLE.m_7454_(item);
        }
    };

    public abstract boolean m_7454_(Item item);
}
