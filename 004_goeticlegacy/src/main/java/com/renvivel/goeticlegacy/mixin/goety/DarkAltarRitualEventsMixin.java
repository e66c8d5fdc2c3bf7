/*
 * Hooks into the altar block entity's ritual lifecycle and republishes each stage on the Forge
 * event bus: RitualStartedEvent after Ritual.start, RitualTickEvent before each Ritual.update in
 * tick, and RitualFinishedEvent or RitualInterruptedEvent inside stopRitual. After extra
 * ingredients are consumed, it also calls two handlers directly. Every hook returns early when
 * m_58904_() is null or its f_46443_ flag is set. stopRitual is handled in two steps: the HEAD
 * hook records the finished flag and a slot 0 snapshot, then the finish or interrupt hook reads
 * those fields and clears the snapshot. Finished listeners may replace the item left in slot 0.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity;
import com.Polarice3.Goety.common.crafting.RitualRecipe;
import com.renvivel.goeticlegacy.event.personalcourt.PersonalCourtRitualHandler;
import com.renvivel.goeticlegacy.event.ritual.OminousCrystalRitualHandler;
import com.renvivel.goeticlegacy.event.ritual.RitualFinishedEvent;
import com.renvivel.goeticlegacy.event.ritual.RitualInterruptedEvent;
import com.renvivel.goeticlegacy.event.ritual.RitualStartedEvent;
import com.renvivel.goeticlegacy.event.ritual.RitualTickEvent;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DarkAltarBlockEntity.class)
public class DarkAltarRitualEventsMixin {

    /**
     * Set from the finished argument by the stopRitual HEAD hook, which runs first. The finish
     * hook posts only when it is true and the interrupt hook only when it is false, so each
     * stopRitual call can post at most one of the two events.
     */
    @Unique
    private boolean goeticlegacy$ritualFinished;

    /**
     * Holds slot 0 as it was when stopRitual began. The finish and interrupt events therefore see
     * the activation item from before those calls, not whatever the slot holds afterwards. It is
     * reset to f_41583_ once either event is posted.
     */
    @Unique
    private ItemStack goeticlegacy$capturedActivation = ItemStack.f_41583_;

    /**
     * Runs right after Ritual.start returns inside startRitual. The event carries
     * self.castingPlayer rather than the player argument, and the m_41777_ of slot 0 rather than
     * the activationItem argument. With no item handler present, the stack is f_41583_.
     */
    @Inject(method = "startRitual", remap = false, at = @At(value = "INVOKE", target = "Lcom/Polarice3/Goety/common/ritual/Ritual;start(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lcom/Polarice3/Goety/common/blocks/entities/DarkAltarBlockEntity;Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/item/ItemStack;)V", shift = At.Shift.AFTER))
    private void goeticlegacy$postRitualStarted(Player player, ItemStack activationItem, RitualRecipe ritualRecipe, CallbackInfo ci) {
        DarkAltarBlockEntity self = (DarkAltarBlockEntity) (Object) this;
        if (self.m_58904_() == null || self.m_58904_().f_46443_) {
            return;
        }
        IItemHandler handler = self.itemStackHandler.orElse(null);
        ItemStack stackInSlot = handler != null ? handler.getStackInSlot(0).m_41777_() : ItemStack.f_41583_;
        MinecraftForge.EVENT_BUS.post(new RitualStartedEvent(self, ritualRecipe, self.castingPlayer, stackInSlot));
    }

    /**
     * Runs just before each Ritual.update call in tick, so listeners see currentTime as it stands
     * before that update. The event pairs it with recipe.getDuration() as the total, for example
     * 40 of 200. Nothing is posted while no recipe is current or castingPlayer is null.
     */
    @Inject(method = "tick", remap = false, at = @At(value = "INVOKE", target = "Lcom/Polarice3/Goety/common/ritual/Ritual;update(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lcom/Polarice3/Goety/common/blocks/entities/DarkAltarBlockEntity;Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/item/ItemStack;II)V", shift = At.Shift.BEFORE))
    private void goeticlegacy$postRitualTick(CallbackInfo ci) {
        DarkAltarBlockEntity self = (DarkAltarBlockEntity) (Object) this;
        if (self.m_58904_() == null || self.m_58904_().f_46443_) {
            return;
        }
        RitualRecipe recipe = self.getCurrentRitualRecipe();
        if (recipe == null || self.castingPlayer == null) {
            return;
        }
        IItemHandler handler = self.itemStackHandler.orElse(null);
        ItemStack activation = handler != null ? handler.getStackInSlot(0).m_41777_() : ItemStack.f_41583_;
        MinecraftForge.EVENT_BUS.post(new RitualTickEvent(self, recipe, self.castingPlayer, activation,
                self.currentTime, recipe.getDuration()));
    }

    /**
     * Runs after every consumeAdditionalIngredients call in tick, whatever it returned. It hands
     * the altar to the ominous crystal handler first and then to the personal court handler. It is
     * skipped when no recipe is current.
     */
    @Inject(method = "tick", remap = false, at = @At(value = "INVOKE", target = "Lcom/Polarice3/Goety/common/ritual/Ritual;consumeAdditionalIngredients(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/entity/player/Player;Ljava/util/List;ILjava/util/List;)Z", shift = At.Shift.AFTER))
    private void goeticlegacy$postConsumeIngredients(CallbackInfo ci) {
        DarkAltarBlockEntity self = (DarkAltarBlockEntity) (Object) this;
        if (self.m_58904_() == null || self.m_58904_().f_46443_) {
            return;
        }
        RitualRecipe recipe = self.getCurrentRitualRecipe();
        if (recipe == null) {
            return;
        }
        OminousCrystalRitualHandler.onPostConsumeIngredients(self);
        PersonalCourtRitualHandler.onPostConsumeIngredients(self);
    }

    /**
     * Runs at the start of stopRitual, ahead of both the finish and the interrupt branch, so the
     * flag and snapshot are in place before either later hook reads them.
     */
    @Inject(method = "stopRitual", remap = false, at = @At("HEAD"))
    private void goeticlegacy$captureBeforeFinish(boolean finished, CallbackInfo ci) {
        DarkAltarBlockEntity self = (DarkAltarBlockEntity) (Object) this;
        this.goeticlegacy$ritualFinished = finished;
        // Snapshot the activation item before the ritual finishes or is interrupted.
        if (self.m_58904_() != null && !self.m_58904_().f_46443_) {
            self.itemStackHandler.ifPresent(itemHandler ->
                    this.goeticlegacy$capturedActivation = ((ItemStackHandler) itemHandler).getStackInSlot(0).m_41777_());
        } else {
            // Without a usable level, the snapshot is cleared instead, so a stack captured by an
            // earlier call cannot leak into this one.
            this.goeticlegacy$capturedActivation = ItemStack.f_41583_;
        }
    }

    /**
     * Posts only when stopRitual was called with finished true and a recipe is still current.
     * Listeners get the pre-finish snapshot as the activation item and the slot 0 contents after
     * Ritual.finish as the result.
     */
    @Inject(method = "stopRitual", remap = false, at = @At(value = "INVOKE", target = "Lcom/Polarice3/Goety/common/ritual/Ritual;finish(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lcom/Polarice3/Goety/common/blocks/entities/DarkAltarBlockEntity;Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/item/ItemStack;)V", shift = At.Shift.AFTER))
    private void goeticlegacy$postRitualFinished(boolean finished, CallbackInfo ci) {
        if (!this.goeticlegacy$ritualFinished) {
            return;
        }
        DarkAltarBlockEntity self = (DarkAltarBlockEntity) (Object) this;
        if (self.m_58904_() == null || self.m_58904_().f_46443_) {
            return;
        }
        RitualRecipe recipe = self.getCurrentRitualRecipe();
        if (recipe == null) {
            return;
        }
        self.itemStackHandler.ifPresent(itemHandler -> {
            ItemStackHandler handler = (ItemStackHandler) itemHandler;
            ItemStack result = handler.getStackInSlot(0).m_41777_();
            RitualFinishedEvent event = new RitualFinishedEvent(self, recipe, self.castingPlayer,
                    this.goeticlegacy$capturedActivation, result);
            MinecraftForge.EVENT_BUS.post(event);
            // When a listener changed the result, slot 0 is emptied by extracting up to 64 items
            // and then refilled with the event's stack. After that, m_6596_ and markNetworkDirty
            // are called on the altar.
            if (event.isResultChanged()) {
                handler.extractItem(0, 64, false);
                handler.insertItem(0, event.getItemStack(), false);
                self.m_6596_();
                self.markNetworkDirty();
            }
        });
        this.goeticlegacy$capturedActivation = ItemStack.f_41583_;
    }

    /**
     * Mirror of the finish hook for stopRitual(false). It posts the snapshot as the activation
     * item, carries no result, and leaves slot 0 untouched.
     */
    @Inject(method = "stopRitual", remap = false, at = @At(value = "INVOKE", target = "Lcom/Polarice3/Goety/common/ritual/Ritual;interrupt(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lcom/Polarice3/Goety/common/blocks/entities/DarkAltarBlockEntity;Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/item/ItemStack;)V", shift = At.Shift.AFTER))
    private void goeticlegacy$postRitualInterrupted(boolean finished, CallbackInfo ci) {
        if (this.goeticlegacy$ritualFinished) {
            return;
        }
        DarkAltarBlockEntity self = (DarkAltarBlockEntity) (Object) this;
        if (self.m_58904_() == null || self.m_58904_().f_46443_) {
            return;
        }
        RitualRecipe recipe = self.getCurrentRitualRecipe();
        if (recipe == null) {
            return;
        }
        MinecraftForge.EVENT_BUS.post(new RitualInterruptedEvent(self, recipe, self.castingPlayer,
                this.goeticlegacy$capturedActivation));
        this.goeticlegacy$capturedActivation = ItemStack.f_41583_;
    }
}
