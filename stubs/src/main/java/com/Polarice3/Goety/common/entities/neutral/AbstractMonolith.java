// Stand-in for com.Polarice3.Goety.common.entities.neutral.AbstractMonolith (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.entities.neutral;

public class AbstractMonolith {
    public static class Crackiness {
    }
}
