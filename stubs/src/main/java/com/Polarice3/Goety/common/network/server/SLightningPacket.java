// Stand-in for com.Polarice3.Goety.common.network.server.SLightningPacket (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.network.server;

public class SLightningPacket {
}
