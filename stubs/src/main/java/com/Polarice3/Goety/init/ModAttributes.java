// Stand-in for com.Polarice3.Goety.init.ModAttributes (host/library type; only what the mod uses).
package com.Polarice3.Goety.init;

public class ModAttributes {
}
