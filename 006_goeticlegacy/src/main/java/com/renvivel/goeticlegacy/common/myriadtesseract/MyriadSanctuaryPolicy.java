/*
 * Decides whether a dying tesseract servant may be rescued, and manages the tags that feed that
 * decision. evaluate checks, in order, the owner, the damage kind, per-unit and per-type player
 * blocks, a data-pack entity tag, summons owned by other mobs, temporary origin and non-healable
 * types, and returns the first matching Decision. The per-type blacklist is a sorted string list
 * in the tesseract's tag. Per-unit blocks and the temporary-origin marker live in the ForgeData
 * compound of a saved mob record, which stampOrigin and migrateOrigin fill in.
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

public final class MyriadSanctuaryPolicy
{
    public static final String TAG_ORIGIN = "GLMyriadOrigin";
    public static final String ORIGIN_TEMPORARY = "temporary_summon";
    public static final String TAG_UNIT_BLOCKED = "goeticlegacy.myriad_unprotected";
    public static final String TAG_TYPE_BLACKLIST = "SanctuaryTypeBlacklist";
    public static final TagKey<EntityType<?>> NEVER_PROTECT = TagKey.create(
            Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("goeticlegacy", "myriad_sanctuary_denied"));

    private MyriadSanctuaryPolicy()
    {
    }

    /**
     * A record is marked temporary if the live mob is a temporary summon, the record has a
     * positive LifeTicks, or the mob already carries the marker. ForgeData is put back in every
     * case, so an absent compound becomes an empty one.
     */
    public static void stampOrigin(Mob mob, CompoundTag saved)
    {
        CompoundTag forge = saved.getCompound("ForgeData");
        if (TemporarySummonUtil.isTemporarySummon(mob)
                || saved.getInt("LifeTicks") > 0
                || ORIGIN_TEMPORARY.equals(mob.getPersistentData().getString(TAG_ORIGIN)))
        {
            forge.putString(TAG_ORIGIN, ORIGIN_TEMPORARY);
        }
        saved.put("ForgeData", forge);
    }

    /**
     * Applies to records saved with positive LifeTicks but no origin marker; an existing origin
     * string of any value is kept.
     */
    public static void migrateOrigin(CompoundTag saved)
    {
        if (saved.getInt("LifeTicks") <= 0)
        {
            return;
        }
        CompoundTag forge = saved.getCompound("ForgeData");
        if (!forge.contains(TAG_ORIGIN, Tag.TAG_STRING))
        {
            forge.putString(TAG_ORIGIN, ORIGIN_TEMPORARY);
            saved.put("ForgeData", forge);
        }
    }

    public static Decision evaluate(Mob mob, DamageSource source, Player expectedOwner, ItemStack tesseract)
    {
        // Identity comparison: the mob's master owner must be the very player object passed in.
        if (!(mob instanceof IOwned owned) || owned.getMasterOwner() != expectedOwner)
        {
            return Decision.INVALID_OWNER;
        }
        if (source.is(ModDamageSource.DISMISSED))
        {
            return Decision.DISMISSED;
        }
        // Forced deaths are matched either by the damage type key or by the message id string.
        if (source.is(DamageTypes.GENERIC_KILL) || "genericKill".equals(source.getMsgId()))
        {
            return Decision.FORCED_DEATH;
        }
        if (mob.getPersistentData().getBoolean(TAG_UNIT_BLOCKED))
        {
            return Decision.PLAYER_UNIT_BLOCKED;
        }
        if (isTypeBlocked(tesseract, mob))
        {
            return Decision.PLAYER_TYPE_BLOCKED;
        }
        if (mob.getType().is(NEVER_PROTECT))
        {
            return Decision.DATA_PACK_BLOCKED;
        }
        // A servant whose true owner is another mob is refused, even when its master owner is the
        // player.
        if (owned.getTrueOwner() instanceof Mob)
        {
            return Decision.DEPENDENT_SUMMON;
        }
        if (TemporarySummonUtil.isTemporarySummon(mob)
                || ORIGIN_TEMPORARY.equals(mob.getPersistentData().getString(TAG_ORIGIN)))
        {
            return Decision.TEMPORARY_ORIGIN;
        }
        if (mob.getType().is(ModTags.EntityTypes.NO_HEAL_SERVANTS))
        {
            return Decision.UNSUPPORTED_RECOVERY;
        }
        return Decision.ALLOWED;
    }

    public static boolean isUnitBlocked(CompoundTag saved)
    {
        return saved.getCompound("ForgeData").getBoolean(TAG_UNIT_BLOCKED);
    }

    /**
     * Saved-record counterpart of the TEMPORARY_ORIGIN check; it tests only LifeTicks and the
     * marker, because no live mob is available.
     */
    public static boolean isTemporaryRecord(CompoundTag saved)
    {
        return saved.getInt("LifeTicks") > 0
                || ORIGIN_TEMPORARY.equals(saved.getCompound("ForgeData").getString(TAG_ORIGIN));
    }

    public static void setUnitBlocked(CompoundTag saved, boolean blocked)
    {
        CompoundTag forge = saved.getCompound("ForgeData");
        forge.putBoolean(TAG_UNIT_BLOCKED, blocked);
        saved.put("ForgeData", forge);
    }

    public static Set<ResourceLocation> typeBlacklist(ItemStack tesseract)
    {
        Set<ResourceLocation> values = new LinkedHashSet<>();
        ListTag list = tesseract.getOrCreateTag().getList(TAG_TYPE_BLACKLIST, Tag.TAG_STRING);
        for (int index = 0; index < list.size(); index++)
        {
            ResourceLocation id = ResourceLocation.tryParse(list.getString(index));
            if (id != null)
            {
                values.add(id);
            }
        }
        return values;
    }

    /**
     * Toggles membership: add returns false when the type is already present, and it is then
     * removed. The method returns true when the type is now blocked. The list is rewritten sorted
     * by id string, so tag order does not depend on toggle order, and unparseable entries are
     * dropped on rewrite.
     */
    public static boolean toggleTypeBlocked(ItemStack tesseract, ResourceLocation type)
    {
        Set<ResourceLocation> updated = typeBlacklist(tesseract);
        boolean blocked = updated.add(type);
        if (!blocked)
        {
            updated.remove(type);
        }
        ListTag list = new ListTag();
        updated.stream().map(ResourceLocation::toString).sorted()
                .map(StringTag::valueOf).forEach(list::add);
        tesseract.getOrCreateTag().put(TAG_TYPE_BLACKLIST, list);
        return blocked;
    }

    public static boolean isTypeBlocked(ItemStack tesseract, CompoundTag saved)
    {
        // Reads the type id from the record's ServantType string; an unparseable id counts as not
        // blocked.
        ResourceLocation id = ResourceLocation.tryParse(saved.getString("ServantType"));
        return id != null && typeBlacklist(tesseract).contains(id);
    }

    private static boolean isTypeBlocked(ItemStack tesseract, Mob mob)
    {
        // Uses the registry key of the live mob's type.
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(mob.getType());
        return id != null && typeBlacklist(tesseract).contains(id);
    }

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
}
