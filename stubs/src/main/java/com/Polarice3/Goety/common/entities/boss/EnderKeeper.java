// Stand-in for com.Polarice3.Goety.common.entities.boss.EnderKeeper (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.entities.boss;

public class EnderKeeper {
}
