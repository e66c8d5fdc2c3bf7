// Stand-in for com.Polarice3.Goety.common.entities.ally.golem.RedstoneMinistrosity (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.entities.ally.golem;

public class RedstoneMinistrosity {
}
