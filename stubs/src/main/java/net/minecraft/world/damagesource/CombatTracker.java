// Stand-in for Minecraft's net.minecraft.world.damagesource.CombatTracker (host type; only what the mod uses).
package net.minecraft.world.damagesource;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;

public class CombatTracker {
    private final LivingEntity mob;
    private final List<Entry> entries = new ArrayList<>();

    public CombatTracker(LivingEntity mob) {
        this.mob = mob;
    }

    public void m_289194_(DamageSource source, float damage) {
        // Only stores it; Minecraft also sets combat state and time.
        entries.add(new Entry(source, damage, mob.f_19797_));
    }

    private record Entry(DamageSource source, float damage, int tick) {
    }
}
