// Stand-in for com.Polarice3.Goety.client.render.model.SmackStoneModel (host/library type; only what the mod uses).
package com.Polarice3.Goety.client.render.model;

public class SmackStoneModel<T> {
}
