// Stand-in for com.Polarice3.Goety.common.items.handler.SoulUsingItemHandler (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.items.handler;

public class SoulUsingItemHandler {
}
