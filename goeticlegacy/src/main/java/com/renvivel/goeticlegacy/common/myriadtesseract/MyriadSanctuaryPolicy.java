/*
 * Decides whether a servant may be recovered into a Myriad, and maintains the saved-record flags
 * that feed that decision. evaluate puts a dismissal check in front of evaluateCombat, which
 * returns the first failing reason among ownership, forced death, the per-servant opt-out, the
 * card's type blacklist, a data-pack tag, temporary origin and Goety's no-heal tag. Flags are kept
 * in a ForgeData compound on saved records and in persistent data on live servants. The type
 * blacklist is a string list in the Myriad item's tag.
 */
package com.renvivel.goeticlegacy.common.myriadtesseract;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.init.ModTags;
import com.Polarice3.Goety.utils.ModDamageSource;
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

/** Decides whether Myriad Sanctuary may recover a servant. */
public final class MyriadSanctuaryPolicy
{
    /** Persistent-data key marking where a servant came from. */
    public static final String TAG_ORIGIN = "GLMyriadOrigin";
    /**
     * Value stored under TAG_ORIGIN; it is compared with equals, so a missing key never matches.
     */
    public static final String ORIGIN_TEMPORARY = "temporary_summon";

    /** Per-servant opt-out from Myriad Sanctuary. */
    public static final String TAG_UNIT_BLOCKED = "goeticlegacy.myriad_unprotected";
    /**
     * Item-tag key of the blacklist, a list of entity type ids stored as strings.
     */
    public static final String TAG_TYPE_BLACKLIST = "SanctuaryTypeBlacklist";
    /**
     * Entity types in this tag are refused with DATA_PACK_BLOCKED.
     */
    public static final TagKey<EntityType<?>> NEVER_PROTECT = TagKey.m_203882_(Registries.f_256939_,
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "myriad_sanctuary_denied"));

    /**
     * Reasons returned by evaluation; the callers shown proceed with a capture only on ALLOWED.
     */
    public enum Decision
    {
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

    private MyriadSanctuaryPolicy()
    {
    }

    /** Marks the saved data as a temporary summon when the live servant is one. */
    public static void stampOrigin(Mob summon, CompoundTag saveData)
    {
        // getCompound returns a detached empty compound when ForgeData is missing, so it is
        // written back below; the key therefore exists afterwards even when no stamp is added.
        CompoundTag forge = saveData.m_128469_("ForgeData");
        // Any one of three signals stamps the record: the live summon is temporary, the saved
        // LifeTicks is positive, or the live servant already carries the stamp. For example,
        // LifeTicks 0 with no stamp leaves the record unstamped.
        if (TemporarySummonUtil.isTemporarySummon(summon)
                || saveData.m_128451_("LifeTicks") > 0
                || ORIGIN_TEMPORARY.equals(summon.getPersistentData().m_128461_(TAG_ORIGIN)))
        {
            forge.m_128359_(TAG_ORIGIN, ORIGIN_TEMPORARY);
        }
        saveData.m_128365_("ForgeData", forge);
    }

    /**
     * Marks a saved record with a positive {@code LifeTicks} value as temporary when it has no origin stamp yet.
     */
    public static void migrateOrigin(CompoundTag saveData)
    {
        // A missing, zero or negative LifeTicks leaves the record untouched.
        if (saveData.m_128451_("LifeTicks") <= 0)
        {
            return;
        }
        CompoundTag forge = saveData.m_128469_("ForgeData");
        // An existing string stamp is kept whatever its value.
        if (!forge.m_128425_(TAG_ORIGIN, Tag.TAG_STRING))
        {
            forge.m_128359_(TAG_ORIGIN, ORIGIN_TEMPORARY);
            saveData.m_128365_("ForgeData", forge);
        }
    }

    public static Decision evaluate(Mob summon, DamageSource source, Player expectedOwner, ItemStack myriad)
    {
        // Dismissal is checked first, so evaluate never returns ALLOWED for a dismissal.
        if (source.m_276093_(ModDamageSource.DISMISSED))
        {
            return Decision.DISMISSED;
        }
        return evaluateCombat(summon, source, expectedOwner, myriad);
    }

    /** Owner and combat policy, without the dismissal check. */
    public static Decision evaluateCombat(Mob summon, DamageSource source, Player expectedOwner, ItemStack myriad)
    {
        if (expectedOwner == null)
        {
            return Decision.INVALID_OWNER;
        }
        // Ownership is checked before any other policy.
        if (!MyriadDeploymentService.isDirectOwner(summon, expectedOwner))
        {
            // A servant not owned by this player counts as DEPENDENT_SUMMON when its true owner is
            // a mob, and as INVALID_OWNER otherwise.
            return summon instanceof IOwned owned && owned.getTrueOwner() instanceof Mob
                    ? Decision.DEPENDENT_SUMMON : Decision.INVALID_OWNER;
        }
        // The damage type checked here, or the genericKill message id, counts as forced death and
        // is never sheltered.
        if (source.m_276093_(DamageTypes.f_268724_) || "genericKill".equals(source.m_19385_()))
        {
            return Decision.FORCED_DEATH;
        }
        // Player opt-outs are checked before the data-pack tag, so a servant caught by both
        // reports the player reason.
        if (summon.getPersistentData().m_128471_(TAG_UNIT_BLOCKED))
        {
            return Decision.PLAYER_UNIT_BLOCKED;
        }
        if (isTypeBlocked(myriad, summon))
        {
            return Decision.PLAYER_TYPE_BLOCKED;
        }
        if (summon.m_6095_().m_204039_(NEVER_PROTECT))
        {
            return Decision.DATA_PACK_BLOCKED;
        }
        // Either live temporary status or an origin stamp in persistent data marks the servant as
        // temporary.
        if (TemporarySummonUtil.isTemporarySummon(summon)
                || ORIGIN_TEMPORARY.equals(summon.getPersistentData().m_128461_(TAG_ORIGIN)))
        {
            return Decision.TEMPORARY_ORIGIN;
        }
        // Types in Goety's no-heal servant tag cannot be recovered.
        if (summon.m_6095_().m_204039_(ModTags.EntityTypes.NO_HEAL_SERVANTS))
        {
            return Decision.UNSUPPORTED_RECOVERY;
        }
        return Decision.ALLOWED;
    }

    /** Returns true when a persisted servant explicitly opted out of sanctuary. */
    public static boolean isUnitBlocked(CompoundTag saveData)
    {
        // A missing ForgeData compound or a missing flag reads as false.
        return saveData.m_128469_("ForgeData").m_128471_(TAG_UNIT_BLOCKED);
    }

    /** True when the live entity is opted out of Myriad capture by its own flag or by type. */
    public static boolean isPlayerBlocked(ItemStack myriad, Mob summon)
    {
        return summon.getPersistentData().m_128471_(TAG_UNIT_BLOCKED) || isTypeBlocked(myriad, summon);
    }

    /** Returns true when a saved servant has a finite lifetime or a temporary origin stamp. */
    public static boolean isTemporaryRecord(CompoundTag saveData)
    {
        // Uses the same LifeTicks and stamp signals as stampOrigin, applied to a saved record.
        return saveData.m_128451_("LifeTicks") > 0
                || ORIGIN_TEMPORARY.equals(saveData.m_128469_("ForgeData").m_128461_(TAG_ORIGIN));
    }

    public static void setUnitBlocked(CompoundTag saveData, boolean blocked)
    {
        CompoundTag forge = saveData.m_128469_("ForgeData");
        // Writing false keeps the key with an explicit false value rather than removing it.
        forge.m_128379_(TAG_UNIT_BLOCKED, blocked);
        saveData.m_128365_("ForgeData", forge);
    }

    /** The Myriad item's shared type sanctuary blacklist, persisted inside the physical card. */
    public static Set<ResourceLocation> typeBlacklist(ItemStack myriad)
    {
        Set<ResourceLocation> result = new LinkedHashSet<>();
        // Only string entries are read; ids that fail to parse are skipped, and the linked set
        // keeps the stored order while dropping duplicates.
        ListTag list = myriad.m_41784_().m_128437_(TAG_TYPE_BLACKLIST, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++)
        {
            ResourceLocation id = ResourceLocation.m_135820_(list.m_128778_(i));
            if (id != null)
            {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * Toggles membership and returns true when the type was added, false when it was removed. The
     * list is rewritten sorted by id string; for example, adding b:x to [a:y, c:z] stores [a:y,
     * b:x, c:z].
     */
    public static boolean toggleTypeBlocked(ItemStack myriad, ResourceLocation type)
    {
        Set<ResourceLocation> entries = typeBlacklist(myriad);
        boolean blocked = entries.add(type);
        if (!blocked)
        {
            entries.remove(type);
        }
        ListTag list = new ListTag();
        entries.stream().map(ResourceLocation::toString).sorted().map(StringTag::m_129297_).forEach(list::add);
        myriad.m_41784_().m_128365_(TAG_TYPE_BLACKLIST, list);
        return blocked;
    }

    /** Saved-record equivalent of the live card blacklist. */
    public static boolean isTypeBlocked(ItemStack myriad, CompoundTag saveData)
    {
        // Reads the type id from the saved record's ServantType string.
        ResourceLocation id = ResourceLocation.m_135820_(saveData.m_128461_("ServantType"));
        return id != null && typeBlacklist(myriad).contains(id);
    }

    private static boolean isTypeBlocked(ItemStack myriad, Mob summon)
    {
        // Uses the registry key of the live entity's type, so the result matches the ids stored in
        // the card's list.
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(summon.m_6095_());
        return id != null && typeBlacklist(myriad).contains(id);
    }
}
