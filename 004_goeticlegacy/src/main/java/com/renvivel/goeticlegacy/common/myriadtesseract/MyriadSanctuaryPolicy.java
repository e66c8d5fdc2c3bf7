/*
 * Decides whether a Myriad servant about to die may be protected, and reads and writes the NBT
 * markers that decision relies on. evaluate returns DISMISSED for dismissal damage and otherwise
 * hands off to evaluateCombat, which runs an ordered chain of checks and returns the first one
 * that matches, so earlier checks win over later ones. The temporary-origin marker and the
 * unit-blocked flag live under ForgeData, either in the live mob's persistent data or in a
 * serialized record. The per-type blacklist is a sorted string list on the Myriad item's own tag.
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
 * Myriad sanctuary decisions and the record tags they rely on.
 */
public final class MyriadSanctuaryPolicy {
    /**
     * Key in ForgeData whose value ORIGIN_TEMPORARY marks a temporary summon; both the live mob's
     * persistent data and serialized records use it.
     */
    public static final String TAG_ORIGIN = "GLMyriadOrigin";
    public static final String ORIGIN_TEMPORARY = "temporary_summon";
    /**
     * Per-servant boolean flag; MyriadServantStorage keeps an identical literal, so the two must
     * change together.
     */
    public static final String TAG_UNIT_BLOCKED = "goeticlegacy.myriad_unprotected";
    /**
     * Name of the string list on the Myriad item tag that holds the entity type ids excluded from
     * protection.
     */
    public static final String TAG_TYPE_BLACKLIST = "SanctuaryTypeBlacklist";
    /**
     * Entity type tag a data pack can fill to deny protection regardless of player settings.
     */
    public static final TagKey<EntityType<?>> NEVER_PROTECT = TagKey.m_203882_(
            Registries.f_256939_,
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "myriad_sanctuary_denied"));

    /**
     * ALLOWED is returned only when every check passes; each other value names the first check
     * that refused.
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

    /**
     * Marks the serialized record as temporary when the mob is a temporary summon, has remaining
     * LifeTicks or already carries the temporary origin in its persistent data.
     */
    public static void stampOrigin(Mob mob, CompoundTag serialized) {
        // ForgeData is read and then always put back, so the record ends up with a ForgeData
        // compound even when no marker is added.
        CompoundTag forgeData = serialized.m_128469_("ForgeData");
        // Any one of three signals is enough; for example, a record saved with LifeTicks 200 is
        // stamped temporary even if the helper and persistent data disagree, and an existing mark
        // is never cleared here.
        if (TemporarySummonUtil.isTemporarySummon(mob)
                || serialized.m_128451_("LifeTicks") > 0
                || ORIGIN_TEMPORARY.equals(mob.getPersistentData().m_128461_(TAG_ORIGIN))) {
            forgeData.m_128359_(TAG_ORIGIN, ORIGIN_TEMPORARY);
        }
        serialized.m_128365_("ForgeData", forgeData);
    }

    /**
     * Adds the temporary origin marker to records with remaining LifeTicks that do not have an
     * origin yet.
     */
    public static void migrateOrigin(CompoundTag serialized) {
        // Records with zero, negative or absent LifeTicks are left untouched, as are records that
        // already carry an origin string of any value.
        if (serialized.m_128451_("LifeTicks") <= 0) {
            return;
        }
        CompoundTag forgeData = serialized.m_128469_("ForgeData");
        if (!forgeData.m_128425_(TAG_ORIGIN, 8)) {
            forgeData.m_128359_(TAG_ORIGIN, ORIGIN_TEMPORARY);
            // ForgeData is written back only when the marker was added, so this path never creates
            // an empty ForgeData.
            serialized.m_128365_("ForgeData", forgeData);
        }
    }

    public static Decision evaluate(Mob mob, DamageSource source, Player expectedOwner, ItemStack myriad) {
        if (source.m_276093_(ModDamageSource.DISMISSED)) {
            // Dismissal never depends on the protection settings.
            return Decision.DISMISSED;
        }
        return evaluateCombat(mob, source, expectedOwner, myriad);
    }

    public static Decision evaluateCombat(Mob mob, DamageSource source, Player expectedOwner, ItemStack myriad) {
        // Owner check comes first: a mob that is not IOwned, or whose master owner is a different
        // object (compared by reference), gets INVALID_OWNER before anything else is examined.
        if (!(mob instanceof IOwned owned) || owned.getMasterOwner() != expectedOwner) {
            return Decision.INVALID_OWNER;
        }
        // Forced kills come before player and data pack settings, so a blocked unit killed this
        // way reports FORCED_DEATH, not a block.
        if (source.m_276093_(DamageTypes.f_268724_) || "genericKill".equals(source.m_19385_())) {
            return Decision.FORCED_DEATH;
        }
        // Player choices are checked before the data pack tag, so a unit that is both flagged and
        // tagged reports PLAYER_UNIT_BLOCKED.
        if (mob.getPersistentData().m_128471_(TAG_UNIT_BLOCKED)) {
            return Decision.PLAYER_UNIT_BLOCKED;
        }
        if (isTypeBlocked(myriad, mob)) {
            return Decision.PLAYER_TYPE_BLOCKED;
        }
        if (mob.m_6095_().m_204039_(NEVER_PROTECT)) {
            return Decision.DATA_PACK_BLOCKED;
        }
        // A servant whose true owner is another mob is refused even though its master owner
        // matched above.
        if (owned.getTrueOwner() instanceof Mob) {
            return Decision.DEPENDENT_SUMMON;
        }
        // Unlike stampOrigin, LifeTicks are not read here; the live mob is judged only by the
        // helper and its persistent origin marker.
        if (TemporarySummonUtil.isTemporarySummon(mob)
                || ORIGIN_TEMPORARY.equals(mob.getPersistentData().m_128461_(TAG_ORIGIN))) {
            return Decision.TEMPORARY_ORIGIN;
        }
        if (mob.m_6095_().m_204039_(ModTags.EntityTypes.NO_HEAL_SERVANTS)) {
            // Servants of types that cannot heal are not protected.
            return Decision.UNSUPPORTED_RECOVERY;
        }
        return Decision.ALLOWED;
    }

    /**
     * Missing ForgeData or a missing flag reads as not blocked.
     */
    public static boolean isUnitBlocked(CompoundTag serialized) {
        return serialized.m_128469_("ForgeData").m_128471_(TAG_UNIT_BLOCKED);
    }

    /**
     * Matches what stampOrigin and migrateOrigin write: positive LifeTicks or the stamped
     * temporary origin.
     */
    public static boolean isTemporaryRecord(CompoundTag serialized) {
        return serialized.m_128451_("LifeTicks") > 0
                || ORIGIN_TEMPORARY.equals(serialized.m_128469_("ForgeData").m_128461_(TAG_ORIGIN));
    }

    public static void setUnitBlocked(CompoundTag serialized, boolean blocked) {
        CompoundTag forgeData = serialized.m_128469_("ForgeData");
        forgeData.m_128379_(TAG_UNIT_BLOCKED, blocked);
        serialized.m_128365_("ForgeData", forgeData);
    }

    /**
     * Parses the stored list in order into an insertion-ordered set; strings that do not parse as
     * resource locations are skipped and duplicates collapse.
     */
    public static Set<ResourceLocation> typeBlacklist(ItemStack myriad) {
        Set<ResourceLocation> result = new LinkedHashSet<>();
        ListTag list = myriad.m_41784_().m_128437_(TAG_TYPE_BLACKLIST, 8);
        for (int i = 0; i < list.size(); i++) {
            ResourceLocation id = ResourceLocation.m_135820_(list.m_128778_(i));
            if (id != null) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * Set.add returning true means the type was absent and is now blocked; false means it was
     * present and is removed. The list is rewritten sorted by string, e.g. toggling
     * minecraft:zombie on [minecraft:wolf] stores [minecraft:wolf, minecraft:zombie] and returns
     * true.
     */
    public static boolean toggleTypeBlocked(ItemStack myriad, ResourceLocation type) {
        Set<ResourceLocation> entries = typeBlacklist(myriad);
        boolean blocked = entries.add(type);
        if (!blocked) {
            entries.remove(type);
        }
        ListTag list = new ListTag();
        entries.stream().map(ResourceLocation::toString).sorted().map(StringTag::m_129297_).forEach(list::add);
        myriad.m_41784_().m_128365_(TAG_TYPE_BLACKLIST, list);
        return blocked;
    }

    /**
     * Record form: reads the ServantType string, and a value that does not parse is never treated
     * as blocked.
     */
    public static boolean isTypeBlocked(ItemStack myriad, CompoundTag serialized) {
        ResourceLocation id = ResourceLocation.m_135820_(serialized.m_128461_("ServantType"));
        return id != null && typeBlacklist(myriad).contains(id);
    }

    private static boolean isTypeBlocked(ItemStack myriad, Mob mob) {
        // Live form: the id comes from the entity type registry rather than from a stored string.
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
        return id != null && typeBlacklist(myriad).contains(id);
    }
}
