// Stand-in for Forge's net.minecraftforge.common.ToolActions (host type; only what the mod uses).
package net.minecraftforge.common;

public class ToolActions {
    /** Blocking attacks, as a shield does. */
    public static final ToolAction SHIELD_BLOCK = ToolAction.get("shield_block");
}
