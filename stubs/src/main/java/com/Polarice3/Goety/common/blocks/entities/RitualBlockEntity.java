// Stand-in for com.Polarice3.Goety.common.blocks.entities.RitualBlockEntity (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.blocks.entities;

public class RitualBlockEntity {
}
