// Stand-in for com.Polarice3.Goety.api.entities.ITrainable (host/library type; only what the mod uses).
package com.Polarice3.Goety.api.entities;

public class ITrainable {
}
