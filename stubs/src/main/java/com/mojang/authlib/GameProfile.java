// Stand-in for com.mojang.authlib.GameProfile (host/library type; only what the mod uses).
package com.mojang.authlib;

public class GameProfile {
}
