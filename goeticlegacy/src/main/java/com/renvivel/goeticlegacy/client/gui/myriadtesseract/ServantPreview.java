/*
 * Builds a client-side snapshot of one stored servant. create rebuilds a Mob from the stored tag
 * in the client level and keeps the tag as source. Health, max health, width, recovery and wounded
 * state come from source, with the Mob as fallback for the two health values. Attack, armor and
 * owner come from the Mob. Portrait bounds are measured on first request and cached, including a
 * null result.
 */
package com.renvivel.goeticlegacy.client.gui.myriadtesseract;

import com.renvivel.goeticlegacy.common.myriadtesseract.EsotericTesseractAdapter;
import com.renvivel.goeticlegacy.utils.entity.ServantOwnerUtils;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.registries.ForgeRegistries;

public final class ServantPreview
{
    private final CompoundTag source;
    private final Mob entity;
    private final Component name;
    private final ResourceLocation type;
    /**
     * Separate flag so a null measurement is cached too, instead of being retried on every call.
     */
    private boolean portraitMeasured;
    @Nullable
    private ServantPreviewRenderer.PortraitBounds portraitBounds;

    private ServantPreview(CompoundTag source, Mob entity, Component name, ResourceLocation type)
    {
        this.source = source;
        this.entity = entity;
        this.name = name;
        this.type = type;
    }

    public static ServantPreview create(CompoundTag tag)
    {
        Minecraft mc = Minecraft.m_91087_();
        // No preview without a client level, or for a null or empty tag.
        if (mc.f_91073_ == null || tag == null || tag.m_128456_())
        {
            return null;
        }
        Mob entity = EsotericTesseractAdapter.deserialize(tag.m_6426_(), mc.f_91073_);
        // The preview is rejected below if deserializing failed, the stored ServantType does not
        // parse, or it names an unregistered entity type.
        ResourceLocation type = ResourceLocation.m_135820_(tag.m_128461_("ServantType"));
        if (entity == null || type == null || ForgeRegistries.ENTITY_TYPES.getValue(type) == null)
        {
            return null;
        }
        // A custom name wins; otherwise the entity type's display name is used.
        Component name = entity.m_8077_() ? entity.m_7770_() : entity.m_6095_().m_20676_();
        return new ServantPreview(tag.m_6426_(), entity, name, type);
    }

    public Mob entity()
    {
        return this.entity;
    }

    public Component name()
    {
        return this.name;
    }

    public ResourceLocation type()
    {
        return this.type;
    }

    public float health()
    {
        // The stored Health value wins over the rebuilt mob's current health.
        return this.source.m_128441_("Health") ? this.source.m_128457_("Health") : this.entity.m_21223_();
    }

    public float maxHealth()
    {
        // A separately stored max health overrides the mob's own maximum when present.
        return this.source.m_128441_("GLMyriadMaxHealth") ? this.source.m_128457_("GLMyriadMaxHealth") : this.entity.m_21233_();
    }

    public double attack()
    {
        // Returns NaN when the mob lacks the attribute, and ServantInfoRenderer shows that as a
        // dash.
        return this.attributeValueOrMissing(Attributes.f_22281_);
    }

    public double armor()
    {
        return this.attributeValueOrMissing(Attributes.f_22284_);
    }

    public int width()
    {
        return EsotericTesseractAdapter.width(this.source);
    }

    public long recoveryUntil()
    {
        // CompoundTag returns 0 for a missing long, so a servant with no stored recovery tick
        // reads as ready.
        return this.source.m_128454_("GLMyriadRecoveryUntil");
    }

    public boolean wounded()
    {
        return this.source.m_128471_("GLMyriadWounded");
    }

    /**
     * Always yields a component, using a translated placeholder when no owner resolves.
     * resolvedOwnerName returns null in that case instead.
     */
    public Component ownerName()
    {
        LivingEntity owner = ServantOwnerUtils.resolveOwner(this.entity);
        return owner == null ? Component.m_237115_("gui.goeticlegacy.myriad.info.unknown") : owner.m_5446_();
    }

    @Nullable
    public Component resolvedOwnerName()
    {
        LivingEntity owner = ServantOwnerUtils.resolveOwner(this.entity);
        return owner == null ? null : owner.m_5446_();
    }

    /**
     * Model extents of the preview mob, measured on first use and then kept; null when nothing
     * could be measured.
     */
    @Nullable
    ServantPreviewRenderer.PortraitBounds portraitBounds()
    {
        if (!this.portraitMeasured)
        {
            this.portraitMeasured = true;
            this.portraitBounds = ServantPreviewRenderer.measure(this.entity);
        }
        return this.portraitBounds;
    }

    /**
     * NaN marks a missing attribute, since 0 would be indistinguishable from a real zero value.
     */
    private double attributeValueOrMissing(Attribute attribute)
    {
        AttributeInstance instance = this.entity.m_21051_(attribute);
        return instance == null ? Double.NaN : instance.m_22135_();
    }
}
