// Stand-in for com.Polarice3.Goety.common.network.client.CDismissServantsPacket (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.network.client;

public class CDismissServantsPacket {
}
