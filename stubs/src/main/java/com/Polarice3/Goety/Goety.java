// Stand-in for com.Polarice3.Goety.Goety (host/library type; only what the mod uses).
package com.Polarice3.Goety;

public class Goety {
}
