package com.renvivel.goeticlegacy.common.spell.damage;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Player;

/**
 * Classification result for spell damage attribution.
 *
 * <p>Represents whether a damage event is spell damage,
 * along with the player caster and fallback layer used for classification.</p>
 *
 * <p><b>Fallback layers:</b></p>
 * <ul>
 *   <li>1 = Layer 1: player → LivingEntity with active spell context</li>
 *   <li>2 = Layer 2: source-entity/projectile tracing</li>
 *   <li>3 = Layer 3: player damage with Goety spell damage type</li>
 * </ul>
 */
public class SpellDamageClassification {

    /**
     * Whether this damage is classified as spell damage.
     */
    private final boolean spellDamage;

    /**
     * The player caster credit for this spell damage.
     * Always non-null when spellDamage == true.
     */
    @Nullable
    private final Player caster;

    /**
     * The fallback layer used for classification (1, 2, or 3).
     * Only set when spellDamage == true.
     */
    private final int layer;

    /**
     * Whether the classification came from a sustained (Layer 1) cast.
     */
    private final boolean sustained;

    /**
     * The constructor is private, so every instance comes from notSpell or asSpell.
     */
    private SpellDamageClassification(boolean spellDamage, @Nullable Player caster, int layer, boolean sustained) {
        this.spellDamage = spellDamage;
        this.caster = caster;
        this.layer = layer;
        this.sustained = sustained;
    }

    /**
     * Create a non-spell-damage classification (e.g., vanilla projectiles, non-magic damage).
     *
     * @return Classification indicating this is not spell damage
     */
    public static SpellDamageClassification notSpell() {
        // A non-spell result always has a null caster, layer 0 and sustained false.
        return new SpellDamageClassification(false, null, 0, false);
    }

    /**
     * Create a spell-damage classification.
     *
     * @param caster    The player caster credit
     * @param layer     The fallback layer that was used (1, 2, or 3)
     * @param sustained Whether the damage came from a sustained cast
     * @return Classification indicating this is spell damage
     */
    public static SpellDamageClassification asSpell(Player caster, int layer, boolean sustained) {
        // The caster and layer are stored as given, with no null or range check.
        return new SpellDamageClassification(true, caster, layer, sustained);
    }

    /**
     * Whether this is spell damage.
     *
     * @return true if spell damage, false otherwise
     */
    public boolean isSpellDamage() {
        return spellDamage;
    }

    /**
     * Get the player caster credit for this spell damage.
     *
     * @return The Player attributed for this damage, or null if not spell damage
     */
    @Nullable
    public Player getCaster() {
        return caster;
    }

    /**
     * Get the fallback layer used for classification.
     *
     * @return The layer number (1, 2, or 3), or 0 if not spell damage
     */
    public int getLayer() {
        return layer;
    }

    /**
     * SpellDamageSourceClassifier passes true only for Layer 1 results. Layers 2 and 3 pass false.
     */
    public boolean isSustained() {
        return sustained;
    }
}
