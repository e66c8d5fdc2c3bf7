/*
 * Changes the timing of casts from Goety wands: the cast Duration, the interval between charged
 * shots, and the castUp preparation time. When use starts, the code clears stale state and runs
 * setSpellConditions. It stores the cast duration and castUp in the stack through
 * SpellPreparationSnapshot. On the server it also sends the castUp to the player in a
 * PacketSpellPreparation. Later hooks in onUseTick, releaseUsing and setSpellConditions read those
 * snapshots instead of recomputing. Surging cadence is kept in two stack tag keys, and these are
 * cleared together with the snapshot on release, on finish, and on server inventory ticks when the
 * stack is no longer in active use or its snapshot is stale.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.api.items.magic.IFocus;
import com.Polarice3.Goety.api.magic.IChargingSpell;
import com.Polarice3.Goety.api.magic.ISpell;
import com.Polarice3.Goety.common.items.magic.DarkWand;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.api.attribute.SpellTimingProfile;
import com.renvivel.goeticlegacy.api.attribute.SpellTimingProfiles;
import com.renvivel.goeticlegacy.common.attribute.SpellPreparationSnapshot;
import com.renvivel.goeticlegacy.common.attribute.SpellTimingResolver;
import com.renvivel.goeticlegacy.common.attribute.SurgingCadence;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.attribute.PacketSpellPreparation;
import com.renvivel.goeticlegacy.utils.goety.WandFocusCompat;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PacketDistributor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Charge cycle and rapid-cast timing for Goety wands. */
@Mixin(DarkWand.class)
public abstract class WandTimingMixin {
    /**
     * Interval picked for the current shot; when the key is absent, a new interval is picked on
     * the next use tick.
     */
    @Unique private static final String CADENCE_INTERVAL = "GoeticLegacySurgingInterval";
    /**
     * Set once a shot has fired during this use, so SurgingCadence.select can tell the first shot
     * from later ones.
     */
    @Unique private static final String CADENCE_FIRED = "GoeticLegacySurgingFired";

    @WrapMethod(method = "setSpellConditions", remap = false)
    private void goeticlegacy$cast(ISpell spell, ItemStack stack, LivingEntity caster, Operation<Void> original) {
        // The Duration already on the stack is captured before the original call can overwrite it,
        // and on the client it is preferred over the upstream value.
        boolean client = caster.m_9236_().f_46443_;
        CompoundTag existing = stack.m_41783_();
        // 3 is the int tag type
        Integer client_visible = client && existing != null && existing.m_128425_("Duration", 3) ?
                existing.m_128451_("Duration") : null;
        original.call(spell, stack, caster);
        CompoundTag tag = stack.m_41783_();
        // Leaves the upstream result in place when there is no tag, no spell, or the timing
        // profile has no cast rule.
        if (tag == null || spell == null || SpellTimingProfiles.get(spell).cast() == null) return;
        int upstream = tag.m_128451_("Duration");
        // Example: on the client with an existing Duration of 40 and an upstream write of 20,
        // duration starts at 40.
        int duration = client_visible != null ? client_visible : upstream;
        // While this stack is the caster's m_21211_() and m_6117_() holds, the snapshot taken at
        // use is read with duration passed in. Otherwise only the server resolves a fresh value
        // from upstream, and the client keeps the captured value.
        if (caster.m_6117_() && caster.m_21211_() == stack)
            duration = SpellPreparationSnapshot.readCast(stack, caster, spell, duration);
        else if (!client)
            duration = SpellTimingResolver.cast(spell, caster, upstream);
        tag.m_128405_("Duration", duration);
    }

    @WrapOperation(method = "setSpellConditions", remap = false, at = @At(value = "INVOKE",
            target = "Lcom/Polarice3/Goety/api/magic/IChargingSpell;Cooldown(Lnet/minecraft/world/entity/LivingEntity;" +
                    "Lnet/minecraft/world/item/ItemStack;I)I"))
    private int goeticlegacy$interval(IChargingSpell spell, LivingEntity caster, ItemStack stack, int shots,
            Operation<Integer> original) {
        // Upstream Cooldown is computed first, then handed to the resolver together with the shot
        // count.
        return SpellTimingResolver.interval(spell, caster, shots, original.call(spell, caster, stack, shots));
    }

    @WrapOperation(method = "onUseTick", at = @At(value = "INVOKE",
            target = "Lcom/Polarice3/Goety/common/items/magic/DarkWand;Cooldown(Lnet/minecraft/world/item/" +
                    "ItemStack;)I", remap = false))
    private int goeticlegacy$frozenSurgingInterval(DarkWand wand, ItemStack stack, Operation<Integer> original,
            Level level, LivingEntity caster, ItemStack useStack, int remaining) {
        // Upstream is always computed, and it is returned unchanged when there is no tag, the
        // spell is not charging, or cadence does not apply.
        int upstream = original.call(wand, stack);
        if (stack.m_41783_() == null || !(wand.getSpell(stack) instanceof IChargingSpell spell) ||
                !SurgingCadence.applies(spell)) return upstream;
        CompoundTag tag = stack.m_41783_();
        // The interval is chosen once and stored, so every onUseTick call before the next
        // MagicResults returns the same value.
        if (!tag.m_128441_(CADENCE_INTERVAL))
            tag.m_128405_(CADENCE_INTERVAL, SurgingCadence.select(spell, caster, upstream, tag.m_128471_(CADENCE_FIRED)));
        return tag.m_128451_(CADENCE_INTERVAL);
    }

    @WrapOperation(method = "onUseTick", at = @At(value = "INVOKE",
            target = "Lcom/Polarice3/Goety/common/items/magic/DarkWand;MagicResults(Lnet/minecraft/world/item/" +
                    "ItemStack;Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/LivingEntity;" +
                    "Lcom/Polarice3/Goety/api/magic/ISpell;)V", remap = false))
    private void goeticlegacy$advanceSurgingInterval(DarkWand wand, ItemStack stack, Level level,
            LivingEntity caster, ISpell spell, Operation<Void> original) {
        // After the shot fires, the fired flag is set and the interval is dropped, so the next
        // tick selects again with fired = true.
        original.call(wand, stack, level, caster, spell);
        if (spell instanceof IChargingSpell chargingSpell && SurgingCadence.applies(chargingSpell) &&
                stack.m_41783_() != null) {
            stack.m_41783_().m_128379_(CADENCE_FIRED, true);
            stack.m_41783_().m_128473_(CADENCE_INTERVAL);
        }
    }

    @Unique
    private static void goeticlegacy$clearCadence(ItemStack stack) {
        if (stack.m_41783_() != null) { stack.m_41783_().m_128473_(CADENCE_INTERVAL); stack.m_41783_().m_128473_(CADENCE_FIRED); }
    }

    @WrapOperation(method = "onUseTick", at = @At(value = "INVOKE", remap = false,
            target = "Lcom/Polarice3/Goety/api/magic/IChargingSpell;castUp(Lnet/minecraft/world/entity/LivingEntity;" +
                    "Lnet/minecraft/world/item/ItemStack;)I"))
    private int goeticlegacy$activeCastUp(IChargingSpell spell, LivingEntity caster, ItemStack stack,
            Operation<Integer> original) {
        // The castUp snapshotted at use is read, with the upstream value passed as the fallback
        // argument.
        return SpellPreparationSnapshot.readCastUp(stack, caster, spell, original.call(spell, caster, stack));
    }

    @WrapOperation(method = "releaseUsing", at = @At(value = "INVOKE", remap = false,
            target = "Lcom/Polarice3/Goety/api/magic/IChargingSpell;castUp(Lnet/minecraft/world/entity/LivingEntity;" +
                    "Lnet/minecraft/world/item/ItemStack;)I"))
    private int goeticlegacy$releaseCastUp(IChargingSpell spell, LivingEntity caster, ItemStack stack,
            Operation<Integer> original) {
        return SpellPreparationSnapshot.readCastUp(stack, caster, spell, original.call(spell, caster, stack));
    }

    @WrapOperation(method = "use", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/player/Player;startUsingItem(Lnet/minecraft/world/" +
                    "InteractionHand;)V"))
    private void goeticlegacy$snapshot(Player player, InteractionHand hand, Operation<Void> original) {
        ItemStack stack = player.m_21120_(hand);
        DarkWand wand = (DarkWand) (Object) this;
        ItemStack focus = WandFocusCompat.resolveFocus(stack, player);
        ISpell spell = wand.getSpell(stack);
        SpellPreparationSnapshot.clear(stack);
        goeticlegacy$clearCadence(stack);
        SpellTimingProfile timing = SpellTimingProfiles.get(spell);
        if (spell != null && timing.cast() != null) {
            stack.m_41784_();
            wand.setSpellConditions(spell, stack, player);
            int duration = wand.CastDuration(stack);
            SpellPreparationSnapshot.writeCast(stack, player, spell, duration);
            stack.m_41784_().m_128405_("Cast Time", duration);
        }
        // CastUp runs through a chain: the upstream castUp goes to SpellTimingResolver.castUp,
        // then SurgingCadence.preparation, and the result is snapshotted.
        if (spell instanceof IChargingSpell chargingSpell && timing.castUp() != null) {
            int castUp = SurgingCadence.preparation(chargingSpell, player,
                    SpellTimingResolver.castUp(chargingSpell, player, chargingSpell.castUp(player, stack)));
            SpellPreparationSnapshot.writeCastUp(stack, player, chargingSpell, castUp);
        }
        // Called only after the snapshots are written, so the use ticks that follow find them.
        original.call(player, hand);
        // Sent only from the server, only for charging spells with castUp timing and a stored
        // snapshot; readCastUp uses 0 as its fallback here.
        if (player instanceof ServerPlayer serverPlayer && spell instanceof IChargingSpell &&
                timing.castUp() != null && SpellPreparationSnapshot.hasCastUp(stack, player, spell))
            ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> serverPlayer),
                    new PacketSpellPreparation(hand, spell.getClass().getName(),
                            SpellPreparationSnapshot.readCastUp(stack, player, spell, 0), focus.m_41777_()));
    }

    @Inject(method = "inventoryTick", at = @At("HEAD"))
    private void goeticlegacy$clearInactiveSnapshot(ItemStack stack, Level level, Entity entity, int slot,
            boolean selected, CallbackInfo ci) {
        // Runs only on the server side and only for living entities.
        if (level.f_46443_ || !(entity instanceof LivingEntity living)) return;
        // Clears state when the caster is not using this stack, or when a stored snapshot no
        // longer matches the spell resolved for the stack now.
        if (!living.m_6117_() || living.m_21211_() != stack ||
                (SpellPreparationSnapshot.hasSnapshot(stack) && !SpellPreparationSnapshot.isCurrent(
                        stack, living, WandFocusCompat.resolveSpell(stack, living)))) {
            SpellPreparationSnapshot.clear(stack);
            goeticlegacy$clearCadence(stack);
        }
    }

    @Inject(method = "inventoryTick", at = @At("TAIL"))
    private void goeticlegacy$tickBoundBagSelectedFocus(ItemStack stack, Level level, Entity entity, int slot,
            boolean selected, CallbackInfo ci) {
        if (!(entity instanceof LivingEntity living)) return;
        // Supplies the focus's own inventory tick when WandFocusCompat says it is needed; empty
        // stacks and non-IFocus items are skipped.
        if (!WandFocusCompat.shouldSupplementBoundBagFocusTick(stack)) return;

        ItemStack focus = WandFocusCompat.resolveFocus(stack, living);
        if (focus.m_41619_() || !(focus.m_41720_() instanceof IFocus)) return;
        focus.m_41666_(level, entity, slot, selected);
    }

    @Inject(method = "releaseUsing", at = @At("TAIL"))
    private void goeticlegacy$clearReleasedSnapshot(ItemStack stack, Level level, LivingEntity caster,
            int remaining, CallbackInfo ci) {
        // Clearing after release means the next use always starts without a leftover snapshot or
        // cadence.
        SpellPreparationSnapshot.clear(stack); goeticlegacy$clearCadence(stack);
    }

    @Inject(method = "finishUsingItem", at = @At("TAIL"))
    private void goeticlegacy$clearFinishedSnapshot(ItemStack stack, Level level, LivingEntity caster,
            CallbackInfoReturnable<ItemStack> cir) {
        SpellPreparationSnapshot.clear(stack); goeticlegacy$clearCadence(stack);
    }
}
