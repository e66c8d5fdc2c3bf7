// Stand-in for com.Polarice3.Goety.common.capabilities.lichdom.ILichdom (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.capabilities.lichdom;

public class ILichdom {
}
