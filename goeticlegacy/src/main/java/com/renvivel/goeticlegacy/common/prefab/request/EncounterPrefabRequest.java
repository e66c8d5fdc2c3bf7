/*
 * Holds the validated, immutable parameters of one encounter prefab placement and derives stable
 * ids from them. The constructor rejects nulls, a template hash that is not 64 lowercase hex
 * characters, a negative expiry and any mode outside five fixed names, then computes the tower id
 * from owner, encounter and cast. The blueprint id and operation key build on that tower id, so
 * requests sharing those three ids share them too. save and load carry the thirteen constructor
 * fields through a CompoundTag, and the tower id is rebuilt rather than stored.
 */
package com.renvivel.goeticlegacy.common.prefab.request;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

/** Parameters for one encounter prefab placement. */
public final class EncounterPrefabRequest {
    private final UUID ownerId;
    private final UUID encounterId;
    private final UUID phaseId;
    private final UUID castId;
    private final UUID capacityToken;
    private final ResourceLocation dimension;
    private final ResourceLocation templateId;
    private final String templateHash;
    private final String mode;
    private final BlockPos origin;
    private final Rotation rotation;
    private final Mirror mirror;
    private final long expiresAtGameTime;
    /**
     * Derived in the constructor and never passed in, so it is left out of equals, hashCode,
     * toString and save because it follows from fields that are included.
     */
    private final UUID towerId;

    public EncounterPrefabRequest(UUID ownerId,UUID encounterId,UUID phaseId,UUID castId,UUID capacityToken,ResourceLocation dimension,ResourceLocation templateId,String templateHash,BlockPos origin,Rotation rotation,Mirror mirror,long expiresAtGameTime,String mode){
        Objects.requireNonNull(ownerId); Objects.requireNonNull(encounterId); Objects.requireNonNull(phaseId); Objects.requireNonNull(castId); Objects.requireNonNull(capacityToken); Objects.requireNonNull(dimension); Objects.requireNonNull(templateId); Objects.requireNonNull(templateHash); Objects.requireNonNull(origin); Objects.requireNonNull(rotation); Objects.requireNonNull(mirror); Objects.requireNonNull(mode);
        origin=origin.m_7949_();
        // Only the hex letters a to f in lower case pass, so an uppercase hash is rejected; an
        // expiry of exactly zero is allowed.
        if(!templateHash.matches("[a-f0-9]{64}")||expiresAtGameTime<0||!Set.of("NONE","LOCK","HEAL","ATTACK","SUMMON").contains(mode)) throw new IllegalArgumentException("Invalid encounter prefab request");
        this.ownerId=ownerId; this.encounterId=encounterId; this.phaseId=phaseId; this.castId=castId; this.capacityToken=capacityToken; this.dimension=dimension; this.templateId=templateId; this.templateHash=templateHash; this.origin=origin; this.rotation=rotation; this.mirror=mirror; this.expiresAtGameTime=expiresAtGameTime; this.mode=mode;
        // For example, owner A, encounter E and cast C give the name tower/A/E/C, whose UTF-8
        // bytes become a name-based UUID; phase, template and origin do not affect it.
        this.towerId=id("tower/"+ownerId+"/"+encounterId+"/"+castId);
    }

    public UUID ownerId(){return ownerId;}
    public UUID encounterId(){return encounterId;}
    public UUID phaseId(){return phaseId;}
    public UUID castId(){return castId;}
    public UUID capacityToken(){return capacityToken;}
    public ResourceLocation dimension(){return dimension;}
    public ResourceLocation templateId(){return templateId;}
    public String templateHash(){return templateHash;}
    public BlockPos origin(){return origin;}
    public Rotation rotation(){return rotation;}
    public Mirror mirror(){return mirror;}
    public long expiresAtGameTime(){return expiresAtGameTime;}
    public String mode(){return mode;}
    public UUID towerId(){return towerId;}

    /**
     * Prefixes the tower id with blueprint/ and hashes again, so the blueprint id is fixed once
     * the tower id is.
     */
    public UUID blueprintId(){return id("blueprint/"+towerId());}
    /**
     * Static so a retraction id can be built from a stored tower id without the whole request.
     */
    public static UUID retractionId(UUID towerId){return id("tower-retract/"+towerId);}
    public String operationKey(){return "encounter_tower/"+towerId();}
    /**
     * UUID.nameUUIDFromBytes gives a version 3 UUID, so equal strings always yield equal ids
     * across runs.
     */
    private static UUID id(String value){return UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8));}

    /**
     * Dimension and template are written as strings, rotation and mirror by enum name, and origin
     * and expiry as longs.
     */
    public CompoundTag save(){
        CompoundTag tag=new CompoundTag();
        tag.m_128362_("Owner",ownerId); tag.m_128362_("Encounter",encounterId); tag.m_128362_("Phase",phaseId); tag.m_128362_("Cast",castId); tag.m_128362_("Capacity",capacityToken); tag.m_128359_("Dimension",dimension.toString()); tag.m_128359_("Template",templateId.toString()); tag.m_128359_("TemplateHash",templateHash); tag.m_128356_("Origin",origin.m_121878_()); tag.m_128359_("Rotation",rotation.name()); tag.m_128359_("Mirror",mirror.name()); tag.m_128356_("Expires",expiresAtGameTime); tag.m_128359_("Mode",mode);
        return tag;
    }

    /**
     * Reads the same keys back through the constructor, so a tag that fails validation throws
     * IllegalArgumentException, as does an unknown rotation or mirror name from valueOf.
     */
    public static EncounterPrefabRequest load(CompoundTag tag){
        return new EncounterPrefabRequest(tag.m_128342_("Owner"),tag.m_128342_("Encounter"),tag.m_128342_("Phase"),tag.m_128342_("Cast"),tag.m_128342_("Capacity"),new ResourceLocation(tag.m_128461_("Dimension")),new ResourceLocation(tag.m_128461_("Template")),tag.m_128461_("TemplateHash"),BlockPos.m_122022_(tag.m_128454_("Origin")),Rotation.valueOf(tag.m_128461_("Rotation")),Mirror.valueOf(tag.m_128461_("Mirror")),tag.m_128454_("Expires"),tag.m_128461_("Mode"));
    }

    /**
     * Compares all thirteen stored fields; rotation and mirror are enums, so comparing references
     * is enough.
     */
    @Override public boolean equals(Object other){return this==other||(other instanceof EncounterPrefabRequest p&&ownerId.equals(p.ownerId)&&encounterId.equals(p.encounterId)&&phaseId.equals(p.phaseId)&&castId.equals(p.castId)&&capacityToken.equals(p.capacityToken)&&dimension.equals(p.dimension)&&templateId.equals(p.templateId)&&templateHash.equals(p.templateHash)&&origin.equals(p.origin)&&rotation==p.rotation&&mirror==p.mirror&&expiresAtGameTime==p.expiresAtGameTime&&mode.equals(p.mode));}
    @Override public int hashCode(){int r=ownerId.hashCode();r=31*r+encounterId.hashCode();r=31*r+phaseId.hashCode();r=31*r+castId.hashCode();r=31*r+capacityToken.hashCode();r=31*r+dimension.hashCode();r=31*r+templateId.hashCode();r=31*r+templateHash.hashCode();r=31*r+origin.hashCode();r=31*r+rotation.hashCode();r=31*r+mirror.hashCode();r=31*r+Long.hashCode(expiresAtGameTime);return 31*r+mode.hashCode();}
    @Override public String toString(){return "EncounterPrefabRequest[ownerId="+ownerId+", encounterId="+encounterId+", phaseId="+phaseId+", castId="+castId+", capacityToken="+capacityToken+", dimension="+dimension+", templateId="+templateId+", templateHash="+templateHash+", origin="+origin+", rotation="+rotation+", mirror="+mirror+", expiresAtGameTime="+expiresAtGameTime+", mode="+mode+"]";}
}
