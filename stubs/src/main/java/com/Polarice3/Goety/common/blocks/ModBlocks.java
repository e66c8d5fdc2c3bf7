// Stand-in for com.Polarice3.Goety.common.blocks.ModBlocks (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.blocks;

public class ModBlocks {
}
