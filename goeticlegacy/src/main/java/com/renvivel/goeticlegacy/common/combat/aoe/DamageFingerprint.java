/*
 * Reduces a DamageSource to a damage type id, the causing entity's id, the direct entity's type
 * and id, and a confidence level. from() picks HIGH when a causing entity exists, MEDIUM when only
 * a direct entity exists, and LOW when neither does. The combat code uses LOW for tighter radii, a
 * higher trust threshold and a reduction cap. Equality and hashing leave out the direct entity's
 * id, so separate direct entities of one type under the same causer share one wave key.
 */
package com.renvivel.goeticlegacy.common.combat.aoe;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.registries.ForgeRegistries;

public final class DamageFingerprint {
    public enum Confidence { HIGH, MEDIUM, LOW }

    private final ResourceLocation damageType;
    private final UUID causingEntityId;
    private final ResourceLocation directEntityType;
    private final UUID directEntityId;
    private final Confidence confidence;

    private DamageFingerprint(ResourceLocation damageType, UUID causingEntityId,
                              ResourceLocation directEntityType, UUID directEntityId, Confidence confidence) {
        this.damageType = damageType;
        this.causingEntityId = causingEntityId;
        this.directEntityType = directEntityType;
        this.directEntityId = directEntityId;
        this.confidence = confidence;
    }

    public static DamageFingerprint from(DamageSource source) {
        // Uses the type key's id only when that key belongs to the Registries.f_268580_ registry.
        // Otherwise it derives an id from the source's m_19385_() string.
        ResourceLocation damageType = source.m_269150_().m_203543_()
                .filter(key -> key.m_211136_().equals(Registries.f_268580_.m_135782_()))
                .map(ResourceKey::m_135782_)
                .orElseGet(() -> fallbackDamageType(source.m_19385_()));
        Entity causingEntity = source.m_7639_();
        Entity directEntity = source.m_7640_();
        ResourceLocation directType = directEntity == null
                ? null : ForgeRegistries.ENTITY_TYPES.getKey(directEntity.m_6095_());

        if (causingEntity != null) {
            return new DamageFingerprint(damageType, causingEntity.m_20148_(), directType,
                    directEntity == null ? null : directEntity.m_20148_(), Confidence.HIGH);
        }
        if (directEntity != null) {
            return new DamageFingerprint(damageType, null, directType, directEntity.m_20148_(), Confidence.MEDIUM);
        }
        // With no entity at all, every source of one damage type for the same owner and dimension
        // shares a single LOW key.
        return new DamageFingerprint(damageType, null, null, null, Confidence.LOW);
    }

    /**
     * Builds a fingerprint from plain strings without needing a DamageSource. The direct entity id
     * is always null.
     */
    static DamageFingerprint testFingerprint(String damageType, UUID causingEntityId,
                                             String directEntityType, Confidence confidence) {
        return new DamageFingerprint(ResourceLocation.m_135820_(damageType), causingEntityId,
                directEntityType == null ? null : ResourceLocation.m_135820_(directEntityType), null, confidence);
    }

    /**
     * Lowercases the id and replaces each character outside a–z, 0–9, '_', '-' and '.' with '_',
     * including non-ASCII letters. For example, "Magic Bolt!" becomes
     * unregistered_damage:magic_bolt_, and an empty id becomes unregistered_damage:unknown.
     */
    private static ResourceLocation fallbackDamageType(String messageId) {
        StringBuilder path = new StringBuilder();
        for (int i = 0; i < messageId.length(); i++) {
            char c = Character.toLowerCase(messageId.charAt(i));
            path.append((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '_' || c == '-' || c == '.' ? c : '_');
        }
        return ResourceLocation.fromNamespaceAndPath("unregistered_damage",
                path.length() == 0 ? "unknown" : path.toString());
    }

    public ResourceLocation damageType() { return damageType; }
    public UUID causingEntityId() { return causingEntityId; }
    public ResourceLocation directEntityType() { return directEntityType; }
    public UUID directEntityId() { return directEntityId; }
    public Confidence confidence() { return confidence; }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof DamageFingerprint other)) return false;
        return confidence == other.confidence
                && damageType.equals(other.damageType)
                && Objects.equals(causingEntityId, other.causingEntityId)
                && Objects.equals(directEntityType, other.directEntityType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(damageType, causingEntityId, directEntityType, confidence);
    }

    @Override
    public String toString() {
        return damageType + "/" + (causingEntityId == null ? "none" : causingEntityId)
                + "/" + (directEntityType == null ? "none" : directEntityType);
    }
}
