// Stand-in for the Goety mod's com.Polarice3.Goety.api.entities.ISpellEntity (other mod; only what this add-on uses).
package com.Polarice3.Goety.api.entities;

public interface ISpellEntity {
}
