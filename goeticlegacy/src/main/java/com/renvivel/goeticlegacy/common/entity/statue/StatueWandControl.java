/*
 * Routes wand input for owned summons: clicks cycle a statue's player mode or, on the player-state
 * path, dismiss the target; focus selection adds statues to a CommandFocus or OrderFocus; entity
 * and block orders send selected statues. statue() maps a cavalry horse to its rider, so either
 * half controls the pair. mayControl gates control and also accepts a summon owned by the player's
 * own summon. Each focus read first strips core-marked servants, so core-bound statues do not stay
 * selected.
 */
package com.renvivel.goeticlegacy.common.entity.statue;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.api.items.magic.IWand;
import com.Polarice3.Goety.common.items.magic.CommandFocus;
import com.Polarice3.Goety.common.items.magic.OrderFocus;
import com.Polarice3.Goety.config.SpellConfig;
import com.Polarice3.Goety.init.ModSounds;
import com.renvivel.goeticlegacy.common.axis.AxisCombatGeometry;
import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryEntity;
import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryHorseEntity;
import com.renvivel.goeticlegacy.common.entity.earthspirit.EarthSpiritEntity;
import com.renvivel.goeticlegacy.common.entity.sage.tower.SageArcaneTowerNodeEntity;
import com.renvivel.goeticlegacy.common.entity.statue.core.CoreGuards;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Wand selection, command and dismissal rules for statues and their cavalry pair. */
public final class StatueWandControl {
    private StatueWandControl() {
    }

    /**
     * A horse maps to its rider only when the rider's mountId equals the horse's UUID and both
     * have the same true owner instance; anything else returns null.
     */
    @Nullable
    public static StatueEntity statue(Entity target) {
        if (target instanceof StatueEntity statue) return statue;
        if (target instanceof SageCavalryHorseEntity horse && horse.m_146895_() instanceof SageCavalryEntity rider
                && horse.m_20148_().equals(rider.mountId()) && rider.getTrueOwner() == horse.getTrueOwner()) return rider;
        return null;
    }

    /**
     * Requires a server level, a shared level and a live IOwned target. Control reaches one step
     * down: a summon owned by a summon the player owns passes, deeper chains do not.
     */
    public static boolean mayControl(Player player, Entity target) {
        if (!(player.m_9236_() instanceof ServerLevel) || target.m_9236_() != player.m_9236_() || !target.m_6084_() || !(target instanceof IOwned owned)) return false;
        LivingEntity owner = owned.getTrueOwner();
        return owner == player || (owner instanceof IOwned parent && parent.getTrueOwner() == player);
    }

    /**
     * An unconsumed left click first tries focus selection; only when that fails is it handled as
     * a side 0 click.
     */
    public static void left(ItemStack wand, Player player, Entity target, boolean consumed) {
        if (!consumed && mayControl(player, target) && !select(IWand.getFocus(wand), player, target, true)) click(player, target, 0);
    }

    public static boolean click(Player player, Entity target, int side) {
        if (!mayControl(player, target)) return false;
        // This player state sends the click to dismissal instead of mode cycling.
        if (player.m_6144_() || player.m_6047_()) return tryDismiss(player, target, side);
        StatueEntity statue = statue(target);
        // OwnerHitCommand picks the side that cycles: true allows only side 0, false only other
        // sides.
        if (statue == null || !statue.hasPlayerController() || SpellConfig.OwnerHitCommand.get() != (side == 0)) return false;
        statue.cyclePlayerMode(player);
        return true;
    }

    /**
     * nested false also requires direct ownership. A CommandFocus takes the statue only when
     * empty, and an OrderFocus holding 8 or already containing it refuses; any other focus returns
     * false.
     */
    public static boolean select(ItemStack focus, Player player, Entity target, boolean nested) {
        clearCoreSelection(focus);
        StatueEntity statue = statue(target);
        if (statue == null || !statue.hasPlayerController() || !mayControl(player, statue) || !nested && statue.getTrueOwner() != player) return false;
        if (focus.m_41720_() instanceof CommandFocus && !CommandFocus.hasServant(focus)) CommandFocus.setServant(focus.m_41784_(), statue);
        else if (focus.m_41720_() instanceof OrderFocus) {
            List<LivingEntity> selected = OrderFocus.getServants(focus);
            if (selected.size() >= 8 || selected.contains(statue)) return false;
            OrderFocus.setServants(focus, player, statue);
        } else return false;
        sound(player, SoundEvents.f_11686_);
        return true;
    }

    /**
     * Servants of the wand's focus after core-marked ones are removed; empty for no servant or any
     * other focus item.
     */
    private static List<LivingEntity> selected(ItemStack wand) {
        ItemStack focus = IWand.getFocus(wand);
        clearCoreSelection(focus);
        if (focus.m_41720_() instanceof CommandFocus) {
            LivingEntity servant = CommandFocus.getServant(focus);
            return servant == null ? List.of() : List.of(servant);
        }
        return focus.m_41720_() instanceof OrderFocus ? OrderFocus.getServants(focus) : List.of();
    }

    /**
     * Removes both server and client servant entries for core-marked entities; the OrderFocus loop
     * walks a copy so removals cannot disturb it.
     */
    private static void clearCoreSelection(ItemStack focus) {
        if (focus.m_41720_() instanceof CommandFocus) {
            var entity = CommandFocus.getServant(focus);
            if (entity != null && CoreGuards.marked(entity)) {
                focus.m_41749_("Servant");
                focus.m_41749_("ServantClient");
            }
        } else if (focus.m_41720_() instanceof OrderFocus) {
            for (var entity : List.copyOf(OrderFocus.getServants(focus))) if (CoreGuards.marked(entity)) {
                OrderFocus.removeServant(focus, entity, entity.m_9236_());
                OrderFocus.removeServantClient(focus, entity.m_19879_(), entity.m_9236_());
            }
        }
    }

    /**
     * True when the live target, in the player's server level, is within 64 of the player and some
     * selected statue is player-controlled, alive in that level, owned directly by the player and
     * not the target itself.
     */
    public static boolean hasEntityOrder(ItemStack wand, Player player, LivingEntity target) {
        if (!(player.m_9236_() instanceof ServerLevel) || target.m_9236_() != player.m_9236_() || !target.m_6084_() || target.m_20270_(player) > 64.0F) return false;
        return selected(wand).stream().anyMatch(e -> e instanceof StatueEntity statue && statue.hasPlayerController() && statue != target
                && statue.m_9236_() == player.m_9236_() && statue.m_6084_() && statue.getTrueOwner() == player);
    }

    /**
     * Applies the same filter per statue, ordering each to the target's position with the target
     * as entity; the command sound plays only when the native action failed.
     */
    public static boolean entityOrder(ItemStack wand, Player player, LivingEntity target, boolean nativeSuccess) {
        if (!hasEntityOrder(wand, player, target)) return false;
        for (LivingEntity e : selected(wand)) if (e instanceof StatueEntity s && s.hasPlayerController() && s != target
                && s.m_9236_() == player.m_9236_() && s.m_6084_() && s.getTrueOwner() == player) s.commandPlayer(target.m_20183_(), target);
        if (!nativeSuccess) sound(player, ModSounds.COMMAND.get());
        return true;
    }

    /**
     * Each eligible statue within 64 of the player tries the clicked block, then the block above;
     * the result is true if any statue accepted a position.
     */
    public static boolean blockOrder(UseOnContext context, boolean nativeSuccess) {
        Player player = context.m_43723_(); boolean applied = false;
        if (player == null || !(context.m_43725_() instanceof ServerLevel level)) return false;
        for (LivingEntity e : selected(context.m_43722_())) if (e instanceof StatueEntity s && s.hasPlayerController() && s.m_9236_() == level && s.m_6084_()
                && s.getTrueOwner() == player && s.m_20270_(player) <= 64.0F) {
            BlockPos pos = context.m_8083_();
            if (!commandable(level, s, pos)) pos = pos.m_7494_();
            if (commandable(level, s, pos)) { s.commandPlayer(pos, null); applied = true; }
        }
        if (applied && !nativeSuccess) sound(player, ModSounds.COMMAND.get());
        return applied;
    }

    /**
     * Shifts the movement body's box to pos and, for a mounted statue, adds the rider's box raised
     * by both ride offsets; the position passes only if AxisCombatGeometry.loaded and all four
     * level and navigation checks hold.
     */
    private static boolean commandable(ServerLevel level, StatueEntity s, BlockPos pos) {
        var body = s.playerMovementBody();
        AABB box = body.m_20191_().m_82383_(Vec3.m_82539_(pos).m_82546_(body.m_20182_()));
        if (body != s) box = box.m_82367_(s.m_20191_().m_82383_(Vec3.m_82539_(pos).m_82520_(0, body.m_6048_() + s.m_6049_(), 0).m_82546_(s.m_20182_())));
        return AxisCombatGeometry.loaded(level, box) && level.m_6857_().m_61935_(box)
                && !level.m_46855_(box) && body.m_21573_().m_6342_(pos) && level.m_45756_(body, box);
    }

    /**
     * A null player argument plays the sound for every nearby player, the clicker included, at
     * pitch 0.45.
     */
    private static void sound(Player player, net.minecraft.sounds.SoundEvent sound) {
        player.m_9236_().m_5594_(null, player.m_20183_(), sound, SoundSource.PLAYERS, 1.0F, 0.45F);
    }

    /**
     * Only statues, cavalry horses, player earth spirits and tower nodes qualify, only on the
     * player-state path, and only when clickMode equals OwnerHitKill. mayControl runs last, so
     * summons one step removed can be dismissed too.
     */
    public static boolean tryDismiss(Player player, Entity target, int clickMode) {
        if (!(player.m_9236_() instanceof ServerLevel) || target.m_9236_() != player.m_9236_() || !target.m_6084_()
                || !(target instanceof StatueEntity || target instanceof SageCavalryHorseEntity || target instanceof EarthSpiritEntity spirit && spirit.isPlayerSpirit()
                || target instanceof SageArcaneTowerNodeEntity)
                || !(target instanceof IOwned owned) || !(player.m_6144_() || player.m_6047_())
                || SpellConfig.OwnerHitKill.get() != clickMode) return false;
        if (!mayControl(player, target)) return false;
        owned.dismiss();
        return true;
    }
}
