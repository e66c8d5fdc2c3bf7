// Stand-in for com.Polarice3.Goety.common.enchantments.ModEnchantments (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.enchantments;

public class ModEnchantments {
}
