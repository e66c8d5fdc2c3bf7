// Stand-in for net.minecraftforge.common.ToolActions (host/library type; only what the mod uses).
package net.minecraftforge.common;

public class ToolActions {
}
