// Stand-in for com.Polarice3.Goety.api.blocks.entities.IBarrack (host/library type; only what the mod uses).
package com.Polarice3.Goety.api.blocks.entities;

public class IBarrack {
}
