/*
 * Wraps the Goety wand's timing lookups so that cast duration, charge interval and cast-up come
 * from SpellTimingResolver and SurgingCadence, and freezes those results onto the stack's tag when
 * use begins. The use wrapper clears old state, computes and writes the snapshot, starts using the
 * item, then sends the frozen cast-up to the server player's client. While the stack stays in use,
 * the setSpellConditions and onUseTick wrappers read the frozen values instead of recomputing
 * them. The surging interval is chosen once per fire and kept in two tag keys. inventoryTick,
 * releaseUsing and finishUsingItem clear the snapshot and cadence keys once the use ends or the
 * spell no longer matches.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.api.items.magic.IWand;
import com.Polarice3.Goety.api.magic.IChargingSpell;
import com.Polarice3.Goety.api.magic.ISpell;
import com.Polarice3.Goety.common.items.magic.DarkWand;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.api.attribute.SpellTimingProfile;
import com.renvivel.goeticlegacy.api.attribute.SpellTimingProfiles;
import com.renvivel.goeticlegacy.common.attribute.SpellPreparationSnapshot;
import com.renvivel.goeticlegacy.common.attribute.SpellTimingResolver;
import com.renvivel.goeticlegacy.common.attribute.SurgingCadence;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.attribute.PacketSpellPreparation;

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

/**
 * Supplies caster-context-aware timing to Goety wands and freezes the result when casting begins.
 */
@Mixin(DarkWand.class)
public abstract class WandTimingMixin {

    /**
     * Tag key caching the surging interval chosen for the current fire; it is removed after each
     * fire so the next tick selects a new one.
     */
    @Unique private static final String CADENCE_INTERVAL = "GoeticLegacySurgingInterval";
    /**
     * Tag key set to true once the charging spell has fired during this use; its value is passed
     * to SurgingCadence.select for every later interval.
     */
    @Unique private static final String CADENCE_FIRED = "GoeticLegacySurgingFired";

    /**
     * When the spell's profile has no cast override, the upstream duration passes through
     * unchanged; otherwise a frozen value is read while this stack is in use, and a freshly
     * resolved one is returned outside use.
     */
    @WrapOperation(method = "setSpellConditions", remap = false, at = @At(value = "INVOKE",
            target = "Lcom/Polarice3/Goety/api/magic/ISpell;castDuration(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;)I"))
    private int goeticlegacy$cast(ISpell spell, LivingEntity caster, ItemStack stack, Operation<Integer> op) {
        int base = op.call(spell, caster, stack);
        if (SpellTimingProfiles.get(spell).cast() == null) return base;
        // The Duration tag read here is the one the use wrapper writes with the resolved cast
        // time, so this branch sees the same number without calling the resolver.
        if (caster.m_9236_().f_46443_) {
            // Prefer the synced "Duration" tag, falling back to the upstream value.
            int clientBase = stack.m_41783_() != null ? stack.m_41783_().m_128451_("Duration") : 0;
            // A missing tag reads as 0, so clientBase falls back to the upstream base.
            if (clientBase <= 0) clientBase = base;
            return caster.m_6117_() && caster.m_21211_() == stack
                    ? SpellPreparationSnapshot.readCast(stack, spell, clientBase)
                    : clientBase;
        }
        // While this stack is the one in use, the value frozen by the use wrapper is read rather
        // than recomputed, with base handed to readCast.
        if (caster.m_6117_() && caster.m_21211_() == stack) {
            return SpellPreparationSnapshot.readCast(stack, spell, base);
        }
        // Outside use, the duration is resolved from the caster's current context on every call.
        return SpellTimingResolver.cast(spell, caster, base);
    }

    @WrapOperation(method = "setSpellConditions", remap = false, at = @At(value = "INVOKE",
            target = "Lcom/Polarice3/Goety/api/magic/IChargingSpell;Cooldown(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;I)I"))
    private int goeticlegacy$interval(IChargingSpell spell, LivingEntity caster, ItemStack stack, int audio,
                                      Operation<Integer> op) {
        // The interval is not frozen; the resolver receives the spell, the caster, the audio
        // argument and the upstream cooldown, and its result replaces that cooldown.
        return SpellTimingResolver.interval(spell, caster, audio, op.call(spell, caster, stack, audio));
    }

    /**
     * Inside onUseTick, replaces the wand's Cooldown with a per-fire surging interval when
     * SurgingCadence applies to the held charging spell.
     */
    @WrapOperation(method = "onUseTick", at = @At(value = "INVOKE",
            target = "Lcom/Polarice3/Goety/common/items/magic/DarkWand;Cooldown(Lnet/minecraft/world/item/ItemStack;)I", remap = false))
    private int goeticlegacy$frozenSurgingInterval(DarkWand wand, ItemStack stack, Operation<Integer> op,
                                                   Level level, LivingEntity caster, ItemStack usedStack, int count) {
        int base = op.call(wand, stack);
        // Without a tag, with a non-charging spell, or with a spell SurgingCadence does not cover,
        // the upstream cooldown is returned untouched.
        if (stack.m_41783_() == null
                || !(wand.getSpell(stack) instanceof IChargingSpell spell)
                || !SurgingCadence.applies(spell)) {
            return base;
        }
        CompoundTag tag = stack.m_41783_();
        // The interval is selected only when none is cached, so every tick of one fire sees the
        // same value; the fired flag reads false until the first fire.
        if (!tag.m_128441_(CADENCE_INTERVAL)) {
            tag.m_128405_(CADENCE_INTERVAL, SurgingCadence.select(spell, caster, base, tag.m_128471_(CADENCE_FIRED)));
        }
        return tag.m_128451_(CADENCE_INTERVAL);
    }

    /**
     * After each MagicResults call for a surging charging spell, marks the use as having fired and
     * drops the cached interval so the next onUseTick selects a fresh one.
     */
    @WrapOperation(method = "onUseTick", at = @At(value = "INVOKE",
            target = "Lcom/Polarice3/Goety/common/items/magic/DarkWand;MagicResults(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/LivingEntity;Lcom/Polarice3/Goety/api/magic/ISpell;)V",
            remap = false))
    private void goeticlegacy$advanceSurgingInterval(DarkWand wand, ItemStack stack, Level level,
                                                     LivingEntity caster, ISpell spell, Operation<Void> op) {
        // The upstream effect runs first, and the cadence keys change only after it.
        op.call(wand, stack, level, caster, spell);
        if (spell instanceof IChargingSpell charging
                && SurgingCadence.applies(charging)
                && stack.m_41783_() != null) {
            stack.m_41783_().m_128379_(CADENCE_FIRED, true);
            stack.m_41783_().m_128473_(CADENCE_INTERVAL);
        }
    }

    /**
     * Removes both cadence keys; a stack with no tag is left alone.
     */
    @Unique
    private static void goeticlegacy$clearCadence(ItemStack stack) {
        if (stack.m_41783_() != null) {
            stack.m_41783_().m_128473_(CADENCE_INTERVAL);
            stack.m_41783_().m_128473_(CADENCE_FIRED);
        }
    }

    /**
     * Shares its lookup with the releaseUsing wrapper below, so the tick loop and the release
     * compare against the same cast-up.
     */
    @WrapOperation(method = "onUseTick",
            at = @At(value = "INVOKE", remap = false,
                     target = "Lcom/Polarice3/Goety/api/magic/IChargingSpell;castUp(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;)I"))
    private int goeticlegacy$activeCastUp(IChargingSpell spell, LivingEntity caster, ItemStack stack,
                                          Operation<Integer> op) {
        // Use the cast-up value frozen when casting began, if any.
        return SpellPreparationSnapshot.readCastUp(stack, spell, op.call(spell, caster, stack));
    }

    /**
     * The upstream castUp is still called and passed to readCastUp, as in the onUseTick wrapper.
     */
    @WrapOperation(method = "releaseUsing",
            at = @At(value = "INVOKE", remap = false,
                     target = "Lcom/Polarice3/Goety/api/magic/IChargingSpell;castUp(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;)I"))
    private int goeticlegacy$releaseCastUp(IChargingSpell spell, LivingEntity caster, ItemStack stack,
                                           Operation<Integer> op) {
        return SpellPreparationSnapshot.readCastUp(stack, spell, op.call(spell, caster, stack));
    }

    /**
     * Wraps startUsingItem inside use. Before the call it clears stale snapshot and cadence state
     * and freezes the resolved timings; after it, it syncs the cast-up to the player's client.
     */
    @WrapOperation(method = "use", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/player/Player;startUsingItem(Lnet/minecraft/world/InteractionHand;)V"))
    private void goeticlegacy$snapshot(Player player, InteractionHand hand, Operation<Void> op) {
        ItemStack stack = player.m_21120_(hand);
        ISpell spell = ((IWand) this).getSpell(stack);
        // Clearing first keeps values from a previous use, possibly for another spell, out of this
        // one.
        SpellPreparationSnapshot.clear(stack);
        goeticlegacy$clearCadence(stack);
        SpellTimingProfile profile = SpellTimingProfiles.get(spell);
        // Only freeze the timing values that the spell's profile overrides.
        if (spell != null && profile.cast() != null) {
            // The resolver adjusts the spell's own castDuration. The result goes into the snapshot
            // and into both the Duration and Cast Time tags, and the cast wrapper's client branch
            // reads Duration.
            int cast = SpellTimingResolver.cast(spell, player, spell.castDuration(player, stack));
            SpellPreparationSnapshot.writeCast(stack, spell, cast);
            stack.m_41784_().m_128405_("Duration", cast);
            stack.m_41784_().m_128405_("Cast Time", cast);
        }
        if (spell instanceof IChargingSpell ch && profile.castUp() != null) {
            // Cast-up is resolved, then passed through SurgingCadence.preparation, and only that
            // final value is frozen.
            int current = SpellTimingResolver.castUp(ch, player, ch.castUp(player, stack));
            current = SurgingCadence.preparation(ch, player, current);
            SpellPreparationSnapshot.writeCastUp(stack, ch, current);
        }
        // The snapshot is written before startUsingItem, so the first use tick already finds
        // frozen values.
        op.call(player, hand);
        // Only server players whose cast-up was frozen are synced. The packet carries the hand,
        // the spell's class name, the frozen cast-up and a copy of the wand's focus.
        if (player instanceof ServerPlayer sp
                && spell instanceof IChargingSpell ch
                && profile.castUp() != null
                && SpellPreparationSnapshot.hasCastUp(stack, spell)) {
            ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> sp),
                    new PacketSpellPreparation(hand, spell.getClass().getName(),
                            SpellPreparationSnapshot.readCastUp(stack, ch, 0),
                            IWand.getFocus(stack).m_41777_()));
        }
    }

    /**
     * Skips client levels and non-living holders; otherwise runs on every inventory tick of the
     * wand.
     */
    @Inject(method = "inventoryTick", at = @At("HEAD"))
    private void goeticlegacy$clearInactiveSnapshot(ItemStack stack, Level level, Entity entity, int slot,
                                                    boolean selected, CallbackInfo ci) {
        if (level.f_46443_ || !(entity instanceof LivingEntity living)) return;
        // State is kept only while this stack is in use and either no snapshot exists or the
        // snapshot still matches the current spell. An idle stack, or a spell switched mid-use,
        // has its snapshot and cadence cleared.
        if (living.m_6117_()
                && living.m_21211_() == stack
                && (!SpellPreparationSnapshot.hasSnapshot(stack)
                || SpellPreparationSnapshot.isCurrent(stack, ((IWand) this).getSpell(stack)))) {
            return;
        }
        SpellPreparationSnapshot.clear(stack);
        goeticlegacy$clearCadence(stack);
    }

    /**
     * Runs at the tail, after upstream has read the frozen values for the release.
     */
    @Inject(method = "releaseUsing", at = @At("TAIL"))
    private void goeticlegacy$clearReleasedSnapshot(ItemStack stack, Level level, LivingEntity entity,
                                                    int count, CallbackInfo ci) {
        SpellPreparationSnapshot.clear(stack);
        goeticlegacy$clearCadence(stack);
    }

    /**
     * Finishing also ends a use, so the frozen timings and cadence are dropped after upstream
     * completes.
     */
    @Inject(method = "finishUsingItem", at = @At("TAIL"))
    private void goeticlegacy$clearFinishedSnapshot(ItemStack stack, Level level, LivingEntity entity,
                                                    CallbackInfoReturnable<ItemStack> cir) {
        SpellPreparationSnapshot.clear(stack);
        goeticlegacy$clearCadence(stack);
    }
}
