package com.renvivel.goeticlegacy.testsupport;

import com.Polarice3.Goety.common.blocks.ModBlocks;
import com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity;
import com.Polarice3.Goety.common.blocks.entities.ModBlockEntities;
import com.Polarice3.Goety.common.blocks.entities.PedestalBlockEntity;
import com.Polarice3.Goety.common.crafting.RitualRecipe;
import com.renvivel.goeticlegacy.event.ritual.RitualFinishedEvent;
import com.renvivel.goeticlegacy.event.ritual.RitualInterruptedEvent;
import com.renvivel.goeticlegacy.event.ritual.RitualStartedEvent;
import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;

/** Goety's Dark Altar with pedestals around it, and a player's right-click on it. */
public final class DarkAltars {
    private DarkAltars() {
    }

    /** The ritual the altar starts for the held item (null if none), as Goety's altar picks it. */
    public static RitualRecipe match(ServerLevel level, DarkAltarBlockEntity altar, ServerPlayer player, ItemStack held) {
        return altar.findRitual(player, held);
    }

    /** The ritual the altar starts for the held item, which must be the mod's recipe of the given path. */
    public static RitualRecipe starts(ServerLevel level, DarkAltarBlockEntity altar, ServerPlayer player, ItemStack held,
                                      String path) {
        RitualRecipe recipe = match(level, altar, player, held);
        org.junit.jupiter.api.Assertions.assertEquals(new ResourceLocation("goeticlegacy", path),
                recipe == null ? null : recipe.getId(), "the ritual the altar starts");
        return recipe;
    }

    /** A Dark Altar block at the position, its block entity as the mod's mixin makes it in the game. */
    public static EventAltar place(ServerLevel level, BlockPos pos) {
        return place(level, pos, EventAltar::new);
    }

    /** A Dark Altar block at the position, its block entity the given EventAltar (one with another mixin's part too). */
    public static <T extends EventAltar> T place(ServerLevel level, BlockPos pos, BiFunction<BlockPos, BlockState, T> altar) {
        BlockState state = ModBlocks.DARK_ALTAR.get().m_49966_();
        level.m_7731_(pos, state, 3);
        T placed = altar.apply(pos, state);
        level.m_46745_(pos).m_142169_(placed);
        return placed;
    }

    /** A pedestal block at the position, the offering put on it by the player's right-click with it. */
    public static PedestalBlockEntity offer(ServerLevel level, BlockPos pos, ServerPlayer player, ItemStack offering) {
        level.m_7731_(pos, ModBlocks.PEDESTAL.get().m_49966_(), 3);
        use(level, pos, player, offering);
        return (PedestalBlockEntity) level.m_7702_(pos);
    }

    /** The player's right-click on the altar or a pedestal with the item in the main hand (an empty one takes its item). */
    public static InteractionResult use(ServerLevel level, BlockPos pos, ServerPlayer player, ItemStack held) {
        player.m_21008_(InteractionHand.MAIN_HAND, held);
        return TestGame.use(player, pos);
    }

    /**
     * The Dark Altar as the mod's mixin/goety/DarkAltarRitualEventsMixin makes it in the game (the stand-in
     * host applies no mixins): the mod's ritual events posted at the mixin's points, right after the ritual's
     * start, and right after its finish (the result a listener sets taking the altar's item's place) or its
     * interrupt, before the altar is cleared.
     */
    public static class EventAltar extends DarkAltarBlockEntity {
        private Boolean stopping;
        private ItemStack activation = ItemStack.f_41583_;

        protected EventAltar(BlockPos pos, BlockState state) {
            super(ModBlockEntities.DARK_ALTAR.get(), pos, state);
        }

        public ItemStack item() {
            return this.itemStackHandler.map(handler -> handler.getStackInSlot(0)).orElse(ItemStack.f_41583_);
        }

        @Override
        public void startRitual(Player player, ItemStack activationItem, RitualRecipe recipe) {
            super.startRitual(player, activationItem, recipe);
            MinecraftForge.EVENT_BUS.post(new RitualStartedEvent(this, recipe, this.castingPlayer, this.item().m_41777_()));
        }

        @Override
        public void stopRitual(boolean finished) {
            this.stopping = finished;
            this.activation = this.item().m_41777_();
            super.stopRitual(finished);
        }

        @Override
        public void clearRitual() {
            RitualRecipe recipe = this.getCurrentRitualRecipe();
            if (this.stopping != null && recipe != null && this.stopping) {
                RitualFinishedEvent event = new RitualFinishedEvent(this, recipe, this.castingPlayer, this.activation, this.item().m_41777_());
                MinecraftForge.EVENT_BUS.post(event);
                if (event.isResultChanged()) {
                    this.itemStackHandler.ifPresent(handler -> handler.setStackInSlot(0, event.getItemStack()));
                }
            } else if (this.stopping != null && recipe != null) {
                MinecraftForge.EVENT_BUS.post(new RitualInterruptedEvent(this, recipe, this.castingPlayer, this.activation));
            }
            this.stopping = null;
            super.clearRitual();
        }
    }
}
