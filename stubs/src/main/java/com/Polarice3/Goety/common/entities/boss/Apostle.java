// Stand-in for com.Polarice3.Goety.common.entities.boss.Apostle (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.entities.boss;

public class Apostle {
}
