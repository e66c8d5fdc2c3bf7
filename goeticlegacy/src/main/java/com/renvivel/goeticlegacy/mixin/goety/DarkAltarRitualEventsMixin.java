/*
 * Turns Goety dark altar ritual steps into Forge events and handler calls. Started and tick events
 * are posted around the calls to Ritual.start and Ritual.update. The two ritual handlers run after
 * extra ingredients are consumed, and stopRitual posts either a finished or an interrupted event
 * after Ritual.finish or Ritual.interrupt. The stopRitual hooks share two fields: the HEAD
 * injection records the finished flag and a copy of slot 0, and the later hooks read them. Every
 * hook returns early when the altar has no level or its f_46443_ flag is set, and events get
 * copies of slot 0, not the stored stack.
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

@Mixin(DarkAltarBlockEntity.class)
public class DarkAltarRitualEventsMixin {
    /**
     * Set from stopRitual's argument at its HEAD. The finished hook runs only when it is true and
     * the interrupted hook only when it is false, so at most one of the two events is posted per
     * stop.
     */
    @Unique
    private boolean goeticlegacy$ritualFinished;
    /**
     * Slot 0 as it was before Ritual.finish or Ritual.interrupt ran. Both end events receive it as
     * the activation item, and it is reset to empty after either one is posted.
     */
    @Unique
    private ItemStack goeticlegacy$capturedActivation = ItemStack.f_41583_;

    /**
     * Fires right after Ritual.start returns inside startRitual. With no item handler, the event
     * gets an empty stack instead of a copy of the slot.
     */
    @Inject(method = "startRitual",
            at = @At(value = "INVOKE", target = "Lcom/Polarice3/Goety/common/ritual/Ritual;start(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lcom/Polarice3/Goety/common/blocks/entities/DarkAltarBlockEntity;Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/item/ItemStack;)V", shift = At.Shift.AFTER),
            remap = false)
    private void goeticlegacy$postRitualStarted(Player player, ItemStack activationItem, RitualRecipe ritualRecipe, CallbackInfo ci) {
        DarkAltarBlockEntity self = (DarkAltarBlockEntity) (Object) this;
        if (self.m_58904_() == null || self.m_58904_().f_46443_) return;
        IItemHandler handler = self.itemStackHandler.orElse(null);
        ItemStack stackInSlot = handler != null ? handler.getStackInSlot(0).m_41777_() : ItemStack.f_41583_;
        MinecraftForge.EVENT_BUS.post(
                new RitualStartedEvent(self, ritualRecipe, self.castingPlayer, stackInSlot));
    }

    /**
     * Fires each time tick reaches Ritual.update, just before that call, and reports currentTime
     * against recipe.getDuration(). Nothing is posted while there is no current recipe or casting
     * player.
     */
    @Inject(method = "tick",
            at = @At(value = "INVOKE", target = "Lcom/Polarice3/Goety/common/ritual/Ritual;update(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lcom/Polarice3/Goety/common/blocks/entities/DarkAltarBlockEntity;Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/item/ItemStack;II)V", shift = At.Shift.BEFORE),
            remap = false)
    private void goeticlegacy$postRitualTick(CallbackInfo ci) {
        DarkAltarBlockEntity self = (DarkAltarBlockEntity) (Object) this;
        if (self.m_58904_() == null || self.m_58904_().f_46443_) return;
        RitualRecipe recipe = self.getCurrentRitualRecipe();
        if (recipe == null || self.castingPlayer == null) return;
        IItemHandler handler = self.itemStackHandler.orElse(null);
        ItemStack activation = handler != null ? handler.getStackInSlot(0).m_41777_() : ItemStack.f_41583_;

        MinecraftForge.EVENT_BUS.post(
                new RitualTickEvent(self, recipe, self.castingPlayer, activation, self.currentTime, recipe.getDuration()));
    }

    @Inject(method = "tick",
            at = @At(value = "INVOKE", target = "Lcom/Polarice3/Goety/common/ritual/Ritual;consumeAdditionalIngredients(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/entity/player/Player;Ljava/util/List;ILjava/util/List;)Z", shift = At.Shift.AFTER),
            remap = false)
    private void goeticlegacy$postConsumeIngredients(CallbackInfo ci) {
        DarkAltarBlockEntity self = (DarkAltarBlockEntity) (Object) this;
        if (self.m_58904_() == null || self.m_58904_().f_46443_) return;
        RitualRecipe recipe = self.getCurrentRitualRecipe();
        if (recipe == null) {
            return;
        }
        // Ominous crystal handling runs before personal court handling, once each for every
        // consumeAdditionalIngredients call that tick reaches with a current recipe.
        OminousCrystalRitualHandler.onPostConsumeIngredients(self);
        PersonalCourtRitualHandler.onPostConsumeIngredients(self);
    }

    @Inject(method = "stopRitual", at = @At("HEAD"), remap = false)
    private void goeticlegacy$captureBeforeFinish(boolean finished, CallbackInfo ci) {
        DarkAltarBlockEntity self = (DarkAltarBlockEntity) (Object) this;
        this.goeticlegacy$ritualFinished = finished;
        // Captured at HEAD because Ritual.finish or Ritual.interrupt can change slot 0 before the
        // later hooks run. When the level is null or f_46443_ is set, the capture is cleared to
        // empty.
        if (self.m_58904_() != null && !self.m_58904_().f_46443_) {
            self.itemStackHandler.ifPresent(itemHandler -> {
                ItemStackHandler handler = itemHandler;
                this.goeticlegacy$capturedActivation = handler.getStackInSlot(0).m_41777_();
            });
        } else {
            this.goeticlegacy$capturedActivation = ItemStack.f_41583_;
        }
    }

    @Inject(method = "stopRitual",
            at = @At(value = "INVOKE", target = "Lcom/Polarice3/Goety/common/ritual/Ritual;finish(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lcom/Polarice3/Goety/common/blocks/entities/DarkAltarBlockEntity;Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/item/ItemStack;)V", shift = At.Shift.AFTER),
            remap = false)
    private void goeticlegacy$postRitualFinished(boolean finished, CallbackInfo ci) {
        if (!this.goeticlegacy$ritualFinished) {
            return;
        }

        DarkAltarBlockEntity self = (DarkAltarBlockEntity) (Object) this;
        if (self.m_58904_() == null || self.m_58904_().f_46443_) return;
        RitualRecipe recipe = self.getCurrentRitualRecipe();
        if (recipe == null) {
            return;
        }

        self.itemStackHandler.ifPresent(itemHandler -> {
            ItemStackHandler handler = itemHandler;
            // result is slot 0 after Ritual.finish ran, so listeners see both the activation item
            // captured at HEAD and what finishing left in the slot.
            ItemStack result = handler.getStackInSlot(0).m_41777_();
            RitualFinishedEvent event = new RitualFinishedEvent(
                    self, recipe, self.castingPlayer, this.goeticlegacy$capturedActivation, result);
            MinecraftForge.EVENT_BUS.post(event);
            // A changed result replaces the slot contents: up to 64 items are extracted, the
            // event's stack is inserted, and then m_6596_ and markNetworkDirty are called on the
            // altar.
            if (event.isResultChanged()) {
                handler.extractItem(0, 64, false);
                handler.insertItem(0, event.getItemStack(), false);
                self.m_6596_();
                self.markNetworkDirty();
            }
        });
        this.goeticlegacy$capturedActivation = ItemStack.f_41583_;
    }

    @Inject(method = "stopRitual",
            at = @At(value = "INVOKE", target = "Lcom/Polarice3/Goety/common/ritual/Ritual;interrupt(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lcom/Polarice3/Goety/common/blocks/entities/DarkAltarBlockEntity;Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/item/ItemStack;)V", shift = At.Shift.AFTER),
            remap = false)
    private void goeticlegacy$postRitualInterrupted(boolean finished, CallbackInfo ci) {
        // Mirrors the finished hook: it is skipped when the HEAD capture recorded finished = true,
        // so a completed ritual does not also post an interrupted event.
        if (this.goeticlegacy$ritualFinished) {
            return;
        }

        DarkAltarBlockEntity self = (DarkAltarBlockEntity) (Object) this;
        if (self.m_58904_() == null || self.m_58904_().f_46443_) return;
        RitualRecipe recipe = self.getCurrentRitualRecipe();
        if (recipe == null) {
            return;
        }

        MinecraftForge.EVENT_BUS.post(
                new RitualInterruptedEvent(self, recipe, self.castingPlayer, this.goeticlegacy$capturedActivation));
        this.goeticlegacy$capturedActivation = ItemStack.f_41583_;
    }
}
