// Stand-in for com.Polarice3.Goety.api.magic.ISummonSpell (host/library type; only what the mod uses).
package com.Polarice3.Goety.api.magic;

public interface ISummonSpell {
}
