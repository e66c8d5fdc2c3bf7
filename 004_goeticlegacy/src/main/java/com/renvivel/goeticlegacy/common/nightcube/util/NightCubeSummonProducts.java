/*
 * Maps summoned-entity ids to content keys in both directions. inferLegacyContent picks the first
 * group whose ids include the entity, and contains checks one content key against its own group;
 * both use the same three sets plus two single ids.
 */
package com.renvivel.goeticlegacy.common.nightcube.util;

import java.util.Set;

public final class NightCubeSummonProducts {
    private static final Set<String> WIND = Set.of(
            "goety:cushion", "goety:razor_wind", "goety:void_slash",
            "goety:cyclone", "goety:fire_tornado");
    private static final Set<String> FIRE = Set.of(
            "goety:fireball", "goety:lavaball", "goety:hell_bolt",
            "goety:hell_blast", "goety:hellfire");
    private static final Set<String> VOID = Set.of(
            "goety:void_shock_bomb", "goety:void_shock", "goety:magic_fire");

    private NightCubeSummonProducts() { }

    public static String inferLegacyContent(String entityId) {
        // Groups are checked in order WIND, FIRE, VOID, then the warden and tormentor ids. For
        // example, goety:hellfire yields blazing_core, and an id in no group, such as
        // minecraft:zombie, reaches the final return.
        if (WIND.contains(entityId)) return "fabulous_scroll";
        if (FIRE.contains(entityId)) return "blazing_core";
        if (VOID.contains(entityId)) return "violence_scroll";
        if (entityId.equals("minecraft:warden")) return "sculk_heart";
        if (entityId.equals("goeticlegacy:tormentor_servant")) return "vizier_book";
        return "";
    }

    public static boolean contains(String content, String entityId) {
        // An unknown content key falls to default and gives false; a null content throws, as a
        // string switch does on null.
        return switch (content) {
            case "fabulous_scroll" -> WIND.contains(entityId);
            case "blazing_core" -> FIRE.contains(entityId);
            case "violence_scroll" -> VOID.contains(entityId);
            case "sculk_heart" -> entityId.equals("minecraft:warden");
            case "vizier_book" -> entityId.equals("goeticlegacy:tormentor_servant");
            default -> false;
        };
    }
}
