package com.renvivel.goeticlegacy.common.spell.damage;

import com.Polarice3.Goety.api.entities.ISpellEntity;
import com.renvivel.goeticlegacy.common.spell.SpellContextTracker;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Main classification resolver for spell damage attribution.
 *
 * <p>Implements a 3-layer fallback model:</p>
 * <ol>
 *   <li><b>Layer 1 (Direct player LivingEntity):</b> Player → LivingEntity with active
 *       spell context</li>
 *   <li><b>Layer 2 (Source-entity/projectile tracing):</b> eligible spell entities,
 *       known spell-positive non-ISpellEntity projectiles, Goety-owned arrows, or
 *       Goety entities with a direct/indirect Player caster</li>
 *   <li><b>Layer 3 (Player damage fallback):</b> player → damage with Goety spell
 *       damage type</li>
 * </ol>
 *
 */
public class SpellDamageSourceClassifier {

    /**
     * These are exact, fully qualified class names, so a subclass of one of these classes does not
     * match.
     */
    private static final Set<String> KNOWN_NON_ISPELL_SPELL_ENTITY_CLASSES = Set.of(
            "com.Polarice3.Goety.common.entities.projectiles.IceSpike",
            "com.Polarice3.Goety.common.entities.projectiles.FireTornado",
            "com.Polarice3.Goety.common.entities.projectiles.MagicBolt"
    );

    /**
     * These are entity tags checked on arrows. An arrow carrying any of them is traced to its
     * owner in Layer 2.
     */
    private static final Set<String> ARROW_SPELL_TAGS = Set.of("rainArrow");

    private SpellDamageSourceClassifier() {}

    /**
     * Classify a LivingDamageEvent to determine if it is spell damage.
     *
     */
    public static SpellDamageClassification classify(LivingDamageEvent event) {
        // Both event types share one path, so the hurt and damage stages give the same result for
        // the same source.
        return classifySource(event.getSource());
    }

    /**
     * Classify a LivingHurtEvent to determine if it is spell damage.
     *
     */
    public static SpellDamageClassification classify(LivingHurtEvent event) {
        return classifySource(event.getSource());
    }

    private static SpellDamageClassification classifySource(DamageSource source) {
        if (source == null) {
            return SpellDamageClassification.notSpell();
        }

        Entity directEntity = source.m_7640_();
        Entity indirectEntity = source.m_7639_();

        // Damage type message ID
        String damageType = "unknown";
        try {
            damageType = source.m_269415_().f_268677_();
        } catch (Exception ignored) {}


        // =====================================================================
        // Layer 1: Direct player → LivingEntity with active spell context
        // =====================================================================
        // Covers player-caster melee sources (player direct→player indirect, or no indirect)
        // and projectile-owner sources (player-owned projectile retained in indirectEntity).
        boolean layer1Applicable = false;
        Player layer1Player = null;

        // Layer 1 runs first, so a player in casting state always gets a sustained Layer 1 result
        // before any entity tracing. A direct player with a different player as the indirect
        // entity is not Layer 1.
        if (directEntity instanceof Player directPlayer) {
            // Case A: player direct → same player/null indirect
            if (indirectEntity instanceof Player indirectPlayer && directPlayer == indirectPlayer) {
                layer1Applicable = true;
                layer1Player = directPlayer;
            } else if (indirectEntity == null) {
                layer1Applicable = true;
                layer1Player = directPlayer;
            }
        } else if (indirectEntity instanceof Player indirectPlayer) {
            // Case B: spell projectile/entity direct → player indirect.
            // Accept if directEntity is spell-identifiable (ISpellEntity, Goety class, or Goety-mod entity).
            boolean isSpellProjectile =
                    directEntity instanceof ISpellEntity
                    || (directEntity != null && directEntity.getClass().getName().startsWith("com.Polarice3.Goety"))
                    || isEntityFromGoetyMod(directEntity);

            // A null direct entity with a player indirect fails all three checks and skips Layer
            // 1.
            if (isSpellProjectile) {
                layer1Applicable = true;
                layer1Player = indirectPlayer;
            }
        }

        // If neither check below passes, the source falls through to Layer 2 and may still be
        // credited there with sustained false.
        if (layer1Applicable && layer1Player != null) {
            if (SpellContextTracker.isInCastingState(layer1Player)) {
                return SpellDamageClassification.asSpell(layer1Player, 1, true);
            }

            // Without an active casting state, still attribute to the player when
            // the damage type is Goety spell magic.
            if (GoetyOnlyMagicDamageSet.matches(source)) {
                return SpellDamageClassification.asSpell(layer1Player, 1, true);
            }
        }

        // =====================================================================
        // Layer 2: Source-entity/projectile tracing
        // =====================================================================
        // Covers: ISpellEntity with Player indirect; ISpellEntity projectile owner;
        // known non-ISpellEntity spell projectiles; Goety modded entities with Player caster.

        // Case A: Spell-entity direct with Player indirect
        if (directEntity instanceof ISpellEntity) {
            // The indirect player takes precedence over the projectile owner when both are
            // present.
            if (indirectEntity instanceof Player indirectPlayer) {
                return SpellDamageClassification.asSpell(indirectPlayer, 2, false);
            }

            // Case B: Spell-entity direct projectile → get owner (fallback when indirect is not a player)
            if (directEntity instanceof Projectile projectile) {
                // Exceptions from the owner lookup are swallowed, and classification continues
                // down the layers.
                try {
                    Entity owner = projectile.m_19749_();
                    if (owner instanceof Player ownerPlayer) {
                        return SpellDamageClassification.asSpell(ownerPlayer, 2, false);
                    }
                } catch (Exception ignored) {}
            }
        }

        // Case B′: Player direct → ISpellEntity indirect
        if (directEntity instanceof Player directPlayer && indirectEntity instanceof ISpellEntity) {
            // Only this case handles a direct player with an ISpellEntity indirect, because Layer
            // 1 requires the indirect entity to be the same player or null.
            return SpellDamageClassification.asSpell(directPlayer, 2, false);
        }

        // Case B″: Known non-ISpellEntity spell entity classes with Player indirect
        // (e.g. IceSpike, FireTornado, MagicBolt)
        if (matchesKnownNonISpellEntityClass(directEntity) && indirectEntity instanceof Player indirectPlayer) {
            return SpellDamageClassification.asSpell(indirectPlayer, 2, false);
        }

        // Case C: Goety-tagged/typed arrow direct → get owner
        //   - explicit spell-tag path
        //   - Goety projectile class fallback
        if (directEntity instanceof AbstractArrow abstractArrow) {
            boolean hasSpellTag = hasArrowSpellTag(abstractArrow);
            boolean isGoetyArrowClass = abstractArrow.getClass().getName().startsWith("com.Polarice3.Goety");

            // The owner is tried before the indirect entity, so a player owner is credited even
            // when the indirect entity is a different player.
            if (hasSpellTag || isGoetyArrowClass) {
                try {
                    Entity owner = abstractArrow.m_19749_();
                    if (owner instanceof Player ownerPlayer) {
                        return SpellDamageClassification.asSpell(ownerPlayer, 2, false);
                    }
                } catch (Exception ignored) {}

                if (indirectEntity instanceof Player indirectPlayer) {
                    return SpellDamageClassification.asSpell(indirectPlayer, 2, false);
                }
            }
        }

        // Case D: Goety modded entity direct with Player indirect path.
        if (directEntity != null && !(directEntity instanceof Player) && isEntityFromGoetyMod(directEntity)) {
            if (indirectEntity instanceof Player indirectPlayer) {
                return SpellDamageClassification.asSpell(indirectPlayer, 2, false);
            }

            // Fallback: projectile with non-player indirect still credited to owner
            if (directEntity instanceof Projectile projectile) {
                try {
                    Entity owner = projectile.m_19749_();
                    if (owner instanceof Player ownerPlayer) {
                        return SpellDamageClassification.asSpell(ownerPlayer, 2, false);
                    }
                } catch (Exception ignored) {}
            }
        }

        // =====================================================================
        // Layer 3: Player damage fallback with Goety spell damage type
        // =====================================================================
        // Covers non-projectile environmental/indirect spell damage
        if (GoetyOnlyMagicDamageSet.matches(source)) {
            // Try to resolve caster from direct/indirect player
            Player caster = null;
            // The direct player is credited over the indirect one when both are players.
            if (directEntity instanceof Player directPlayer) {
                caster = directPlayer;
            } else if (indirectEntity instanceof Player indirectPlayer) {
                caster = indirectPlayer;
            }

            // If exactly one entity is present and it is not a player, no one is credited.
            if (caster != null) {
                return SpellDamageClassification.asSpell(caster, 3, false);
            } else if (directEntity == null && indirectEntity == null) {
                // Both null - use active caster fallback
                Player activeCaster = SpellContextTracker.findAnyActiveCaster();
                if (activeCaster != null) {
                    return SpellDamageClassification.asSpell(activeCaster, 3, false);
                }
            }
        }

        // ===== UNKNOWN / NON-SPELL DAMAGE =====

        return SpellDamageClassification.notSpell();
    }

    private static boolean matchesKnownNonISpellEntityClass(Entity entity) {
        if (entity == null) {
            return false;
        }
        String className = entity.getClass().getName();
        boolean matched = KNOWN_NON_ISPELL_SPELL_ENTITY_CLASSES.contains(className);
        return matched;
    }

    private static boolean hasArrowSpellTag(AbstractArrow arrow) {
        if (arrow == null) {
            return false;
        }
        for (String tag : ARROW_SPELL_TAGS) {
            if (arrow.m_19880_().contains(tag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if an entity is from the Goety mod by looking up its registry namespace.
     * This is a defensive heuristic to identify spell-related entities that don't
     * implement ISpellEntity or have a known class name.
     *
     */
    private static boolean isEntityFromGoetyMod(Entity entity) {
        if (entity == null) {
            return false;
        }

        try {
            // Get the entity type and look up its registry name
            ResourceLocation registryName = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
            if (registryName == null) {
                return false;
            }

            // Check if namespace is from Goety mod (case-insensitive)
            return registryName.m_135827_().toLowerCase().contains("goety");
        } catch (Exception ignored) {
            // Registry lookup failed - treat as unknown
            return false;
        }
    }
}
