// Stand-in for the Goety mod's com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.blocks.entities;

import com.Polarice3.Goety.common.crafting.ModRecipeSerializer;
import com.Polarice3.Goety.common.crafting.RitualRecipe;
import com.Polarice3.Goety.common.ritual.Ritual;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class DarkAltarBlockEntity extends PedestalBlockEntity {
    public RitualRecipe currentRitualRecipe;
    public UUID castingPlayerId;
    public Player castingPlayer;
    /** Seconds the running ritual has run. */
    public int currentTime;
    public List<Ingredient> remainingAdditionalIngredients = new ArrayList<>();
    public List<ItemStack> consumedIngredients = new ArrayList<>();

    public DarkAltarBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public RitualRecipe getCurrentRitualRecipe() {
        return this.currentRitualRecipe;
    }

    private ItemStack altarItem() {
        return this.itemStackHandler.map(handler -> handler.getStackInSlot(0)).orElse(ItemStack.f_41583_);
    }

    /**
     * A player's use of the idle altar: with an item on the empty altar it starts the ritual that the item and the
     * pedestal offerings match; an empty hand takes the altar's item back.
     */
    public InteractionResult activate(Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        Level level = this.m_58904_();
        if (level == null || level.f_46443_ || this.currentRitualRecipe != null || held.m_41619_() == this.altarItem().m_41619_()) {
            return InteractionResult.PASS;
        }
        if (held.m_41619_()) {
            player.m_21008_(hand, this.itemStackHandler.orElseThrow().extractItem(0, this.altarItem().m_41613_(), false));
            return InteractionResult.SUCCESS;
        }
        RitualRecipe recipe = this.findRitual(player, held);
        if (recipe == null) {
            return InteractionResult.PASS;
        }
        this.startRitual(player, held, recipe);
        return InteractionResult.SUCCESS;
    }

    /**
     * Of the loaded ritual recipes, one whose ritual takes the item and whose offerings all lie on the
     * pedestals around the altar (the one asking most of them first, so a ritual asking fewer does not
     * take its place); null if none.
     */
    public RitualRecipe findRitual(Player player, ItemStack activationItem) {
        Level level = this.m_58904_();
        RitualRecipe found = null;
        for (RitualRecipe recipe : level.m_7465_().m_44013_(ModRecipeSerializer.RITUAL_TYPE.get()).stream()
                .sorted(Comparator.comparing(recipe -> recipe.getId().toString())).toList()) {
            Ritual ritual = recipe.getRitual();
            List<ItemStack> offered = new ArrayList<>();
            for (PedestalBlockEntity pedestal : ritual.getPedestals(level, this.m_58899_())) {
                offered.add(pedestal.itemStackHandler.map(handler -> handler.getStackInSlot(0)).orElse(ItemStack.f_41583_));
            }
            List<Ingredient> missing = new ArrayList<>();
            for (Ingredient ingredient : recipe.m_7527_()) {
                ItemStack offering = offered.stream().filter(ingredient).findFirst().orElse(null);
                if (offering == null) missing.add(ingredient);
                else offered.remove(offering);
            }
            if (ritual.identify(level, this.m_58899_(), player, activationItem)
                    && ritual.isValid(level, this.m_58899_(), this, player, activationItem, missing)
                    && (found == null || recipe.m_7527_().size() > found.m_7527_().size())) {
                found = recipe;
            }
        }
        return found;
    }

    /** Starts the ritual: one of the activation item goes from the player's stack onto the altar. */
    public void startRitual(Player player, ItemStack activationItem, RitualRecipe recipe) {
        this.itemStackHandler.ifPresent(handler -> handler.setStackInSlot(0, activationItem.m_41620_(1)));
        this.currentRitualRecipe = recipe;
        this.castingPlayer = player;
        this.castingPlayerId = player == null ? null : player.m_20148_();
        this.currentTime = 0;
        this.remainingAdditionalIngredients = new ArrayList<>(recipe.m_7527_());
        this.consumedIngredients = new ArrayList<>();
        recipe.getRitual().start(this.m_58904_(), this.m_58899_(), this, player, this.altarItem());
        this.markNetworkDirty();
    }

    /**
     * A server tick of the running ritual (while its player is there): the ritual's update, the
     * ingredients taken from the pedestals over the duration (a missing one interrupts it), the time
     * counted in seconds, and at the end of the duration the ritual finishes.
     */
    public void tick() {
        Level level = this.m_58904_();
        RitualRecipe recipe = this.currentRitualRecipe;
        if (level == null || level.f_46443_ || recipe == null || this.castingPlayer == null) {
            return;
        }
        Ritual ritual = recipe.getRitual();
        ritual.update(level, this.m_58899_(), this, this.castingPlayer, this.altarItem(), this.currentTime, recipe.getDuration());
        if (level.m_46467_() % 20L == 0L) {
            this.currentTime++;
        }
        if (!ritual.consumeAdditionalIngredients(level, this.m_58899_(), this.castingPlayer, this.remainingAdditionalIngredients,
                recipe.getDuration(), this.consumedIngredients)) {
            this.stopRitual(false);
        } else if (this.currentRitualRecipe == recipe && this.currentTime >= recipe.getDuration()) {
            this.stopRitual(true);
        }
    }

    /**
     * Ends the running ritual: a finished one completes through its ritual, anything else is
     * interrupted; the altar's ritual is cleared after.
     */
    public void stopRitual(boolean finished) {
        RitualRecipe recipe = this.currentRitualRecipe;
        if (recipe == null) {
            return;
        }
        if (finished) {
            recipe.getRitual().finish(this.m_58904_(), this.m_58899_(), this, this.castingPlayer, this.altarItem());
        } else {
            recipe.getRitual().interrupt(this.m_58904_(), this.m_58899_(), this, this.castingPlayer, this.altarItem());
        }
        this.clearRitual();
    }

    public void clearRitual() {
        this.currentRitualRecipe = null;
        this.castingPlayer = null;
        this.castingPlayerId = null;
        this.currentTime = 0;
        this.remainingAdditionalIngredients.clear();
        this.consumedIngredients.clear();
        this.markNetworkDirty();
    }
}
