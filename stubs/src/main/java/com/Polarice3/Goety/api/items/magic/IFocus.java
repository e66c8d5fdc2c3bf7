// Stand-in for com.Polarice3.Goety.api.items.magic.IFocus (host/library type; only what the mod uses).
package com.Polarice3.Goety.api.items.magic;

public class IFocus {
}
