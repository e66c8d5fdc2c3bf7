// Stand-in for com.Polarice3.Goety.common.entities.neutral.Minion (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.entities.neutral;

public class Minion {
}
