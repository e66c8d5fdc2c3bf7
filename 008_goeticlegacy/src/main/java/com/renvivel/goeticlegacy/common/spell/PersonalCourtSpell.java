/*
 * Moves a player between the level they are in and their own plot in the personal court level, and
 * back again. SpellResult picks the direction from the level where the spell is cast. Entering
 * stores a return point under TAG_ROOT in the player's persistent data, then lands them on their
 * plot. Leaving first saves where in the plot they stand as an anchor, then sends them to the
 * stored return point and deletes it. The next entry lands on that anchor unless the m_6144_
 * branch resets to the plot spawn, and every landing goes through SafeLanding with a fallback.
 */
package com.renvivel.goeticlegacy.common.spell;

import com.Polarice3.Goety.api.magic.SpellType;
import com.Polarice3.Goety.common.magic.Spell;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.renvivel.goeticlegacy.Config;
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

public class PersonalCourtSpell extends Spell {
    public static final String TAG_ROOT = "goeticlegacy_personal_court";

    private static final String TAG_RETURN_DIM = "ReturnDim";
    private static final String TAG_RETURN_X = "ReturnX";
    private static final String TAG_RETURN_Y = "ReturnY";
    private static final String TAG_RETURN_Z = "ReturnZ";
    private static final String TAG_COURT_X = "CourtX";
    private static final String TAG_COURT_Y = "CourtY";
    private static final String TAG_COURT_Z = "CourtZ";

    /**
     * Extra blocks beyond the plot radius that still count as inside the plot for anchors; with
     * radius 32 the limit is 40 blocks horizontally.
     */
    private static final int ANCHOR_MARGIN = 8;
    /**
     * Most blocks SafeLanding may search upward from a court position before giving up.
     */
    private static final int LANDING_MAX_UP = 200;

    public static final int CHARGE_TICKS = 16;

    @Override
    public int defaultSoulCost() {
        return Config.read(Config.FOCI.personalCourtSoulCost);
    }

    @Override
    public int defaultCastDuration() {
        return Config.read(Config.FOCI.personalCourtCastTicks);
    }

    @Override
    public int defaultSpellCooldown() {
        return Config.read(Config.FOCI.personalCourtCooldownTicks);
    }

    @Override
    public SpellType getSpellType() {
        return SpellType.GEOMANCY;
    }

    public SoundEvent CastingSound() {
        return SoundEvents.f_271165_;
    }

    public List<Enchantment> acceptedEnchantments() {
        // No enchantments apply to this focus.
        return List.of();
    }

    @Override
    public void SpellResult(ServerLevel serverLevel, LivingEntity commander, ItemStack staffStack, SpellStat spellStat) {
        // Only server players have persistent data and can teleport here, so any other caster gets
        // no effect.
        if (!(commander instanceof ServerPlayer player)) return;

        // Casting inside the court level always leaves it, and casting anywhere else always enters
        // it, so one focus toggles both ways.
        if (serverLevel.m_46472_().equals(PersonalCourtSavedData.LEVEL_KEY)) {
            returnToPrevious(player);
        } else {
            enterPersonalCourt(player, staffStack);
        }
    }

    private static void enterPersonalCourt(ServerPlayer player, ItemStack staffStack) {
        // The return point is taken from the level the player is in now, before any check that the
        // court level exists.
        CompoundTag root = player.getPersistentData().m_128469_(TAG_ROOT);
        root.m_128359_(TAG_RETURN_DIM, player.m_9236_().m_46472_().m_135782_().toString());
        root.m_128347_(TAG_RETURN_X, player.m_20185_());
        root.m_128347_(TAG_RETURN_Y, player.m_20186_());
        root.m_128347_(TAG_RETURN_Z, player.m_20189_());

        ServerLevel personalLevel = player.m_20194_().m_129880_(PersonalCourtSavedData.LEVEL_KEY);
        if (personalLevel == null) {
            player.m_5661_(Component.m_237115_("item.goeticlegacy.personal_court_focus.no_dimension"), true);
            return;
        }

        // The plot entry comes from allocate for this player, and the layout snapshot refresh runs
        // only after that entry exists.
        PersonalCourtSavedData data = PersonalCourtSavedData.get(player.m_284548_());
        PersonalCourtSavedData.PlotEntry entry = data.allocate(player.m_20148_());
        PlotLayoutSnapshot.refresh(player.m_20194_());

        BlockPos landing;
        // In this branch a saved anchor is deleted, so later entries also start at the plot spawn
        // until a new anchor is recorded on leaving.
        if (player.m_6144_()) {
            clearCourtAnchor(root);
            landing = safeCenterLanding(personalLevel, entry);
        } else {
            landing = courtLanding(personalLevel, entry, root);
        }

        // Root is stored back only after the anchor choice, so both the return point and any
        // cleared anchor are kept with the player.
        player.getPersistentData().m_128365_(TAG_ROOT, root);

        // Platforms are ensured before the teleport so the landing found above has ground under it
        // on arrival.
        PersonalCourtPlatforms.ensureAllLevels(player, personalLevel);
        // Adding 0.5 to x and z puts the player in the centre of the landing block, not on its
        // corner.
        player.m_8999_(personalLevel, landing.m_123341_() + 0.5, landing.m_123342_(),
                landing.m_123343_() + 0.5, player.m_146908_(), player.m_146909_());
        portalParticles(personalLevel, landing.m_252807_());
        playTeleportSound(personalLevel, landing);
        player.m_5661_(Component.m_237115_("item.goeticlegacy.personal_court_focus.entered"), true);
    }

    private static void returnToPrevious(ServerPlayer player) {
        CompoundTag root = player.getPersistentData().m_128469_(TAG_ROOT);
        // The anchor is recorded first and root saved before the return-point check, so the
        // player's plot position is kept even when there is nowhere to return to.
        recordCourtAnchor(player, root);
        player.getPersistentData().m_128365_(TAG_ROOT, root);

        if (!root.m_128441_(TAG_RETURN_DIM)) {
            player.m_5661_(Component.m_237115_("item.goeticlegacy.personal_court_focus.no_anchor"), true);
            return;
        }

        ResourceLocation dimensionId = ResourceLocation.m_135820_(root.m_128461_(TAG_RETURN_DIM));
        // A stored dimension id that will not parse ends the cast silently, with the player left
        // in the court.
        if (dimensionId == null) return;

        ServerLevel overworld = player.m_20194_().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimensionId));
        if (overworld == null) return;

        // The int casts truncate toward zero, so a stored x of -3.7 becomes -3, not -4.
        BlockPos preferred = new BlockPos((int) root.m_128459_(TAG_RETURN_X),
                (int) root.m_128459_(TAG_RETURN_Y), (int) root.m_128459_(TAG_RETURN_Z));
        BlockPos landing = SafeLanding.resolveSafeLanding(overworld, preferred);
        if (landing == null) landing = overworld.m_220360_();

        // The return keys are deleted once a landing is chosen, so a second cast inside the court
        // with no new entry shows no_anchor.
        root.m_128473_(TAG_RETURN_DIM);
        root.m_128473_(TAG_RETURN_X);
        root.m_128473_(TAG_RETURN_Y);
        root.m_128473_(TAG_RETURN_Z);
        player.getPersistentData().m_128365_(TAG_ROOT, root);

        player.m_8999_(overworld, landing.m_123341_() + 0.5, landing.m_123342_(),
                landing.m_123343_() + 0.5, player.m_146908_(), player.m_146909_());
        portalParticles(overworld, landing.m_252807_());
        playTeleportSound(overworld, landing);
        player.m_5661_(Component.m_237115_("item.goeticlegacy.personal_court_focus.returned"), true);
    }

    /**
     * An anchor is used only if its horizontal distance from the plot center is at most radius
     * plus ANCHOR_MARGIN and SafeLanding finds a spot above it. For example, with radius 32 the
     * squared limit is 1600, so an anchor 30 blocks off on both x and z (1800) falls back to the
     * plot spawn.
     */
    private static BlockPos courtLanding(ServerLevel level, PersonalCourtSavedData.PlotEntry entry, CompoundTag root) {
        if (root.m_128441_(TAG_COURT_X)) {
            BlockPos anchor = new BlockPos((int) root.m_128459_(TAG_COURT_X),
                    (int) root.m_128459_(TAG_COURT_Y), (int) root.m_128459_(TAG_COURT_Z));
            BlockPos center = PersonalCourtSavedData.center(entry);
            int radius = PersonalCourtSavedData.radius(entry);
            double dx = anchor.m_123341_() - center.m_123341_();
            double dz = anchor.m_123343_() - center.m_123343_();
            if (dx * dx + dz * dz <= (double) (radius + ANCHOR_MARGIN) * (radius + ANCHOR_MARGIN)) {
                BlockPos safe = SafeLanding.resolveSafeLandingUpTo(level, anchor, LANDING_MAX_UP);
                if (safe != null) return safe;
            }
        }
        return safeCenterLanding(level, entry);
    }

    private static BlockPos safeCenterLanding(ServerLevel level, PersonalCourtSavedData.PlotEntry entry) {
        BlockPos spawn = PersonalCourtSavedData.spawn(entry);
        BlockPos safe = SafeLanding.resolveSafeLandingUpTo(level, spawn, LANDING_MAX_UP);
        // When no safe spot lies within LANDING_MAX_UP blocks, the raw plot spawn is returned
        // unchanged.
        return safe != null ? safe : spawn;
    }

    private static void recordCourtAnchor(ServerPlayer player, CompoundTag root) {
        // A player with no plot entry keeps whatever anchor was stored before.
        PersonalCourtSavedData.PlotEntry entry = PersonalCourtSavedData.get(player.m_284548_()).get(player.m_20148_());
        if (entry == null) return;

        BlockPos center = PersonalCourtSavedData.center(entry);
        int radius = PersonalCourtSavedData.radius(entry);
        double dx = player.m_20185_() - center.m_123341_();
        double dz = player.m_20189_() - center.m_123343_();
        // Uses the same circle test as courtLanding but on exact coordinates, so an anchor
        // recorded here passes that test unless the plot center or radius changes.
        if (dx * dx + dz * dz <= (double) (radius + ANCHOR_MARGIN) * (radius + ANCHOR_MARGIN)) {
            root.m_128347_(TAG_COURT_X, player.m_20185_());
            root.m_128347_(TAG_COURT_Y, player.m_20186_());
            root.m_128347_(TAG_COURT_Z, player.m_20189_());
        } else {
            clearCourtAnchor(root);
        }
    }

    private static void clearCourtAnchor(CompoundTag root) {
        root.m_128473_(TAG_COURT_X);
        root.m_128473_(TAG_COURT_Y);
        root.m_128473_(TAG_COURT_Z);
    }

    private static void portalParticles(ServerLevel level, Vec3 pos) {
        // Two bursts, 48 and 24 particles, both centred half a block above the given position.
        level.m_8767_(ParticleTypes.f_123789_, pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_,
                48, 0.5, 0.5, 0.5, 0.05);
        level.m_8767_(ParticleTypes.f_123810_, pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_,
                24, 0.4, 0.4, 0.4, 0.1);
    }

    private static void playTeleportSound(ServerLevel level, BlockPos pos) {
        level.m_5594_(null, pos, SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0F, 1.0F);
    }
}
