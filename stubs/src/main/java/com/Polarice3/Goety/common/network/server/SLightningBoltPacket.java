// Stand-in for com.Polarice3.Goety.common.network.server.SLightningBoltPacket (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.network.server;

public class SLightningBoltPacket {
}
