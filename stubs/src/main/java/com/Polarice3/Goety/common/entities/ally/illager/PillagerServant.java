// Stand-in for com.Polarice3.Goety.common.entities.ally.illager.PillagerServant (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.entities.ally.illager;

public class PillagerServant {
}
