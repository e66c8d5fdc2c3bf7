// Stand-in for com.Polarice3.Goety.common.network.client.focus.CSwapFocusPacket (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.network.client.focus;

public class CSwapFocusPacket {
}
