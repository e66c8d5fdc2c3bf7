// Stand-in for com.Polarice3.Goety.common.entities.util.AbstractTrap (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.entities.util;

public class AbstractTrap {
}
