// Stand-in for com.Polarice3.Goety.common.entities.ally.BlackBeast (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.entities.ally;

public class BlackBeast {
}
