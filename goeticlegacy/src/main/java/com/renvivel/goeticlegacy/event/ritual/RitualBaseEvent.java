package com.renvivel.goeticlegacy.event.ritual;

import com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity;
import com.Polarice3.Goety.common.crafting.RitualRecipe;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Event;

/**
 * Base class for all ritual-related events.
 */
public abstract class RitualBaseEvent extends Event {
    /**
     * The altar is the source of level and pos, so it must be non-null when the event is built.
     */
    protected final DarkAltarBlockEntity altar;
    protected final RitualRecipe recipe;
    protected final Level level;
    protected final BlockPos pos;
    protected final Player player;
    protected final ItemStack activationItem;

    public RitualBaseEvent(DarkAltarBlockEntity altar, RitualRecipe recipe, Player player, ItemStack activationItem) {
        this.altar = altar;
        this.recipe = recipe;
        // Level and position are captured once at construction, so handlers see where the ritual
        // ran even if the altar changes later.
        this.level = altar.m_58904_();
        this.pos = altar.m_58899_();
        this.player = player;
        this.activationItem = activationItem;
    }

    /**
     * Gets the dark altar block entity.
     */
    public DarkAltarBlockEntity getAltar() {
        return altar;
    }

    /**
     * Gets the ritual recipe.
     */
    public RitualRecipe getRecipe() {
        return recipe;
    }

    /**
     * Gets the recipe ID.
     */
    public ResourceLocation getRecipeId() {
        return recipe.m_6423_();
    }

    /**
     * Gets the craft type of the recipe.
     */
    public String getCraftType() {
        return recipe.getCraftType();
    }

    /**
     * Gets the level.
     */
    public Level getLevel() {
        return level;
    }

    /**
     * Gets the block position.
     */
    public BlockPos getPos() {
        return pos;
    }

    /**
     * Gets the player who activated the ritual.
     */
    public Player getPlayer() {
        return player;
    }

    /**
     * Gets the item used to activate the ritual.
     */
    public ItemStack getActivationItem() {
        return activationItem;
    }
}
