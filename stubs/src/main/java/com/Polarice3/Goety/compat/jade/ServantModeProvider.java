// Stand-in for com.Polarice3.Goety.compat.jade.ServantModeProvider (host/library type; only what the mod uses).
package com.Polarice3.Goety.compat.jade;

public class ServantModeProvider {
}
