// Stand-in for com.Polarice3.Goety.common.events.spell.CastingMagicEvent (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.events.spell;

public class CastingMagicEvent {
}
