// Stand-in for com.Polarice3.Goety.common.items.research.Scroll (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.items.research;

public class Scroll {
}
