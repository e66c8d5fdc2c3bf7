// Stand-in for com.Polarice3.Goety.common.entities.hostile.illagers.Tormentor (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.entities.hostile.illagers;

public class Tormentor {
}
