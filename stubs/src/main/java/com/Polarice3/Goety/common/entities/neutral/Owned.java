// Stand-in for com.Polarice3.Goety.common.entities.neutral.Owned (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.entities.neutral;

public class Owned {
}
