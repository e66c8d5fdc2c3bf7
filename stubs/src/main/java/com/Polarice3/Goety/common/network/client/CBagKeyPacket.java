// Stand-in for com.Polarice3.Goety.common.network.client.CBagKeyPacket (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.network.client;

public class CBagKeyPacket {
}
