// Stand-in for com.Polarice3.Goety.common.entities.ally.spider.BroodMotherServant (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.entities.ally.spider;

public class BroodMotherServant {
}
