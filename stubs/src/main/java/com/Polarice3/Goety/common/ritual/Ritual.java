// Stand-in for com.Polarice3.Goety.common.ritual.Ritual (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.ritual;

public class Ritual {
}
