// Stand-in for com.Polarice3.Goety.api.items.ISoulRepair (host/library type; only what the mod uses).
package com.Polarice3.Goety.api.items;

public interface ISoulRepair {
}
