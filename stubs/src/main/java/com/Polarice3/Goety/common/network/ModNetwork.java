// Stand-in for com.Polarice3.Goety.common.network.ModNetwork (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.network;

public class ModNetwork {
}
