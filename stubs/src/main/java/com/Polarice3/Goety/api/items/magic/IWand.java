// Stand-in for com.Polarice3.Goety.api.items.magic.IWand (host/library type; only what the mod uses).
package com.Polarice3.Goety.api.items.magic;

public interface IWand {
}
