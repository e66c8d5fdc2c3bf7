package com.renvivel.goeticlegacy.common.item.spear;

/**
 * Marks an item that fights like a spear: holding use charges, left click jabs.
 * <p>
 * Implementing this interface is what hooks an item onto {@link SpearCombat}.
 *
 * @see AbstractSpearItem
 */
public interface SpearItem {

    /**
     * @return the tuning used for this item's charge and jab.
     */
    SpearProfile spearProfile();
}
