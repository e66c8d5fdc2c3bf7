// Stand-in for com.aizistral.omniconfig.wrappers.Omniconfig (host/library type; only what the mod uses).
package com.aizistral.omniconfig.wrappers;

public class Omniconfig {
    public static class BooleanParameter {
    }
}
