// Stand-in for the Goety mod's com.Polarice3.Goety.api.items.ISoulRepair (other mod; only what this add-on uses).
package com.Polarice3.Goety.api.items;

public interface ISoulRepair {
}
