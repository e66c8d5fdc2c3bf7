// Stand-in for the Goety mod's com.Polarice3.Goety.common.network.client.focus.CAddFocusToBagPacket (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.network.client.focus;

/** Named only as a target of the add-on's mixins; the stand-in has no client key packets. */
public class CAddFocusToBagPacket {
}
