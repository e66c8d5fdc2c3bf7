// Stand-in for com.Polarice3.Goety.common.events.spell.TouchMagicEvent (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.events.spell;

public class TouchMagicEvent {
}
