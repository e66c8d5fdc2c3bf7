/*
 * Groups summoned entity ids into wind, fire, void, warden and tormentor sets and answers two
 * questions about them. inferLegacyContent turns an entity id into a legacy content name, and
 * contains checks an id against a content name. Each Profile id and its matching legacy name share
 * one set, so both answer the same way.
 */
package com.renvivel.goeticlegacy.common.nightcube.util;

import java.util.Set;

public final class NightCubeSummonProducts {
    private static final Set<String> WIND = Set.of(
        "goety:cushion",
        "goety:razor_wind",
        "goety:void_slash",
        "goety:cyclone",
        "goety:fire_tornado"
    );
    private static final Set<String> FIRE = Set.of(
        "goety:fireball",
        "goety:lavaball",
        "goety:hell_bolt",
        "goety:hell_blast",
        "goety:hellfire"
    );
    private static final Set<String> VOID = Set.of(
        "goety:void_shock_bomb",
        "goety:void_shock",
        "goety:magic_fire"
    );
    /**
     * No Profile uses this set, so it is reached only through the "sculk_heart" name.
     */
    private static final Set<String> WARDEN = Set.of(
        "minecraft:warden"
    );
    private static final Set<String> TORMENTOR = Set.of(
        "goeticlegacy:tormentor_servant"
    );

    public enum Profile {
        PEEPING_BOOK("peeping_book", VOID),
        WIND_BOOK("wind_book", WIND),
        NETHER_SCROLL("nether_scroll", FIRE),
        VIZIER_BOOK("vizier_book", TORMENTOR);

        private final String contentId;
        private final Set<String> products;

        Profile(String contentId, Set<String> products) {
            this.contentId = contentId;
            this.products = products;
        }

        public String contentId() {
            return contentId;
        }

        public Set<String> products() {
            return products;
        }

        /**
         * The null check is needed because a set built by Set.of throws NullPointerException when
         * asked whether it contains null.
         */
        public boolean contains(String entityId) {
            return entityId != null && products.contains(entityId);
        }
    }

    private NightCubeSummonProducts() {
    }

    /**
     * No id appears in two sets, so the test order does not change the result. For example,
     * "goety:hell_bolt" is found in FIRE and gives "blazing_core", while null or an unknown id
     * gives an empty string.
     */
    public static String inferLegacyContent(String entityId) {
        if (entityId == null) {
            return "";
        } else if (WIND.contains(entityId)) {
            return "fabulous_scroll";
        } else if (FIRE.contains(entityId)) {
            return "blazing_core";
        } else if (VOID.contains(entityId)) {
            return "violence_scroll";
        } else if (WARDEN.contains(entityId)) {
            return "sculk_heart";
        } else if (TORMENTOR.contains(entityId)) {
            return "vizier_book";
        } else {
            return "";
        }
    }

    /**
     * The guard keeps null out of the string switch, which would throw. As an example,
     * contains("nether_scroll", id) and contains("blazing_core", id) check the same FIRE set, and
     * any unlisted content, including an empty string, gives false.
     */
    public static boolean contains(String content, String entityId) {
        if (content == null || entityId == null) {
            return false;
        }

        return switch (content) {
            case "peeping_book", "violence_scroll" -> VOID.contains(entityId);
            case "wind_book", "fabulous_scroll" -> WIND.contains(entityId);
            case "nether_scroll", "blazing_core" -> FIRE.contains(entityId);
            case "sculk_heart" -> WARDEN.contains(entityId);
            case "vizier_book" -> TORMENTOR.contains(entityId);
            default -> false;
        };
    }
}
