// Stand-in for net.minecraft.advancements.critereon.ImpossibleTrigger (host type; a trigger that never fires).
package net.minecraft.advancements.critereon;

/** Its criteria are granted only by commands or by code (PlayerAdvancements.award); it takes no conditions. */
public class ImpossibleTrigger {
}
