// Stand-in for com.mojang.blaze3d.audio.Channel (host/library type; only what the mod uses).
package com.mojang.blaze3d.audio;

public class Channel {
}
