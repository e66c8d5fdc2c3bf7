// Stand-in for com.mojang.logging.LogUtils (host/library type; only what the mod uses).
package com.mojang.logging;

public class LogUtils {
}
