// Stand-in for com.Polarice3.Goety.api.items.armor.ISoulDiscount (host/library type; only what the mod uses).
package com.Polarice3.Goety.api.items.armor;

public interface ISoulDiscount {
}
