// Stand-in for net.minecraftforge.common.util.FakePlayer (host/library type; only what the mod uses).
package net.minecraftforge.common.util;

public class FakePlayer {
}
