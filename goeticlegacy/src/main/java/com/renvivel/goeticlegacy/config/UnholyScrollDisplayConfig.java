/*
 * Holds the client display options for the unholy scroll under an unholy_scroll section. Static
 * getters read them from the instance kept in ClientConfig.UNHOLY_SCROLL_DISPLAY.
 */
package com.renvivel.goeticlegacy.config;

import net.minecraftforge.common.ForgeConfigSpec;

public final class UnholyScrollDisplayConfig {
    public final ForgeConfigSpec.IntValue recentDefaultCount;
    public final ForgeConfigSpec.IntValue altPageSize;
    public final ForgeConfigSpec.BooleanValue enableFocusMenu;

    public UnholyScrollDisplayConfig(ForgeConfigSpec.Builder b) {
        b.push("unholy_scroll");
        recentDefaultCount = b
                .comment("Number of recent entries shown while holding Shift.", "按住 Shift 时显示最近记录的条数")
                .defineInRange("recentDefaultCount", 5, 1, 50);
        altPageSize = b
                .comment("Spells per page when browsing the full spell list with Alt.", "按 Alt 翻页查看法术总表时每页的条数")
                .defineInRange("altPageSize", 12, 1, 100);
        enableFocusMenu = b
                .comment("Enable the Unholy Scroll Focus-slot menu entry.", "启用不洁秘卷的聚晶槽菜单入口。")
                .define("enableFocusMenu", true);
        b.pop();
    }

    /**
     * Falls back to the declared default while the client spec is not loaded. Early calls
     * therefore get 5, 12 and true instead of reading an unloaded value.
     */
    private static <T> T read(ForgeConfigSpec.ConfigValue<T> value) { return ClientConfig.CLIENT_SPEC.isLoaded() ? value.get() : value.getDefault(); }
    public static int recentCount() { return read(ClientConfig.UNHOLY_SCROLL_DISPLAY.recentDefaultCount); }
    public static int pageSize() { return read(ClientConfig.UNHOLY_SCROLL_DISPLAY.altPageSize); }
    public static boolean focusMenuEnabled() { return read(ClientConfig.UNHOLY_SCROLL_DISPLAY.enableFocusMenu); }
}
