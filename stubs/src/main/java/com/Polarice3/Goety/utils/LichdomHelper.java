// Stand-in for com.Polarice3.Goety.utils.LichdomHelper (host/library type; only what the mod uses).
package com.Polarice3.Goety.utils;

public class LichdomHelper {
}
