// Stand-in for com.Polarice3.Goety.api.entities.ISpellEntity (host/library type; only what the mod uses).
package com.Polarice3.Goety.api.entities;

public class ISpellEntity {
}
