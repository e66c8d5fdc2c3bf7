// Stand-in for the Goety mod's com.Polarice3.Goety.common.items.magic.DarkWand (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.items.magic;

import com.Polarice3.Goety.api.items.magic.IWand;
import com.Polarice3.Goety.api.magic.IChargingSpell;
import com.Polarice3.Goety.api.magic.ISpell;
import com.Polarice3.Goety.common.items.handler.SoulUsingItemHandler;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;

public class DarkWand extends Item implements IWand {
    public static final String SOUL_COST = "Soul Cost";
    public static final String DURATION = "Duration";
    public static final String COOLDOWN = "Cooldown";

    public DarkWand() {
        this(wandProperties());
    }

    public DarkWand(Item.Properties properties) {
        super(properties);
    }

    public static Item.Properties wandProperties() {
        return new Item.Properties().m_41487_(1);
    }

    private static int read(ItemStack stack, String key) {
        return stack.m_41782_() ? stack.m_41783_().m_128451_(key) : 0;
    }

    /**
     * A wand is held in use while its spell charges or channels, until the caster lets go: the
     * game's hour-long use of an item held until released.
     */
    @Override
    public int m_8105_(ItemStack stack) {
        return 72000;
    }

    public int SoulCost(ItemStack stack) {
        return read(stack, SOUL_COST);
    }

    public int CastDuration(ItemStack stack) {
        return read(stack, DURATION);
    }

    public int Cooldown(ItemStack stack) {
        return read(stack, COOLDOWN);
    }

    public void setSpellConditions(ISpell spell, ItemStack stack, LivingEntity caster) {
        CompoundTag tag = stack.m_41784_();
        tag.m_128405_(SOUL_COST, spell == null ? 0 : spell.soulCost(caster, stack));
        tag.m_128405_(DURATION, spell == null ? 0 : spell.castDuration(caster, stack));
        tag.m_128405_(COOLDOWN, spell instanceof IChargingSpell charging ? charging.Cooldown(caster, stack, 0) : 0);
    }

    public void MagicResults(ItemStack stack, Level level, LivingEntity caster, ISpell spell) {
        if (level instanceof ServerLevel serverLevel && spell != null) {
            spell.SpellResult(serverLevel, caster, stack, spell.defaultStats());
        }
    }

    @Override
    public ICapabilityProvider initCapabilities(ItemStack stack, CompoundTag nbt) {
        return new ICapabilityProvider() {
            private final LazyOptional<IItemHandler> handler = LazyOptional.of(() -> new SoulUsingItemHandler(stack));

            @Override
            public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
                return ForgeCapabilities.ITEM_HANDLER.orEmpty(cap, this.handler);
            }
        };
    }

    public static class DarkWandClient implements IClientItemExtensions {
        // Wands draw with the normal item renderer.
        @Override
        public BlockEntityWithoutLevelRenderer getCustomRenderer() {
            return null;
        }
    }
}
