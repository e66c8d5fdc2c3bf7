/*
 * Moves a player between their current dimension and a personal court dimension, and each cast
 * flips direction depending on which dimension the caster is in. Entering records the return
 * position in a persistent-data subtag. It then allocates or reuses the player's plot and lands
 * them at a saved in-plot anchor or the plot's safe spawn. Leaving first saves the player's
 * position as the court anchor when they stand inside their plot circle plus a margin. It then
 * sends them to the recorded return point and clears it. Both directions show portal particles,
 * play a teleport sound and send a status message.
 */
package com.renvivel.goeticlegacy.common.spell;

import com.Polarice3.Goety.api.magic.SpellType;
import com.Polarice3.Goety.common.magic.Spell;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.renvivel.goeticlegacy.common.megastructure.PlotLayoutSnapshot;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtPlatforms;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;
import com.renvivel.goeticlegacy.common.util.SafeLanding;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class PersonalCourtSpell extends Spell {
    // Persistent-data subtag on the player.
    public static final String TAG_ROOT = "goeticlegacy_personal_court";
    /**
     * Keys inside the TAG_ROOT subtag. The Return* keys hold where to go back to, and the Court*
     * keys hold the last in-plot position inside the court.
     */
    private static final String TAG_RETURN_DIM = "ReturnDim";
    private static final String TAG_RETURN_X = "ReturnX";
    private static final String TAG_RETURN_Y = "ReturnY";
    private static final String TAG_RETURN_Z = "ReturnZ";
    private static final String TAG_COURT_X = "CourtX";
    private static final String TAG_COURT_Y = "CourtY";
    private static final String TAG_COURT_Z = "CourtZ";
    /**
     * Extra blocks beyond the plot radius within which a stored anchor still counts as inside the
     * plot.
     */
    private static final int ANCHOR_MARGIN = 8;
    /**
     * Passed to the landing search as its upward limit when looking for a place to stand in the
     * court.
     */
    private static final int LANDING_MAX_UP = 200;
    public static final int CHARGE_TICKS = 16;

    public int defaultSoulCost() { return 0; }

    @Override public int defaultCastDuration() { return CHARGE_TICKS; }

    @Override public int defaultSpellCooldown() { return 10; }

    @Override public SpellType getSpellType() { return SpellType.GEOMANCY; }

    public SoundEvent CastingSound() { return SoundEvents.f_271165_; }

    public List<Enchantment> acceptedEnchantments() { return List.of(); }

    @Override
    public void SpellResult(ServerLevel serverLevel, LivingEntity caster, ItemStack staff, SpellStat stats) {
        // Only server players can be moved; other casters get no effect.
        if (!(caster instanceof ServerPlayer player)) return;

        if (serverLevel.m_46472_().equals(PersonalCourtSavedData.LEVEL_KEY)) {
            returnToPrevious(player);
        } else {
            enterPersonalCourt(player, staff);
        }
    }

    /**
     * The return point is written before the court dimension is checked, and the subtag is stored
     * back into persistent data only after a landing has been chosen.
     */
    private static void enterPersonalCourt(ServerPlayer player, ItemStack wandStack) {
        CompoundTag tag = player.getPersistentData().m_128469_(TAG_ROOT);
        tag.m_128359_(TAG_RETURN_DIM, player.m_9236_().m_46472_().m_135782_().toString());
        tag.m_128347_(TAG_RETURN_X, player.m_20185_());
        tag.m_128347_(TAG_RETURN_Y, player.m_20186_());
        tag.m_128347_(TAG_RETURN_Z, player.m_20189_());

        ServerLevel court = player.m_20194_().m_129880_(PersonalCourtSavedData.LEVEL_KEY);
        if (court == null) {
            player.m_5661_(Component.m_237115_("item.goeticlegacy.personal_court_focus.no_dimension"), true);
            return;
        }

        PersonalCourtSavedData data = PersonalCourtSavedData.get(player.m_284548_());
        // Allocation is keyed by the player's UUID, so each player has one plot and the layout
        // snapshot is refreshed after it.
        PersonalCourtSavedData.PlotEntry plot = data.allocate(player.m_20148_());
        PlotLayoutSnapshot.refresh(player.m_20194_());

        BlockPos landing;
        // When m_6144_ is true, any saved court anchor is discarded and the player lands at the
        // plot spawn instead.
        if (player.m_6144_()) {
            clearCourtAnchor(tag);
            landing = safeCenterLanding(court, plot);
        } else {
            landing = courtLanding(court, plot, tag);
        }
        player.getPersistentData().m_128365_(TAG_ROOT, tag);

        // Platforms are ensured before the teleport so the landing spot exists by the time the
        // player arrives.
        PersonalCourtPlatforms.ensureAllLevels(player, court);

        // Adding 0.5 centres the player on the landing block. The player's current m_146908_ and
        // m_146909_ values are passed through unchanged.
        player.m_8999_(court, landing.m_123341_() + 0.5D, landing.m_123342_(), landing.m_123343_() + 0.5D,
                player.m_146908_(), player.m_146909_());
        portalParticles(court, landing.m_252807_());
        playTeleportSound(court, landing);
        player.m_5661_(Component.m_237115_("item.goeticlegacy.personal_court_focus.entered"), true);
    }

    private static void returnToPrevious(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData().m_128469_(TAG_ROOT);
        // The anchor is recorded before the return data is checked, so the in-court position is
        // saved even when there is nowhere to return to.
        recordCourtAnchor(player, tag);
        player.getPersistentData().m_128365_(TAG_ROOT, tag);
        if (!tag.m_128441_(TAG_RETURN_DIM)) {
            player.m_5661_(Component.m_237115_("item.goeticlegacy.personal_court_focus.no_anchor"), true);
            return;
        }

        ResourceLocation dimLoc = ResourceLocation.m_135820_(tag.m_128461_(TAG_RETURN_DIM));
        // On an unparseable dimension id or an unknown dimension the method returns early, and the
        // Return* keys stay in place.
        if (dimLoc == null) return;
        ResourceKey<Level> dimKey = ResourceKey.m_135785_(Registries.f_256858_, dimLoc);
        ServerLevel target = player.m_20194_().m_129880_(dimKey);
        if (target == null) return;

        // Casting the stored doubles to int truncates toward zero, so a stored X of -3.7 becomes
        // -3, not -4.
        BlockPos preferred = new BlockPos((int) tag.m_128459_(TAG_RETURN_X), (int) tag.m_128459_(TAG_RETURN_Y),
                (int) tag.m_128459_(TAG_RETURN_Z));
        BlockPos landing = SafeLanding.resolveSafeLanding(target, preferred);
        // With no safe spot near the recorded point, the player goes to the target level's
        // m_220360_ position.
        if (landing == null) landing = target.m_220360_();

        // The return keys are removed only after the destination is resolved, so the next cast
        // from outside the court records a fresh return point.
        tag.m_128473_(TAG_RETURN_DIM);
        tag.m_128473_(TAG_RETURN_X);
        tag.m_128473_(TAG_RETURN_Y);
        tag.m_128473_(TAG_RETURN_Z);
        player.getPersistentData().m_128365_(TAG_ROOT, tag);

        player.m_8999_(target, landing.m_123341_() + 0.5D, landing.m_123342_(), landing.m_123343_() + 0.5D,
                player.m_146908_(), player.m_146909_());
        portalParticles(target, landing.m_252807_());
        playTeleportSound(target, landing);
        player.m_5661_(Component.m_237115_("item.goeticlegacy.personal_court_focus.returned"), true);
    }

    /**
     * Only the presence of CourtX is checked before all three anchor values are read. The anchor
     * is accepted when its horizontal distance from the plot centre is within radius plus margin.
     * Example: radius 32 gives a limit of 40 blocks, and dx 30, dz 25 give 900 + 625 = 1525 ≤
     * 1600, so it is accepted.
     */
    private static BlockPos courtLanding(ServerLevel court, PersonalCourtSavedData.PlotEntry plot, CompoundTag tag) {
        if (tag.m_128441_(TAG_COURT_X)) {
            // Try to use the stored anchor.
            BlockPos candidate = new BlockPos((int) tag.m_128459_(TAG_COURT_X), (int) tag.m_128459_(TAG_COURT_Y),
                    (int) tag.m_128459_(TAG_COURT_Z));
            BlockPos center = PersonalCourtSavedData.center(plot);
            int radius = PersonalCourtSavedData.radius(plot);
            double dx = candidate.m_123341_() - center.m_123341_();
            double dz = candidate.m_123343_() - center.m_123343_();
            // anchor within the assigned plot circle plus margin
            if (dx * dx + dz * dz <= (double) (radius + ANCHOR_MARGIN) * (radius + ANCHOR_MARGIN)) {
                BlockPos safe = SafeLanding.resolveSafeLandingUpTo(court, candidate, LANDING_MAX_UP);
                // An anchor outside the circle, or one with no safe spot within the upward limit,
                // falls through to the plot spawn.
                if (safe != null) return safe;
            }
        }

        // Fall back to the plot's spawn point.
        return safeCenterLanding(court, plot);
    }

    /**
     * Returns the raw plot spawn when no safe position is found within the upward limit.
     */
    private static BlockPos safeCenterLanding(ServerLevel court, PersonalCourtSavedData.PlotEntry plot) {
        BlockPos spawn = PersonalCourtSavedData.spawn(plot);
        BlockPos safe = SafeLanding.resolveSafeLandingUpTo(court, spawn, LANDING_MAX_UP);
        return safe != null ? safe : spawn;
    }

    /**
     * A player with no allocated plot leaves the tag unchanged. Otherwise the same circle test
     * runs on the player's exact position, and a position outside the circle clears any old
     * anchor.
     */
    private static void recordCourtAnchor(ServerPlayer player, CompoundTag tag) {
        PersonalCourtSavedData.PlotEntry plot =
                PersonalCourtSavedData.get(player.m_284548_()).get(player.m_20148_());
        if (plot == null) return;

        BlockPos center = PersonalCourtSavedData.center(plot);
        int radius = PersonalCourtSavedData.radius(plot);
        double dx = player.m_20185_() - center.m_123341_();
        double dz = player.m_20189_() - center.m_123343_();
        if (dx * dx + dz * dz <= (double) (radius + ANCHOR_MARGIN) * (radius + ANCHOR_MARGIN)) {
            tag.m_128347_(TAG_COURT_X, player.m_20185_());
            tag.m_128347_(TAG_COURT_Y, player.m_20186_());
            tag.m_128347_(TAG_COURT_Z, player.m_20189_());
        } else {
            clearCourtAnchor(tag);
        }
    }

    private static void clearCourtAnchor(CompoundTag tag) {
        tag.m_128473_(TAG_COURT_X);
        tag.m_128473_(TAG_COURT_Y);
        tag.m_128473_(TAG_COURT_Z);
    }

    /**
     * Two bursts, 48 and 24 particles, are centred half a block above the landing block's centre
     * with slightly different spreads and speeds.
     */
    private static void portalParticles(ServerLevel level, Vec3 center) {
        level.m_8767_(ParticleTypes.f_123789_, center.f_82479_, center.f_82480_ + 0.5D, center.f_82481_, 48,
                0.5D, 0.5D, 0.5D, 0.05D);
        level.m_8767_(ParticleTypes.f_123810_, center.f_82479_, center.f_82480_ + 0.5D, center.f_82481_, 24,
                0.4D, 0.4D, 0.4D, 0.1D);
    }

    /**
     * The sound plays at the landing block in the destination level, under the PLAYERS category.
     */
    private static void playTeleportSound(ServerLevel level, BlockPos pos) {
        level.m_5594_(null, pos, SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0F, 1.0F);
    }
}
