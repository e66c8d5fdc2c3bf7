// Stand-in for com.Polarice3.Goety.common.entities.util.VoidLightningTrap (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.entities.util;

public class VoidLightningTrap {
}
