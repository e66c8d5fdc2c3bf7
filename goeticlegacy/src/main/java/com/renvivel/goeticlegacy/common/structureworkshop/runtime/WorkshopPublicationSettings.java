package com.renvivel.goeticlegacy.common.structureworkshop.runtime;

import com.renvivel.goeticlegacy.common.structureworkshop.CompiledStructureDefinition;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Rotation;

/**
 * How a compiled workshop structure is published as a world structure: its structure id, the
 * biome tag it generates in (stored without the leading "#"), vertical placement, whether all four
 * rotations are allowed, and the random-spread spacing, separation and salt of its structure set.
 * Construction checks spacing and separation the same way the data pack publisher does, so
 * settings that exist can be published.
 */
public record WorkshopPublicationSettings(ResourceLocation structureId, ResourceLocation biomeTag,
                                          CompiledStructureDefinition.Placement placement, int fixedY,
                                          boolean allRotations, int spacing, int separation, int salt) {
    /** Biome tag and structure set values used until the author chooses others. */
    private static final String DEFAULT_BIOME_TAG = "minecraft:is_overworld";
    private static final int DEFAULT_SPACING = 40;
    private static final int DEFAULT_SEPARATION = 16;
    private static final int DEFAULT_SALT = 17492031;

    public WorkshopPublicationSettings {
        Objects.requireNonNull(structureId, "structureId");
        Objects.requireNonNull(biomeTag, "biomeTag");
        Objects.requireNonNull(placement, "placement");
        if (spacing < 1 || spacing > 4096 || separation < 0 || spacing <= separation) {
            throw new IllegalArgumentException("spacing must be 1..4096 and exceed non-negative separation");
        }
    }

    /** Settings for a freshly compiled structure: its own id, placement and rotations. */
    public static WorkshopPublicationSettings defaults(CompiledStructureDefinition definition) {
        return new WorkshopPublicationSettings(definition.id(), parseBiomeTag(DEFAULT_BIOME_TAG),
                definition.placement(), definition.fixedY(), definition.rotations().size() > 1,
                DEFAULT_SPACING, DEFAULT_SEPARATION, DEFAULT_SALT);
    }

    /** Parses a structure id such as "goeticlegacy:workshop/structure". */
    public static ResourceLocation requireId(String text) {
        ResourceLocation id = text == null ? null : ResourceLocation.m_135820_(text.trim());
        if (id == null || text.trim().isEmpty()) {
            throw new IllegalArgumentException("invalid structure id: " + text);
        }
        return id;
    }

    /** Parses a biome tag with or without its leading "#". */
    public static ResourceLocation parseBiomeTag(String text) {
        String value = text == null ? "" : text.trim();
        if (value.startsWith("#")) value = value.substring(1);
        ResourceLocation tag = value.isEmpty() ? null : ResourceLocation.m_135820_(value);
        if (tag == null) {
            throw new IllegalArgumentException("invalid biome tag: " + text);
        }
        return tag;
    }

    /** All four rotations, or none but the structure's own. */
    public List<Rotation> rotations() {
        return allRotations
                ? List.of(Rotation.NONE, Rotation.CLOCKWISE_90, Rotation.CLOCKWISE_180, Rotation.COUNTERCLOCKWISE_90)
                : List.of(Rotation.NONE);
    }

    /**
     * SHA-256 over every field joined by newlines, so any change gives a new fingerprint; the
     * publication state compares it with the settings a preflight or publication was made for.
     */
    public String fingerprint() {
        String value = structureId + "\n" + biomeTag + "\n" + placement.m_7912_() + "\n" + fixedY + "\n"
                + allRotations + "\n" + spacing + "\n" + separation + "\n" + salt;
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 unavailable", impossible);
        }
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("StructureId", structureId.toString());
        tag.m_128359_("BiomeTag", biomeTag.toString());
        tag.m_128359_("Placement", placement.name());
        tag.m_128405_("FixedY", fixedY);
        tag.m_128379_("AllRotations", allRotations);
        tag.m_128405_("Spacing", spacing);
        tag.m_128405_("Separation", separation);
        tag.m_128405_("Salt", salt);
        return tag;
    }

    /** @throws IllegalArgumentException when a stored value is missing or invalid */
    public static WorkshopPublicationSettings load(CompoundTag tag) {
        return new WorkshopPublicationSettings(requireId(tag.m_128461_("StructureId")),
                parseBiomeTag(tag.m_128461_("BiomeTag")),
                CompiledStructureDefinition.Placement.valueOf(tag.m_128461_("Placement")),
                tag.m_128451_("FixedY"), tag.m_128471_("AllRotations"), tag.m_128451_("Spacing"),
                tag.m_128451_("Separation"), tag.m_128451_("Salt"));
    }
}
