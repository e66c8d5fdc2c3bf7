// Stand-in for com.Polarice3.Goety.api.items.IPersist (host/library type; only what the mod uses).
package com.Polarice3.Goety.api.items;

public interface IPersist {
}
