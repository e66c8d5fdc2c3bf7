// Stand-in for com.Polarice3.Goety.api.entities.IOwned (host/library type; only what the mod uses).
package com.Polarice3.Goety.api.entities;

public interface IOwned {
}
