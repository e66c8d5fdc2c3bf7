// Stand-in for com.aizistral.enigmaticlegacy.helpers.PotionHelper (host/library type; only what the mod uses).
package com.aizistral.enigmaticlegacy.helpers;

public class PotionHelper {
}
