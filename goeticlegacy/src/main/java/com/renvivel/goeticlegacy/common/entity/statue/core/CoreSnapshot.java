/*
 * Turns statue servants into size-limited NBT snapshots and rebuilds servants from them.
 * captureLiving saves an entity and strips placement, identity and link keys so a copy can be
 * spawned elsewhere. capture adds the finite-life fields. restoreExisting and loadStock feed a
 * stored snapshot into a fresh entity, ageing its effects by the ticks that have passed. Capture
 * and restore both run bounded, so a snapshot larger than MAX_MEMBER_BYTES is neither produced nor
 * loaded.
 */
package com.renvivel.goeticlegacy.common.entity.statue.core;

import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntityState;
import com.renvivel.goeticlegacy.common.entity.statue.StatueFocusSummoner;
import com.renvivel.goeticlegacy.common.entity.statue.StatueRole;
import com.renvivel.goeticlegacy.registries.ModEntities;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class CoreSnapshot {
    /**
     * 64 * 1024 = 65536 bytes, so a tag that writes exactly 65536 bytes passes bounded and one
     * that writes 65537 is rejected.
     */
    public static final int MAX_MEMBER_BYTES = 64 * 1024;

    private CoreSnapshot() {
    }

    /**
     * The switch names every StatueRole, so each role maps to exactly one entity type.
     */
    public static EntityType<? extends StatueEntity> type(StatueRole role) {
        return switch (role) {
            case SPEARMAN -> ModEntities.STATUE_SPEARMAN_SERVANT.get();
            case SHIELD_GUARD -> ModEntities.STATUE_SHIELD_GUARD_SERVANT.get();
            case ARCHER -> ModEntities.STATUE_ARCHER_SERVANT.get();
            case GOLEM -> ModEntities.STATUE_GOLEM_SERVANT.get();
            case CAVALRY -> ModEntities.SAGE_CAVALRY.get();
        };
    }

    /**
     * LifeTicks, CoreFinite and CoreExhausted are added after captureLiving's own size check, so
     * the check runs again on the larger tag.
     */
    public static CompoundTag capture(StatueEntity statue) throws IOException {
        CompoundTag tag = captureLiving(statue);
        tag.m_128405_("LifeTicks", statue.getLifespan());
        tag.m_128379_("CoreFinite", true);
        tag.m_128379_("CoreExhausted", statue.getPersistentData().m_128471_("StatueCoreExhausted"));
        bounded(tag);
        return tag;
    }

    public static CompoundTag captureLiving(LivingEntity living) throws IOException {
        CompoundTag tag = new CompoundTag();
        living.m_20240_(tag);
        // Removing these keys keeps a restored copy from inheriting the saved position, id,
        // riders, leash or statue links; callers set them fresh.
        for (String key : List.of("UUID", "Pos", "Motion", "Rotation", "Passengers", "Leash", "Brain", "PortalCooldown",
                "DeathTime", "HurtTime", "HurtByTimestamp", "StatueDismissal", "StatueServantControl", "CavalryMount", "CavalryRider",
                "CavalryExpiresAt", "CavalryOrphanTicks", "CavalryDismissal")) {
            tag.m_128473_(key);
        }
        tag.m_128469_("ForgeData").m_128473_("StatueCoreSource");
        // Stored as false so the restored entity runs its AI even if the captured one had it
        // switched off.
        tag.m_128379_("NoAI", false);
        bounded(tag);
        return tag;
    }

    /**
     * Only an int LifeTicks above zero in the backup renews body and clears both exhaustion
     * markers; a missing, zero or negative value leaves body untouched.
     */
    static void renewReturnedLifetime(CompoundTag body, CompoundTag backup) {
        if (!backup.m_128425_("LifeTicks", 3) || backup.m_128451_("LifeTicks") <= 0) {
            return;
        }
        body.m_128405_("LifeTicks", backup.m_128451_("LifeTicks"));
        body.m_128379_("CoreExhausted", false);
        body.m_128469_("ForgeData").m_128473_("StatueCoreExhausted");
    }

    public static StatueEntity createNew(ServerLevel level, Player owner, StatueRole role, Vec3 position, float yaw) {
        // Cavalry cannot be created fresh here, so callers get null for that role.
        if (role == StatueRole.CAVALRY) {
            return null;
        }
        return StatueFocusSummoner.prepareStatue(level, owner, type(role), position, yaw, -1, false);
    }

    public static StatueEntity restoreExisting(
            ServerLevel level,
            StatueRole role,
            CompoundTag backup,
            UUID owner,
            UUID memberId,
            Vec3 position,
            float yaw,
            long elapsedTicks
    ) throws IOException {
        bounded(backup);
        StatueEntity statue = type(role).m_20615_(level);
        if (statue == null) {
            throw new IOException("Core member type unavailable");
        }
        // The setters that follow run after loading, so the record's identity, owner, lifetime and
        // exhaustion override whatever the backup restored.
        loadStock(statue, backup, elapsedTicks);
        statue.m_20084_(memberId);
        statue.setOwnerId(owner);
        statue.setLimitedLife(backup.m_128451_("LifeTicks"));
        statue.getPersistentData().m_128379_("StatueCoreExhausted", backup.m_128471_("CoreExhausted"));
        statue.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, yaw, 0.0F);
        statue.lockSummonYaw(yaw);
        statue.setState(StatueEntityState.AWAKENING);
        statue.m_21530_();
        statue.m_21553_(false);
        return statue;
    }

    /**
     * Bounds a returned member, ages its effects, reapplies the effect attribute
     * modifiers, and only then applies the stored absolute health.
     */
    public static void loadStock(LivingEntity target, CompoundTag backup, long elapsedTicks)
            throws IOException {
        bounded(backup);
        CompoundTag stock = backup.m_6426_();
        // Effect-granted modifiers are stripped before loading so they are not restored as plain
        // attribute modifiers; the loop below adds them back only for effects that survive ageing.
        removeEffectAttributes(stock);
        elapseEffects(stock, elapsedTicks);
        target.m_20258_(stock);
        target.m_21204_().m_22168_(stock.m_128437_("Attributes", 10));
        for (MobEffectInstance effect : target.m_21220_()) {
            effect.m_19544_().m_6385_(target, target.m_21204_(), effect.m_19564_());
        }
        target.m_21153_(backup.m_128457_("Health"));
    }

    /**
     * Collects the UUIDs of modifiers that the saved effects grant and drops matching entries from
     * each saved attribute; entries without a UUID stay.
     */
    static void removeEffectAttributes(CompoundTag tag) {
        HashSet<UUID> effectModifiers = new HashSet<>();
        for (Tag raw : tag.m_128437_("ActiveEffects", 10)) {
            MobEffectInstance effect = MobEffectInstance.m_19560_((CompoundTag) raw);
            if (effect != null) {
                effect.m_19544_().m_19485_().values().forEach(modifier ->
                        effectModifiers.add(modifier.m_22209_()));
            }
        }
        for (Tag raw : tag.m_128437_("Attributes", 10)) {
            ListTag modifiers = ((CompoundTag) raw).m_128437_("Modifiers", 10);
            modifiers.removeIf(modifier -> ((CompoundTag) modifier).m_128403_("UUID")
                    && effectModifiers.contains(((CompoundTag) modifier).m_128342_("UUID")));
        }
    }

    /**
     * Writes the whole tag to an in-memory stream only to count its bytes.
     */
    public static void bounded(CompoundTag tag) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream output = new DataOutputStream(bytes)) {
            NbtIo.m_128941_(tag, output);
        }
        if (bytes.size() > MAX_MEMBER_BYTES) {
            throw new IOException("Core member snapshot exceeds limit");
        }
    }

    /**
     * Expired effects with no surviving hidden effect drop out of the list; a negative elapsed
     * time counts as 0.
     */
    private static void elapseEffects(CompoundTag tag, long elapsedTicks) {
        ListTag effects = new ListTag();
        for (Tag raw : tag.m_128437_("ActiveEffects", 10)) {
            CompoundTag effect = age((CompoundTag) raw, Math.max(0L, elapsedTicks));
            if (effect != null) {
                effects.add(effect);
            }
        }
        tag.m_128365_("ActiveEffects", effects);
    }

    /**
     * Ages an effect and its nested HiddenEffect chain. A Duration of -1 is kept, though its
     * hidden effects still age. Duration 200 with 50 elapsed becomes 150; with 250 elapsed the
     * aged hidden effect replaces it, or null if there is none.
     */
    private static CompoundTag age(CompoundTag source, long elapsedTicks) {
        CompoundTag effect = source.m_6426_();
        CompoundTag hidden = effect.m_128425_("HiddenEffect", 10)
                ? age(effect.m_128469_("HiddenEffect"), elapsedTicks)
                : null;
        effect.m_128473_("HiddenEffect");
        if (hidden != null) {
            effect.m_128365_("HiddenEffect", hidden);
        }
        int duration = effect.m_128451_("Duration");
        if (duration == -1) {
            return effect;
        }
        if (elapsedTicks >= duration) {
            return hidden;
        }
        effect.m_128405_("Duration", duration - (int) elapsedTicks);
        return effect;
    }
}
