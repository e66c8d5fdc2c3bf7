// Stand-in for com.Polarice3.Goety.compat.jade.SummonLifespanProvider (host/library type; only what the mod uses).
package com.Polarice3.Goety.compat.jade;

public class SummonLifespanProvider {
}
