// Stand-in for com.Polarice3.Goety.common.network.client.focus.CAddFocusToBagPacket (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.network.client.focus;

public class CAddFocusToBagPacket {
}
