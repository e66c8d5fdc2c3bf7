// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.RangedAttribute (host type; only what the mod uses).
package net.minecraft.world.entity.ai.attributes;

public class RangedAttribute extends Attribute {
    private final double minValue;
    private final double maxValue;

    public RangedAttribute(String descriptionId, double defaultValue, double minValue, double maxValue) {
        super(descriptionId, defaultValue);
        this.minValue = minValue;
        this.maxValue = maxValue;
        if (minValue > maxValue) {
            throw new IllegalArgumentException("Minimum value cannot be bigger than maximum value!");
        }
        // Both bounds share one message here, while the game gives separate messages for a default
        // below the minimum and above the maximum.
        if (defaultValue < minValue || defaultValue > maxValue) {
            throw new IllegalArgumentException("Default value must be within the range");
        }
    }

    @Override
    public double m_6740_(double value) {
        return Double.isNaN(value) ? minValue : Math.max(minValue, Math.min(maxValue, value));
    }
}
