// Stand-in for com.Polarice3.Goety.common.entities.ally.illager.AbstractIllagerServant (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.entities.ally.illager;

public class AbstractIllagerServant {
}
