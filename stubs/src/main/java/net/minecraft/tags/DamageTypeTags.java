// Stand-in for net.minecraft.tags.DamageTypeTags (host/library type; only what the mod uses).
package net.minecraft.tags;

public class DamageTypeTags {
}
