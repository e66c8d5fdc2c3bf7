// Stand-in for com.Polarice3.Goety.common.entities.ModEntityType (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.entities;

public class ModEntityType {
}
