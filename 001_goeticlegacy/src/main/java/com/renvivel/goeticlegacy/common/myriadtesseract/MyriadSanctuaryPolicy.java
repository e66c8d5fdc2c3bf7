/*
 * Decides whether a Myriad servant may be spared from death, and stores the markers that decision
 * reads. Origin markers go into a mob's serialized ForgeData through stampOrigin or migrateOrigin.
 * Per-unit blocks are a boolean in ForgeData or persistent data, and per-type blocks are a string
 * list on the Myriad item's tag. evaluate and evaluateCombat run their checks in a fixed order and
 * return the first Decision that matches, so an earlier check wins when several apply.
 */
package com.renvivel.goeticlegacy.common.myriadtesseract;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.init.ModTags;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.utils.entity.ServantOwnerUtils;
import com.renvivel.goeticlegacy.utils.goety.TemporarySummonUtil;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Rules deciding whether a Myriad servant is protected from death.
 *
 * <p>The owner must be the expected player, and every denial has a
 * structured reason.</p>
 */
public final class MyriadSanctuaryPolicy {
    /**
     * Key, in a mob's persistent data or serialized ForgeData, for the origin string;
     * ORIGIN_TEMPORARY is the only value this class writes.
     */
    public static final String TAG_ORIGIN = "GLMyriadOrigin";
    public static final String ORIGIN_TEMPORARY = "temporary_summon";
    /**
     * Boolean key read and written by setUnitBlocked and isUnitBlocked; MyriadServantStorage
     * copies the same literal into its summaries.
     */
    public static final String TAG_UNIT_BLOCKED = "goeticlegacy.myriad_unprotected";
    /**
     * Item-tag key of a string list of entity type ids, which toggleTypeBlocked rewrites in sorted
     * order.
     */
    public static final String TAG_TYPE_BLACKLIST = "SanctuaryTypeBlacklist";
    /**
     * Entity type tag that data packs can fill to deny protection to whole types.
     */
    public static final TagKey<EntityType<?>> NEVER_PROTECT = TagKey.m_203882_(
            Registries.f_256939_, ResourceLocation.fromNamespaceAndPath("goeticlegacy", "myriad_sanctuary_denied"));

    /**
     * evaluateCombat returns ALLOWED only when every check passes; every other constant names the
     * check that stopped it.
     */
    public enum Decision {
        ALLOWED,
        INVALID_OWNER,
        TEMPORARY_ORIGIN,
        DEPENDENT_SUMMON,
        DISMISSED,
        FORCED_DEATH,
        UNSUPPORTED_RECOVERY,
        DATA_PACK_BLOCKED,
        PLAYER_UNIT_BLOCKED,
        PLAYER_TYPE_BLOCKED
    }

    private MyriadSanctuaryPolicy() {
    }

    /** Writes the temporary origin marker into the serialized Forge data of temporary summons. */
    public static void stampOrigin(Mob mob, CompoundTag serialized) {
        // Reading a missing compound yields a new empty one that is not attached, so the final put
        // is what stores the marker.
        CompoundTag forge = serialized.m_128469_("ForgeData");
        // Any one of three signals marks a mob temporary: the summon utility, positive LifeTicks
        // in the serialized form, or an origin already on the live mob. A mob marked once
        // therefore keeps the mark.
        if (TemporarySummonUtil.isTemporarySummon(mob) || serialized.m_128451_("LifeTicks") > 0
                || ORIGIN_TEMPORARY.equals(mob.getPersistentData().m_128461_(TAG_ORIGIN))) {
            forge.m_128359_(TAG_ORIGIN, ORIGIN_TEMPORARY);
        }
        serialized.m_128365_("ForgeData", forge);
    }

    /** Marks records carrying lifetime data as temporary when they have no origin yet. */
    public static void migrateOrigin(CompoundTag serialized) {
        // Zero, negative or absent LifeTicks leaves the record as it is.
        if (serialized.m_128451_("LifeTicks") <= 0) {
            return;
        }
        CompoundTag after = serialized.m_128469_("ForgeData");
        // An existing origin string of any value is kept, so running this again changes nothing.
        if (!after.m_128425_(TAG_ORIGIN, Tag.TAG_STRING)) {
            after.m_128359_(TAG_ORIGIN, ORIGIN_TEMPORARY);
            serialized.m_128365_("ForgeData", after);
        }
    }

    public static Decision evaluate(Mob mob, DamageSource source, Player expectedOwner, ItemStack myriad) {
        // Dismissal is checked before ownership, so it is reported even when the owner no longer
        // matches; evaluateCombat skips this check.
        if (source.m_276093_(ModDamageSource.DISMISSED)) {
            return Decision.DISMISSED;
        }
        return evaluateCombat(mob, source, expectedOwner, myriad);
    }

    public static Decision evaluateCombat(Mob mob, DamageSource source, Player expectedOwner,
                                          ItemStack myriad) {
        // The owner is compared by reference, so the exact player object must be passed; a null
        // expected owner is denied at once.
        if (expectedOwner == null || ServantOwnerUtils.resolveOwner(mob) != expectedOwner) {
            return Decision.INVALID_OWNER;
        }
        // This damage type, or a source whose message id is genericKill, ends protection before
        // any block check is made.
        if (source.m_276093_(DamageTypes.f_268724_) || "genericKill".equals(source.m_19385_())) {
            return Decision.FORCED_DEATH;
        }
        // Player blocks are checked before the data pack tag, so a unit blocked in both ways
        // reports PLAYER_UNIT_BLOCKED.
        if (mob.getPersistentData().m_128471_(TAG_UNIT_BLOCKED)) {
            return Decision.PLAYER_UNIT_BLOCKED;
        }
        if (isTypeBlocked(myriad, mob)) {
            return Decision.PLAYER_TYPE_BLOCKED;
        }
        if (mob.m_6095_().m_204039_(NEVER_PROTECT)) {
            return Decision.DATA_PACK_BLOCKED;
        }
        // A servant whose true owner is another mob, not a player, is reported as dependent.
        if (mob instanceof IOwned owned && owned.getTrueOwner() instanceof Mob) {
            return Decision.DEPENDENT_SUMMON;
        }
        // This reads the live mob; serialized records use isTemporaryRecord instead.
        if (TemporarySummonUtil.isTemporarySummon(mob)
                || ORIGIN_TEMPORARY.equals(mob.getPersistentData().m_128461_(TAG_ORIGIN))) {
            return Decision.TEMPORARY_ORIGIN;
        }
        // Types that Goety tags as no-heal servants are the last case to be denied.
        if (mob.m_6095_().m_204039_(ModTags.EntityTypes.NO_HEAL_SERVANTS)) {
            return Decision.UNSUPPORTED_RECOVERY;
        }
        return Decision.ALLOWED;
    }

    /**
     * Absent ForgeData or an absent key reads as false.
     */
    public static boolean isUnitBlocked(CompoundTag serialized) {
        return serialized.m_128469_("ForgeData").m_128471_(TAG_UNIT_BLOCKED);
    }

    /**
     * Runs the same two player checks as evaluateCombat, without the owner or damage checks.
     */
    public static boolean isPlayerBlocked(ItemStack myriad, Mob mob) {
        return mob.getPersistentData().m_128471_(TAG_UNIT_BLOCKED) || isTypeBlocked(myriad, mob);
    }

    /**
     * Serialized form of the temporary test: positive LifeTicks or a stamped origin.
     */
    public static boolean isTemporaryRecord(CompoundTag serialized) {
        return serialized.m_128451_("LifeTicks") > 0
                || ORIGIN_TEMPORARY.equals(serialized.m_128469_("ForgeData").m_128461_(TAG_ORIGIN));
    }

    public static void setUnitBlocked(CompoundTag serialized, boolean blocked) {
        CompoundTag forge = serialized.m_128469_("ForgeData");
        forge.m_128379_(TAG_UNIT_BLOCKED, blocked);
        serialized.m_128365_("ForgeData", forge);
    }

    public static Set<ResourceLocation> typeBlacklist(ItemStack myriad) {
        // The linked set drops duplicate ids and keeps the stored order.
        Set<ResourceLocation> result = new LinkedHashSet<>();
        ListTag list = myriad.m_41784_().m_128437_(TAG_TYPE_BLACKLIST, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            ResourceLocation id = ResourceLocation.m_135820_(list.m_128778_(i));
            // Strings that fail to parse as ids are skipped.
            if (id != null) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * Adds the type if it is absent and removes it if present, returning true when the type is now
     * blocked. Example: toggling a:y on [a:x] gives [a:x, a:y] and true; toggling a:x after that
     * gives [a:y] and false.
     */
    public static boolean toggleTypeBlocked(ItemStack myriad, ResourceLocation type) {
        Set<ResourceLocation> entries = typeBlacklist(myriad);
        boolean blocked = entries.add(type);
        if (!blocked) {
            entries.remove(type);
        }
        ListTag list = new ListTag();
        entries.stream().map(ResourceLocation::toString).sorted()
                .map(StringTag::m_129297_).forEach(list::add);
        myriad.m_41784_().m_128365_(TAG_TYPE_BLACKLIST, list);
        return blocked;
    }

    public static boolean isTypeBlocked(ItemStack myriad, CompoundTag serialized) {
        ResourceLocation id = ResourceLocation.m_135820_(serialized.m_128461_("ServantType"));
        // An id that fails to parse counts as not blocked.
        return id != null && typeBlacklist(myriad).contains(id);
    }

    private static boolean isTypeBlocked(ItemStack myriad, Mob mob) {
        // The registry key of the live mob's type is compared with the same blacklist.
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
        return id != null && typeBlacklist(myriad).contains(id);
    }
}
