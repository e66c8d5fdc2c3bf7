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
import net.minecraft.world.phys.Vec3;

/**
 * Grimoire spell used by the Personal Court Focus.
 *
 * <p>Casting from any other dimension portals the caster into their personal court
 * (allocating a plot the first time), and casting inside the court portals them back near
 * where they entered from. The return point is stored in the caster's persistent data.</p>
 */
public class PersonalCourtSpell extends Spell {

    /** Caster persistent-data root for the return anchor. */
    private static final String TAG_ROOT = "goeticlegacy_personal_court";
    /**
     * These keys live under TAG_ROOT and hold the dimension and position the player left from;
     * returnToPrevious removes them after use.
     */
    private static final String TAG_RETURN_DIM = "ReturnDim";
    private static final String TAG_RETURN_X = "ReturnX";
    private static final String TAG_RETURN_Y = "ReturnY";
    private static final String TAG_RETURN_Z = "ReturnZ";

    /** Last court-side position remembered when leaving the Personal Court (see {@link #recordCourtAnchor}). */
    private static final String TAG_COURT_X = "CourtX";
    private static final String TAG_COURT_Y = "CourtY";
    private static final String TAG_COURT_Z = "CourtZ";

    /** Slack (blocks) beyond a plot's radius that still counts as "at this court". */
    private static final int ANCHOR_MARGIN = 8;

    /** Search limit passed to the safe-landing lookup. */
    private static final int LANDING_MAX_UP = 200;

    /** Cast animation length in ticks — how long the activation is held (the charge-up). */
    public static final int CHARGE_TICKS = 16;

    /** No soul cost. */
    @Override public int defaultSoulCost() { return 0; }

    /** Cast duration equals {@link #CHARGE_TICKS}. */
    @Override public int defaultCastDuration() { return CHARGE_TICKS; }

    /** Short cooldown. */
    @Override public int defaultSpellCooldown() { return 10; }

    @Override public SpellType getSpellType() { return SpellType.GEOMANCY; }

    /** Cast sound for portaling. */
    @Override public SoundEvent CastingSound() { return SoundEvents.f_271165_; }

    /** No enchantments apply. */
    @Override public List<Enchantment> acceptedEnchantments() { return List.of(); }

    /**
     * Only server players can be portaled; other casters are ignored without feedback. The
     * direction depends only on whether the current level is the court dimension.
     */
    @Override
    public void SpellResult(ServerLevel level, LivingEntity caster, ItemStack wandStack, SpellStat spellStat) {
        if (!(caster instanceof ServerPlayer player)) {
            return;
        }
        if (level.m_46472_().equals(PersonalCourtSavedData.LEVEL_KEY)) {
            returnToPrevious(player);
        } else {
            enterPersonalCourt(player, wandStack);
        }
    }

    // ------------------------------------------------------------------ enter court

    private static void enterPersonalCourt(ServerPlayer player, ItemStack wandStack) {
        // Remember where we left from, and in which dimension, for the return trip.
        CompoundTag tag = player.getPersistentData().m_128469_(TAG_ROOT);
        // Written before the court-level check, so the anchor is overwritten even when the court
        // dimension is missing and the cast fails.
        tag.m_128359_(TAG_RETURN_DIM, player.m_9236_().m_46472_().m_135782_().toString());
        tag.m_128347_(TAG_RETURN_X, player.m_20185_());
        tag.m_128347_(TAG_RETURN_Y, player.m_20186_());
        tag.m_128347_(TAG_RETURN_Z, player.m_20189_());

        ServerLevel court = player.m_20194_().m_129880_(PersonalCourtSavedData.LEVEL_KEY);
        if (court == null) {
            // Court dimension unavailable — fail gracefully.
            player.m_5661_(Component.m_237115_("item.goeticlegacy.personal_court_focus.no_dimension"), true);
            return;
        }

        PersonalCourtSavedData data = PersonalCourtSavedData.get(player.m_284548_());
        // The plot is assigned on the first entry; later casts get the existing plot back.
        PersonalCourtSavedData.PlotEntry entry = data.allocate(player.m_20148_());

        // Refresh the plot layout snapshot.
        PlotLayoutSnapshot.refresh(player.m_20194_());

        // Where to put the player: sneaking always means the plot's spawn; otherwise the
        // remembered court position if it is still near this court and a safe landing is
        // found there, and failing that the same spawn.
        BlockPos landing;
        // Sneaking also clears the remembered court spot, so later casts keep going to the spawn
        // until a new exit records one.
        if (player.m_6144_()) {
            clearCourtAnchor(tag);
            landing = safeCenterLanding(court, entry);
        } else {
            landing = courtLanding(court, entry, tag);
        }
        // clearCourtAnchor may have mutated the tag's court-anchor keys; persist it.
        player.getPersistentData().m_128365_(TAG_ROOT, tag);

        // Make sure the court's platforms exist before teleporting.
        PersonalCourtPlatforms.ensureAllLevels(player, court);

        // Adds 0.5 to X and Z to center the player in the landing block; yaw and pitch are kept.
        player.m_8999_(court, landing.m_123341_() + 0.5, landing.m_123342_(),
                landing.m_123343_() + 0.5, player.m_146908_(), player.m_146909_());

        portalParticles(court, landing.m_252807_());
        playTeleportSound(court, landing);

        player.m_5661_(Component.m_237115_("item.goeticlegacy.personal_court_focus.entered"), true);
    }

    // ------------------------------------------------------------------ return

    private static void returnToPrevious(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData().m_128469_(TAG_ROOT);

        // Remember this court-side position so the next cast can bring the
        // player right back here (or to the spawn, when sneaking).
        recordCourtAnchor(player, tag);
        // Saved before the dimension checks, so the court spot is remembered even when the return
        // fails.
        player.getPersistentData().m_128365_(TAG_ROOT, tag);

        // Entry by any route other than this spell leaves no ReturnDim key, so the player stays
        // where they are.
        if (!tag.m_128441_(TAG_RETURN_DIM)) {
            // Entered the court dimension some other way, with no return anchor.
            player.m_5661_(Component.m_237115_("item.goeticlegacy.personal_court_focus.no_anchor"), true);
            return;
        }
        ResourceLocation dimLoc = ResourceLocation.m_135820_(tag.m_128461_(TAG_RETURN_DIM));
        // A malformed stored id gives null, and the return is abandoned without a message.
        if (dimLoc == null) {
            return;
        }
        ServerLevel target = player.m_20194_().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimLoc));
        if (target == null) {
            return;
        }

        // Resolve a safe spot near the remembered position, falling back to the target
        // dimension's shared spawn position.
        BlockPos preferred = new BlockPos((int) tag.m_128459_(TAG_RETURN_X),
                (int) tag.m_128459_(TAG_RETURN_Y), (int) tag.m_128459_(TAG_RETURN_Z));
        BlockPos landing = SafeLanding.resolveSafeLanding(target, preferred);
        if (landing == null) {
            landing = target.m_220360_();
        }

        // Cleared only after a target has been resolved, so a failed return keeps the anchor for
        // another try.
        tag.m_128473_(TAG_RETURN_DIM);
        tag.m_128473_(TAG_RETURN_X);
        tag.m_128473_(TAG_RETURN_Y);
        tag.m_128473_(TAG_RETURN_Z);
        player.getPersistentData().m_128365_(TAG_ROOT, tag);

        player.m_8999_(target, landing.m_123341_() + 0.5, landing.m_123342_(),
                landing.m_123343_() + 0.5, player.m_146908_(), player.m_146909_());

        portalParticles(target, landing.m_252807_());
        playTeleportSound(target, landing);

        player.m_5661_(Component.m_237115_("item.goeticlegacy.personal_court_focus.returned"), true);
    }

    // ------------------------------------------------------------------ court landing

    /**
     * Resolve where, inside {@code court}, to leave the player: the position recorded from
     * their last court visit, if it is still within this plot's radius plus
     * {@link #ANCHOR_MARGIN} and {@link SafeLanding} finds a safe spot there, or else the
     * plot's spawn.
     */
    private static BlockPos courtLanding(ServerLevel court, PersonalCourtSavedData.PlotEntry entry, CompoundTag tag) {
        if (tag.m_128441_(TAG_COURT_X)) {
            BlockPos candidate = new BlockPos((int) tag.m_128459_(TAG_COURT_X),
                    (int) tag.m_128459_(TAG_COURT_Y), (int) tag.m_128459_(TAG_COURT_Z));
            BlockPos center = PersonalCourtSavedData.center(entry);
            int radius = PersonalCourtSavedData.radius(entry);
            double dx = candidate.m_123341_() - center.m_123341_();
            double dz = candidate.m_123343_() - center.m_123343_();
            // Horizontal distance only, compared as squares to avoid a square root; with radius 32
            // the limit is 40 blocks. Height is not checked.
            if (dx * dx + dz * dz <= (double) (radius + ANCHOR_MARGIN) * (radius + ANCHOR_MARGIN)) {
                BlockPos safe = SafeLanding.resolveSafeLandingUpTo(court, candidate, LANDING_MAX_UP);
                if (safe != null) {
                    return safe;
                }
            }
        }
        return safeCenterLanding(court, entry);
    }

    /** The plot's spawn position, moved to a safe landing if one is found. */
    private static BlockPos safeCenterLanding(ServerLevel court, PersonalCourtSavedData.PlotEntry entry) {
        BlockPos spawn = PersonalCourtSavedData.spawn(entry);
        BlockPos safe = SafeLanding.resolveSafeLandingUpTo(court, spawn, LANDING_MAX_UP);
        // Falls back to the raw spawn when no safe spot is found within LANDING_MAX_UP.
        return safe != null ? safe : spawn;
    }

    /**
     * Remember the player's current court-side position, if they are close enough to their
     * allocated court to call "at it" (same {@link #ANCHOR_MARGIN} slack the landing check
     * uses). Farther away, the anchor is cleared instead, so the next trip can never aim far
     * away from the court's footprint.
     */
    private static void recordCourtAnchor(ServerPlayer player, CompoundTag tag) {
        PersonalCourtSavedData.PlotEntry entry = PersonalCourtSavedData.get(player.m_284548_())
                .get(player.m_20148_());
        // No plot allocated for this player means the court spot is neither recorded nor cleared.
        if (entry == null) {
            return;
        }
        BlockPos center = PersonalCourtSavedData.center(entry);
        int radius = PersonalCourtSavedData.radius(entry);
        double dx = player.m_20185_() - center.m_123341_();
        double dz = player.m_20189_() - center.m_123343_();
        // Same squared-distance test as courtLanding, so a recorded spot always passes that check
        // later.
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

    // ------------------------------------------------------------------ effects

    /** A burst of portal particles at {@code pos} — the "portaling" beat. */
    private static void portalParticles(ServerLevel level, Vec3 pos) {
        level.m_8767_(ParticleTypes.f_123789_, pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_,
                48, 0.5, 0.5, 0.5, 0.05);
        level.m_8767_(ParticleTypes.f_123810_, pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_,
                24, 0.4, 0.4, 0.4, 0.1);
    }

    /** A teleport sound, played in the destination dimension at the landing spot. */
    private static void playTeleportSound(ServerLevel level, BlockPos pos) {
        // A null player means everyone nearby hears the sound, the caster included.
        level.m_5594_(null, pos, SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0f, 1.0f);
    }
}
