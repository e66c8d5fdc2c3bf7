// Stand-in for Jade's snownee.jade.impl.ui.HealthElement (other mod's API; only what the mod uses).
package snownee.jade.impl.ui;

import snownee.jade.api.ui.IElement;

/** Jade's health bar element: a current and a maximum health. Draws nothing in the stand-in. */
public class HealthElement implements IElement {
    private final float maxHealth;
    private final float health;

    public HealthElement(float maxHealth, float health) {
        this.maxHealth = maxHealth;
        this.health = health;
    }
}
