/*
 * Builds every skin, phase and role texture triple once in a static block, so lookups during
 * rendering only index arrays. get maps a role, plus a walking flag for cavalry, to one of six
 * slots and picks stone or amethyst by phase. Cavalry v2 sets are kept apart and indexed by skin
 * id alone.
 */
package com.renvivel.goeticlegacy.client.renderer;

import com.renvivel.goeticlegacy.common.entity.statue.StatueRole;
import com.renvivel.goeticlegacy.common.entity.statue.StatueSkin;

import net.minecraft.resources.ResourceLocation;

public final class StatueSkinTextures {
    public record Set(ResourceLocation body, ResourceLocation glow, ResourceLocation eyes) {}

    /**
     * Indexed [skin.id()][phase][role slot]: skin ids must be 0 or 1, phase 0 is stone and 1 is
     * amethyst, and role slots follow the paths order in the static block.
     */
    private static final Set[][][] TEXTURES = new Set[2][2][6];
    /**
     * Indexed by skin id; the two sets share glow and eyes and differ only in body texture.
     */
    private static final Set[] CAVALRY_V2 = {
            new Set(id("textures/entity/cavalry/v2/body.png"),
                    id("textures/entity/cavalry/v2/glow.png"),
                    id("textures/entity/cavalry/v2/eyes.png")),
            new Set(id("textures/entity/cavalry/v2/crypt.png"),
                    id("textures/entity/cavalry/v2/glow.png"),
                    id("textures/entity/cavalry/v2/eyes.png"))
    };

    static {
        String[] paths = {"spearman", "shield_guard", "archer", "golem", "mounted", "walking"};
        for (StatueSkin skin : StatueSkin.values()) {
            for (int phase = 0; phase < 2; phase++) {
                for (int role = 0; role < paths.length; role++) {
                    // Example: skin key k, phase 1, slot 2 gives
                    // textures/entity/statue/skins/k/amethyst/archer.png, with _glow and _eyes
                    // variants.
                    String base = "textures/entity/statue/skins/" + skin.key() + "/"
                            + (phase == 0 ? "stone/" : "amethyst/") + paths[role];
                    TEXTURES[skin.id()][phase][role] = new Set(
                            id(base + ".png"), id(base + "_glow.png"), id(base + "_eyes.png"));
                }
            }
        }
    }

    private StatueSkinTextures() {
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("goeticlegacy", path);
    }

    public static Set cavalryV2(StatueSkin skin) {
        return CAVALRY_V2[skin.id()];
    }

    public static Set get(StatueRole role, StatueSkin skin, boolean phaseTwo, boolean walking) {
        int index = switch (role) {
            case SPEARMAN -> 0;
            case SHIELD_GUARD -> 1;
            case ARCHER -> 2;
            case GOLEM -> 3;
            // Cavalry takes two slots: 5 when walking, 4 otherwise.
            case CAVALRY -> walking ? 5 : 4;
        };
        return TEXTURES[skin.id()][phaseTwo ? 1 : 0][index];
    }
}
