// Stand-in for com.Polarice3.Goety.common.items.brew.BrewItem (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.items.brew;

public class BrewItem {
}
