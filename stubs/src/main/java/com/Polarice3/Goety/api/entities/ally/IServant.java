// Stand-in for com.Polarice3.Goety.api.entities.ally.IServant (host/library type; only what the mod uses).
package com.Polarice3.Goety.api.entities.ally;

public interface IServant {
}
