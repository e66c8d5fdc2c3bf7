/*
 * Keeps a static registry, per servant entity, of attribute modifiers applied for an owner, each
 * stored with the owner's UUID, content id and attribute so it can be removed later. apply adds or
 * refreshes a modifier and records it, while reconcile, removeContent, removeEntity and clear all
 * strip modifiers through remove. The outer map holds servants weakly, so registry entries do not
 * keep an entity alive.
 */
package com.renvivel.goeticlegacy.common.nightcube.handler;

import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BiPredicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * Tracks transient Night Cube attribute grants on summoned servants, keyed by
 * servant and modifier id, so they can be removed again later.
 */
public final class NightCubeServantModifiers {

    private NightCubeServantModifiers() {}

    /**
     * The attribute is stored so removal can look up the right attribute instance from the entity
     * without the original instance.
     */
    private record Grant(UUID owner, ResourceLocation content, Attribute attribute) {}

    /**
     * Keyed by servant, then by modifier UUID: a servant holds at most one grant per modifier id,
     * and re-applying the same id overwrites it.
     */
    private static final Map<LivingEntity, Map<UUID, Grant>> GRANTS = new WeakHashMap<>();

    public static void apply(Player owner, INightCubeContent content,
                             LivingEntity servant, AttributeInstance attribute, AttributeModifier modifier) {
        if (owner.m_9236_().m_5776_()) return;

        // The modifier is replaced only when none with this id exists or it differs in either
        // compared value; otherwise it is left in place.
        AttributeModifier current = attribute.m_22111_(modifier.m_22209_());
        if (current == null || current.m_22218_() != modifier.m_22218_()
                || current.m_22217_() != modifier.m_22217_()) {
            attribute.m_22120_(modifier.m_22209_());
            attribute.m_22118_(modifier);
        }
        // The grant is recorded even when the modifier was left unchanged, so the owner and
        // content recorded for that id are refreshed.
        GRANTS.computeIfAbsent(servant, ignored -> new HashMap<>()).put(modifier.m_22209_(),
                new Grant(owner.m_20148_(), content.getContentId(), attribute.m_22099_()));
    }

    /** Removes the owner's grants whose servant is gone, whose content is inactive, or that the owner no longer owns. */
    public static void reconcile(Player owner, Set<ResourceLocation> active) {
        // Grants of other owners are untouched; an empty active set removes every grant this owner
        // has.
        removeMatching((entity, grant) -> grant.owner().equals(owner.m_20148_())
                && (entity.m_213877_()
                || !active.contains(grant.content())
                || !GoetyServantHelper.isOwnedByPlayer(entity, owner)));
    }

    /**
     * Removes all of the owner's grants that belong to one content type.
     */
    public static void removeContent(Player owner, ResourceLocation content) {
        removeMatching((entity, grant) -> grant.owner().equals(owner.m_20148_())
                && grant.content().equals(content));
    }

    public static void removeEntity(LivingEntity entity) {
        // The servant's map is detached before its modifiers are stripped, so no later sweep tries
        // to remove them again.
        Map<UUID, Grant> grants = GRANTS.remove(entity);
        if (grants != null) grants.forEach((id, grant) -> remove(entity, id, grant));
    }

    public static void clear() {
        removeMatching((entity, grant) -> true);
    }

    private static void removeMatching(BiPredicate<LivingEntity, Grant> predicate) {
        // Explicit iterators let grants and emptied servant entries be removed while iterating;
        // each modifier is stripped before its grant is forgotten.
        for (var entity = GRANTS.entrySet().iterator(); entity.hasNext();) {
            var entry = entity.next();
            for (var grantEntry = entry.getValue().entrySet().iterator(); grantEntry.hasNext();) {
                var grant = grantEntry.next();
                if (predicate.test(entry.getKey(), grant.getValue())) {
                    remove(entry.getKey(), grant.getKey(), grant.getValue());
                    grantEntry.remove();
                }
            }
            if (entry.getValue().isEmpty()) entity.remove();
        }
    }

    private static void remove(LivingEntity entity, UUID id, Grant grant) {
        AttributeInstance instance = entity.m_21051_(grant.attribute());
        // If the entity has no instance for the attribute, nothing is stripped, but callers still
        // drop the grant.
        if (instance != null) instance.m_22120_(id);
        // For this one attribute, once the modifier is removed, the entity's current value is
        // lowered to the reduced bound when it now exceeds that bound.
        if (grant.attribute() == Attributes.f_22276_ && entity.m_21223_() > entity.m_21233_()) {
            entity.m_21153_(entity.m_21233_());
        }
    }
}
