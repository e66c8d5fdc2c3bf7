/*
 * Spell that moves a server player between their current level and a personal court level; where
 * it is cast decides the direction. Entering stores the return dimension and coordinates in the
 * player's persistent data under TAG_ROOT. It picks a landing from a saved court anchor or the
 * plot spawn, and sometimes first queues plot preparation on the court's PersonalCourtGenerator,
 * finishing later through a callback. Leaving records the current court spot as the next anchor
 * when allowed, teleports to a safe position near the stored return point and removes that point.
 * Cost, cast time and cooldown come from Config.
 */
package com.renvivel.goeticlegacy.common.spell;

import com.Polarice3.Goety.api.magic.SpellType;
import com.Polarice3.Goety.common.magic.Spell;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.megastructure.PersonalCourtGenerator;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtPlatforms;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;
import com.renvivel.goeticlegacy.common.util.SafeLanding;
import com.renvivel.goeticlegacy.event.personalcourt.PersonalCourtVoidHandler;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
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
    public static final String TAG_ROOT = "goeticlegacy_personal_court";
    /**
     * The return keys hold the dimension id as a string and the exact double coordinates the
     * player left from; a successful return removes them.
     */
    private static final String TAG_RETURN_DIM = "ReturnDim";
    private static final String TAG_RETURN_X = "ReturnX";
    private static final String TAG_RETURN_Y = "ReturnY";
    private static final String TAG_RETURN_Z = "ReturnZ";
    /**
     * The court keys hold the last allowed position inside the court. It is reused as the landing
     * unless entry is forced to the center.
     */
    private static final String TAG_COURT_X = "CourtX";
    private static final String TAG_COURT_Y = "CourtY";
    private static final String TAG_COURT_Z = "CourtZ";
    private static final int ANCHOR_MARGIN = 8;
    /**
     * Upward search limit for resolveSafeLandingUpTo when landing from the plot spawn.
     */
    private static final int LANDING_MAX_UP = 200;
    public static final int CHARGE_TICKS = 16;

    @Override
    public int defaultSoulCost() {
        // Read through Config.read on every call rather than cached in the spell.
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

    @Override
    public SoundEvent CastingSound() {
        return SoundEvents.f_271165_;
    }

    @Override
    public List<Enchantment> acceptedEnchantments() {
        return List.of();
    }

    @Override
    public void SpellResult(ServerLevel level, LivingEntity caster, ItemStack staff, SpellStat spellStat) {
        // Non-player casters get no effect at all.
        if (!(caster instanceof ServerPlayer player)) {
            return;
        }
        // Casting inside the court level returns the player; casting anywhere else enters the
        // court.
        if (level.m_46472_().equals(PersonalCourtSavedData.LEVEL_KEY)) {
            returnToPrevious(player);
        } else {
            enterPersonalCourt(player);
        }
    }

    /**
     * There are two paths. If no plot entry exists yet, or its layout reports chunkGenerated,
     * entry goes through the generator's platforms queue and completes in the callback. Otherwise
     * platforms are ensured for all levels right away and entry finishes immediately.
     */
    private static void enterPersonalCourt(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        ServerLevel origin = player.m_284548_();
        ServerLevel court = server.m_129880_(PersonalCourtSavedData.LEVEL_KEY);
        // If the court level is not loaded, the player gets a status message and nothing else
        // happens.
        if (court == null) {
            player.m_5661_(Component.m_237115_("item.goeticlegacy.personal_court_focus.no_dimension"), true);
            return;
        }
        PersonalCourtSavedData data = PersonalCourtSavedData.get(origin);
        PersonalCourtSavedData.PlotEntry initial = data.get(player.m_20148_());
        // A true m_6144_ forces center entry, which skips the saved court anchor and later clears
        // it.
        boolean forceCenter = player.m_6144_();
        if (initial == null || initial.layout().chunkGenerated()) {
            // The preparation queue lives on the court level's chunk generator, so any other
            // generator type aborts with prepare_failed.
            if (!(court.m_7726_().m_8481_() instanceof PersonalCourtGenerator generator)) {
                player.m_5661_(Component.m_237115_("message.goeticlegacy.personal_court.prepare_failed"), true);
                return;
            }
            CompoundTag stored = player.getPersistentData().m_128469_(TAG_ROOT);
            // The stored anchor is offered as the focus only when center is not forced and the
            // anchor exists; otherwise null is passed.
            BlockPos requestedFocus = !forceCenter && stored.m_128441_(TAG_COURT_X)
                    ? BlockPos.m_274561_(stored.m_128459_(TAG_COURT_X), stored.m_128459_(TAG_COURT_Y), stored.m_128459_(TAG_COURT_Z))
                    : null;
            boolean unlocked = PersonalCourtVoidHandler.isUnlocked(player, initial);
            UUID playerId = player.m_20148_();
            // Preparation continues only while the player is alive, still in the origin level and still online.
            boolean queued = generator.platforms().enter(
                    playerId,
                    requestedFocus,
                    unlocked,
                    () -> player.m_6084_() && player.m_284548_() == origin
                            && server.m_6846_().m_11259_(playerId) == player,
                    prepared -> {
                        // A null prepared entry means preparation failed; the player is told and
                        // stays where they are.
                        if (prepared == null) {
                            player.m_5661_(Component.m_237115_("message.goeticlegacy.personal_court.prepare_failed"), true);
                            return;
                        }
                        finishEntry(player, court, prepared, forceCenter);
                    });
            // The preparing message is sent only when enter reports the request as queued; on
            // false nothing more is said from here.
            if (queued) {
                player.m_5661_(Component.m_237115_("message.goeticlegacy.personal_court.preparing"), true);
            }
            return;
        }
        PersonalCourtPlatforms.ensureAllLevels(player, court);
        finishEntry(player, court, initial, forceCenter);
    }

    /**
     * The return point is written into the tag before the landing is chosen. The tag is stored
     * back with m_128365_ only after the landing passes isStandable.
     */
    private static void finishEntry(ServerPlayer player, ServerLevel court, PersonalCourtSavedData.PlotEntry entry, boolean forceCenter) {
        CompoundTag persisted = player.getPersistentData().m_128469_(TAG_ROOT);
        persisted.m_128359_(TAG_RETURN_DIM, player.m_9236_().m_46472_().m_135782_().toString());
        persisted.m_128347_(TAG_RETURN_X, player.m_20185_());
        persisted.m_128347_(TAG_RETURN_Y, player.m_20186_());
        persisted.m_128347_(TAG_RETURN_Z, player.m_20189_());
        BlockPos landing;
        if (forceCenter) {
            clearCourtAnchor(persisted);
            landing = safeCenterLanding(court, entry);
        } else {
            landing = courtLanding(player, court, entry, persisted);
        }
        // A landing that fails isStandable aborts with the boundary message and no teleport.
        if (!SafeLanding.isStandable(court, landing)) {
            player.m_5661_(Component.m_237115_("message.goeticlegacy.personal_court.boundary"), true);
            return;
        }
        player.getPersistentData().m_128365_(TAG_ROOT, persisted);
        // Adding 0.5 to x and z centres the player on the landing block; y is used as is. Example:
        // landing (10, 65, -4) puts the player at 10.5, 65, -3.5.
        player.m_8999_(court, landing.m_123341_() + 0.5, landing.m_123342_(), landing.m_123343_() + 0.5,
                player.m_146908_(), player.m_146909_());
        portalParticles(court, landing.m_252807_());
        playTeleportSound(court, landing);
        player.m_5661_(Component.m_237115_("item.goeticlegacy.personal_court_focus.entered"), true);
    }

    private static void returnToPrevious(ServerPlayer player) {
        CompoundTag persisted = player.getPersistentData().m_128469_(TAG_ROOT);
        // The anchor is recorded and saved before the return point is checked, so the court anchor
        // is updated even when the return then fails.
        recordCourtAnchor(player, persisted);
        player.getPersistentData().m_128365_(TAG_ROOT, persisted);
        if (!persisted.m_128441_(TAG_RETURN_DIM)) {
            player.m_5661_(Component.m_237115_("item.goeticlegacy.personal_court_focus.no_anchor"), true);
            return;
        }
        ResourceLocation dimId = ResourceLocation.m_135820_(persisted.m_128461_(TAG_RETURN_DIM));
        // An unparsable id or an unloaded target level ends the return silently and leaves the
        // return keys in place.
        if (dimId == null) {
            return;
        }
        ResourceKey<Level> returnKey = ResourceKey.m_135785_(Registries.f_256858_, dimId);
        ServerLevel target = player.m_20194_().m_129880_(returnKey);
        if (target == null) {
            return;
        }
        BlockPos anchor = BlockPos.m_274561_(
                persisted.m_128459_(TAG_RETURN_X),
                persisted.m_128459_(TAG_RETURN_Y),
                persisted.m_128459_(TAG_RETURN_Z));
        BlockPos safe = SafeLanding.resolveSafeLanding(target, anchor);
        // If no safe spot is found near the stored point, the target level's m_220360_ position is
        // used instead.
        if (safe == null) {
            safe = target.m_220360_();
        }
        // The return keys are removed only once a destination is settled. Another cast inside the
        // court then reports no_anchor until the player enters again.
        persisted.m_128473_(TAG_RETURN_DIM);
        persisted.m_128473_(TAG_RETURN_X);
        persisted.m_128473_(TAG_RETURN_Y);
        persisted.m_128473_(TAG_RETURN_Z);
        player.getPersistentData().m_128365_(TAG_ROOT, persisted);
        player.m_8999_(target, safe.m_123341_() + 0.5, safe.m_123342_(), safe.m_123343_() + 0.5,
                player.m_146908_(), player.m_146909_());
        portalParticles(target, safe.m_252807_());
        playTeleportSound(target, safe);
        player.m_5661_(Component.m_237115_("item.goeticlegacy.personal_court_focus.returned"), true);
    }

    /**
     * The saved anchor must first pass isAllowedCourtAnchor. Then a nearest-safe search around it,
     * bounded by the plot's returnThresholdY and the arguments 16, 32 and 2, must find a spot that
     * is itself allowed. Any failure falls back to safeCenterLanding.
     */
    private static BlockPos courtLanding(ServerPlayer player, ServerLevel court,
            PersonalCourtSavedData.PlotEntry entry, CompoundTag persisted) {
        if (persisted.m_128441_(TAG_COURT_X)) {
            BlockPos stored = BlockPos.m_274561_(
                    persisted.m_128459_(TAG_COURT_X),
                    persisted.m_128459_(TAG_COURT_Y),
                    persisted.m_128459_(TAG_COURT_Z));
            boolean bossUnlocked = PersonalCourtVoidHandler.isUnlocked(player, entry);
            var data = PersonalCourtSavedData.get(court);
            boolean strandedOnOther = PersonalCourtVoidHandler.isInsideForbiddenOtherPlot(
                    data, player.m_20148_(), stored.m_123341_() + 0.5, stored.m_123343_() + 0.5);
            if (isAllowedCourtAnchor(entry, stored, bossUnlocked, strandedOnOther)) {
                BlockPos near = SafeLanding.resolveNearestSafeLanding(court, stored,
                        entry.layout().returnThresholdY(), 16, 32, 2,
                        pos -> isAllowedCourtAnchor(entry, pos, bossUnlocked,
                                PersonalCourtVoidHandler.isInsideForbiddenOtherPlot(data, player.m_20148_(),
                                        pos.m_123341_() + 0.5, pos.m_123343_() + 0.5)));
                if (near != null) {
                    return near;
                }
            }
        }
        return safeCenterLanding(court, entry);
    }

    /**
     * Searches up to 200 blocks above the plot spawn. If nothing turns up, the raw spawn is
     * returned, and finishEntry still rejects it when it is not standable.
     */
    private static BlockPos safeCenterLanding(ServerLevel court, PersonalCourtSavedData.PlotEntry entry) {
        BlockPos spawn = PersonalCourtSavedData.spawn(entry);
        BlockPos safe = SafeLanding.resolveSafeLandingUpTo(court, spawn, LANDING_MAX_UP);
        return safe != null ? safe : spawn;
    }

    private static void recordCourtAnchor(ServerPlayer player, CompoundTag persisted) {
        // This runs while the player is still in the court level. With no plot entry for the
        // player, any existing anchor keys are left untouched.
        var data = PersonalCourtSavedData.get(player.m_284548_());
        PersonalCourtSavedData.PlotEntry entry = data.get(player.m_20148_());
        if (entry == null) {
            return;
        }
        boolean unlocked = PersonalCourtVoidHandler.isUnlocked(player, entry);
        boolean strandedOnOther = PersonalCourtVoidHandler.isInsideForbiddenOtherPlot(
                data, player.m_20148_(), player.m_20185_(), player.m_20189_());
        // The check uses the player's block position, but the exact double coordinates are what
        // gets stored. A disallowed spot wipes the old anchor so it is not reused.
        if (isAllowedCourtAnchor(entry, player.m_20183_(), unlocked, strandedOnOther)) {
            persisted.m_128347_(TAG_COURT_X, player.m_20185_());
            persisted.m_128347_(TAG_COURT_Y, player.m_20186_());
            persisted.m_128347_(TAG_COURT_Z, player.m_20189_());
        } else {
            clearCourtAnchor(persisted);
        }
    }

    /**
     * A rule shared with the landing search: a null entry or position is never allowed. Otherwise
     * the layout decides from the plot center's x and z, the plot radius, the full position and
     * the two flags.
     */
    public static boolean isAllowedCourtAnchor(PersonalCourtSavedData.PlotEntry entry, BlockPos pos, boolean bossUnlocked,
            boolean strandedOnOtherPlot) {
        if (entry == null || pos == null) {
            return false;
        }
        BlockPos center = PersonalCourtSavedData.center(entry);
        return entry.layout().isAnchorAllowed(
                center.m_123341_(), center.m_123343_(), PersonalCourtSavedData.radius(entry),
                pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), bossUnlocked, strandedOnOtherPlot);
    }

    private static void clearCourtAnchor(CompoundTag persisted) {
        persisted.m_128473_(TAG_COURT_X);
        persisted.m_128473_(TAG_COURT_Y);
        persisted.m_128473_(TAG_COURT_Z);
    }

    /**
     * Two bursts half a block above the given point: 48 particles of the first type with 0.5
     * spread and 0.05 speed, then 24 of the second with 0.4 spread and 0.1 speed.
     */
    private static void portalParticles(ServerLevel level, Vec3 at) {
        level.m_8767_(
                ParticleTypes.f_123789_,
                at.f_82479_,
                at.f_82480_ + 0.5,
                at.f_82481_,
                48,
                0.5,
                0.5,
                0.5,
                0.05);
        level.m_8767_(
                ParticleTypes.f_123810_,
                at.f_82479_,
                at.f_82480_ + 0.5,
                at.f_82481_,
                24,
                0.4,
                0.4,
                0.4,
                0.1);
    }

    private static void playTeleportSound(ServerLevel level, BlockPos at) {
        // The null player argument means no listener is excluded; the sound plays in the PLAYERS
        // source at volume and pitch 1.
        level.m_5594_(null, at, SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0F, 1.0F);
    }
}
