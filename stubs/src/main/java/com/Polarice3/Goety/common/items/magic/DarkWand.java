// Stand-in for the Goety mod's com.Polarice3.Goety.common.items.magic.DarkWand (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.items.magic;

import com.Polarice3.Goety.api.items.magic.IWand;
import com.Polarice3.Goety.api.magic.IChargingSpell;
import com.Polarice3.Goety.api.magic.ISpell;
import com.Polarice3.Goety.common.events.spell.GoetyEventFactory;
import com.Polarice3.Goety.common.events.spell.StopMagicEvent;
import com.Polarice3.Goety.common.items.handler.SoulUsingItemHandler;
import com.Polarice3.Goety.utils.SEHelper;
import com.Polarice3.Goety.utils.WandUtil;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.common.MinecraftForge;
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

    /** The souls a cast takes: the soul cost written on the wand, lowered by the player's soul discount. */
    @Override
    public int SoulUse(LivingEntity caster, ItemStack stack) {
        return caster instanceof Player player ? (int) (this.SoulCost(stack) * SEHelper.soulDiscount(player)) : this.SoulCost(stack);
    }

    public void setSpellConditions(ISpell spell, ItemStack stack, LivingEntity caster) {
        CompoundTag tag = stack.m_41784_();
        tag.m_128405_(SOUL_COST, spell == null ? 0 : spell.soulCost(caster, stack));
        tag.m_128405_(DURATION, spell == null ? 0 : spell.castDuration(caster, stack));
        tag.m_128405_(COOLDOWN, spell instanceof IChargingSpell charging ? charging.Cooldown(caster, stack, 0) : 0);
    }

    /**
     * A use with a focus that holds a spell: the start is posted (cancelled, nothing is cast), the
     * spell starts and the wand is held in use while it charges.
     */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        ISpell spell = this.getSpell(stack);
        if (spell == null || this.cannotCast(player, stack, spell)) {
            return InteractionResultHolder.m_19098_(stack);
        }
        this.setSpellConditions(spell, stack, player);
        if (level instanceof ServerLevel serverLevel) {
            if (GoetyEventFactory.onStartSpell(player, stack, spell) == null) {
                return InteractionResultHolder.m_19100_(stack);
            }
            spell.startSpell(serverLevel, player, stack, WandUtil.getStats(player, spell));
        }
        player.startUsingItem(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    /**
     * Each tick of the use: the casting event, the spell's use; a charging spell fires once charged
     * (castUp) and then every Cooldown ticks, any other spell goes off when its cast duration is
     * reached (the use is released).
     */
    @Override
    public void onUseTick(Level level, LivingEntity caster, ItemStack stack, int remaining) {
        ISpell spell = this.getSpell(stack);
        if (level.f_46443_ || spell == null) {
            return;
        }
        int castTime = this.m_8105_(stack) - remaining;
        this.setSpellConditions(spell, stack, caster);
        GoetyEventFactory.onCastingSpell(caster, stack, spell, castTime);
        spell.useSpell((ServerLevel) level, caster, stack, castTime, WandUtil.getStats(caster, spell));
        if (spell instanceof IChargingSpell charging) {
            int castUp = charging.castUp(caster, stack);
            if (castTime >= castUp && (castTime - castUp + 1) % Math.max(1, this.Cooldown(stack)) == 0) {
                this.MagicResults(stack, level, caster, spell);
            }
        } else if (castTime >= this.CastDuration(stack)) {
            caster.m_21253_();
        }
    }

    /**
     * The use stops: a spell charged to its cast duration, or a charging spell charged but not yet
     * fired, is cast; the spell stops and StopMagicEvent is posted.
     */
    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity caster, int remaining) {
        ISpell spell = this.getSpell(stack);
        if (!(level instanceof ServerLevel serverLevel) || spell == null) {
            return;
        }
        int castTime = this.m_8105_(stack) - remaining;
        spell.stopSpell(serverLevel, caster, stack, IWand.getFocus(stack), castTime, WandUtil.getStats(caster, spell));
        if (spell instanceof IChargingSpell charging) {
            int castUp = charging.castUp(caster, stack);
            if (castTime >= castUp && castTime - castUp < Math.max(1, this.Cooldown(stack))) {
                this.MagicResults(stack, level, caster, spell);
            }
        } else if (castTime >= this.CastDuration(stack)) {
            this.MagicResults(stack, level, caster, spell);
        }
        MinecraftForge.EVENT_BUS.post(new StopMagicEvent(caster, stack, spell));
    }

    /**
     * The cast: a player short of the souls casts nothing; the cast event is posted (cancelled,
     * nothing happens), the spell's result runs, then the player pays the souls and the focus
     * goes on the spell's cooldown (unless the spell keeps its own).
     */
    public void MagicResults(ItemStack stack, Level level, LivingEntity caster, ISpell spell) {
        if (!(level instanceof ServerLevel serverLevel) || spell == null) {
            return;
        }
        Player player = caster instanceof Player casting ? casting : null;
        int souls = this.SoulUse(caster, stack);
        if (player != null && !player.m_7500_() && !SEHelper.getSoulsAmount(player, souls)) {
            return;
        }
        if (GoetyEventFactory.onCastSpell(caster, stack, spell) == null) {
            return;
        }
        spell.SpellResult(serverLevel, caster, stack, WandUtil.getStats(caster, spell));
        if (player != null) {
            if (!player.m_7500_() && souls > 0) {
                SEHelper.decreaseSouls(player, souls);
            }
            ItemStack focus = IWand.getFocus(stack);
            int cooldown = spell.spellCooldown(caster);
            if (!focus.m_41619_() && cooldown > 0 && !spell.hasCustomCooldown(caster, stack, focus, cooldown)) {
                SEHelper.addCooldown(player, focus.m_41720_(), cooldown);
            }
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
