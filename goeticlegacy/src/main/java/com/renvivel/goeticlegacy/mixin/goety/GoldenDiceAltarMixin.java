/*
 * Extends the dark altar so a golden-dice ritual can change ritual duration, publish a scale view
 * to clients, and keep a finished scale visible for a short time. While GoldenDiceRitual reports a
 * live view, writeNetwork sends it under GoeticScaleView. Once finishScale records a finished view
 * and the current m_46467_ value, that view keeps being sent with an EndAge until 60 units have
 * passed, and tick then clears it. The key is stripped from saved data, and GoldenDiceRitual gets
 * a hook at the start of every tick and before clearRitual.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.renvivel.goeticlegacy.common.dice.GoldenDiceRitual;
import com.renvivel.goeticlegacy.common.dice.GoldenScaleView;

import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = DarkAltarBlockEntity.class, remap = false)
public abstract class GoldenDiceAltarMixin implements GoldenScaleView.Host {
    /**
     * Holds the finished view for the end window; it is null when there is none, and is cleared
     * once a live view appears or the window ends.
     */
    @Unique private GoldenScaleView goeticlegacy$terminalScale;
    @Unique private long goeticlegacy$terminalTick;

    @Override
    public void goeticlegacy$finishScale(GoldenScaleView view) {
        var altar = (DarkAltarBlockEntity) (Object) this;
        goeticlegacy$terminalScale = view;
        goeticlegacy$terminalTick = altar.m_58904_().m_46467_();
    }

    @Override
    public GoldenScaleView.End goeticlegacy$terminalEnd() {
        return goeticlegacy$terminalScale == null
                ? null
                : goeticlegacy$terminalScale.end();
    }

    /**
     * require and allow of 3 make the mixin fail unless exactly three getDuration calls are found
     * in tick, so each of them gets the adjusted duration.
     */
    @ModifyExpressionValue(method = "tick()V",
            at = @At(value = "INVOKE",
                    target = "Lcom/Polarice3/Goety/common/crafting/RitualRecipe;getDuration()I"),
            require = 3,
            allow = 3)
    private int goeticlegacy$upgradeDuration(final int recipeDuration) {
        return GoldenDiceRitual.instanceDuration((DarkAltarBlockEntity) (Object) this,
                recipeDuration);
    }

    @Inject(method = "writeNetwork",
            at = @At("RETURN"),
            require = 1,
            allow = 1)
    private void goeticlegacy$writeScaleView(
            final CompoundTag tag, final CallbackInfoReturnable<CompoundTag> callback) {
        var altar = (DarkAltarBlockEntity) (Object) this;
        // Only the server side adds the view; with no level, or with f_46443_ true, the tag is
        // returned untouched.
        if (altar.m_58904_() == null || altar.m_58904_().f_46443_) return;
        var view = GoldenDiceRitual.scaleView(altar);
        long now = altar.m_58904_().m_46467_();
        if (view != null) {
            // A live view takes over and drops any finished one still held.
            goeticlegacy$terminalScale = null;
            callback.getReturnValue().m_128365_("GoeticScaleView", view.encode());
        } else if (goeticlegacy$terminalScale != null
                && now - goeticlegacy$terminalTick < 60L) {
            // Keep sending the finished scale for a short while so clients can show its end
            CompoundTag terminal = goeticlegacy$terminalScale.encode();
            // Example: a view finished at 1000 and written at 1025 gives EndAge 25; at 1060 the
            // window check fails and nothing is sent.
            terminal.m_128405_("EndAge", (int) (now - goeticlegacy$terminalTick));
            callback.getReturnValue().m_128365_("GoeticScaleView", terminal);
        }
    }

    @Inject(
            method = {
                    "saveAdditional(Lnet/minecraft/nbt/CompoundTag;)V",
                    "m_183515_(Lnet/minecraft/nbt/CompoundTag;)V"
            },
            at = @At("RETURN"),
            require = 1,
            allow = 1)
    private void goeticlegacy$omitScaleProjectionFromSave(
            final CompoundTag tag, final CallbackInfo callback) {
        // Runs after the save, so the key is removed from the saved tag whatever wrote it; exactly
        // one of the two method names must match.
        tag.m_128473_("GoeticScaleView");
    }

    @Inject(method = "tick()V", at = @At("HEAD"), require = 1, allow = 1)
    private void goeticlegacy$recoverGoldenDice(final CallbackInfo callback) {
        var altar = (DarkAltarBlockEntity) (Object) this;
        // Uses the same bound of 60 as writeNetwork, so the view is dropped at exactly the age at
        // which it stops being sent.
        if (goeticlegacy$terminalScale != null
                && altar.m_58904_() != null
                && altar.m_58904_().m_46467_() - goeticlegacy$terminalTick >= 60L) {
            goeticlegacy$terminalScale = null;
        }
        GoldenDiceRitual.beforeAltarTick(altar);
    }

    @Inject(method = "clearRitual()V", at = @At("HEAD"), require = 1, allow = 1)
    private void goeticlegacy$releaseGoldenDice(final CallbackInfo callback) {
        // Runs at HEAD so GoldenDiceRitual sees the altar before its ritual state is cleared.
        GoldenDiceRitual.releaseAbandonedActivation((DarkAltarBlockEntity) (Object) this);
    }
}
