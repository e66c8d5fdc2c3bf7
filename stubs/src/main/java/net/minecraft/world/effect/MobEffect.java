// Stand-in for Minecraft's net.minecraft.world.effect.MobEffect (host type; only what the mod uses).
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.registries.ForgeRegistries;

public class MobEffect {
    private static final Map<ResourceLocation, MobEffect> VANILLA = new java.util.HashMap<>();

    private final Map<Attribute, AttributeModifier> attributeModifiers = new LinkedHashMap<>();
    private final MobEffectCategory category;
    private final int color;
    private String descriptionId;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    public int m_19484_() {
        return color;
    }

    // Vanilla effects carry their id from the start (they are not in the stand-in registries).
    MobEffect named(String path) {
        this.descriptionId = "effect.minecraft." + path;
        VANILLA.put(new ResourceLocation("minecraft", path), this);
        return this;
    }

    // The effect's registry id: the Forge registry's key, or the vanilla id.
    static ResourceLocation key(MobEffect effect) {
        ResourceLocation key = ForgeRegistries.MOB_EFFECTS.getKey(effect);
        if (key == null) {
            for (Map.Entry<ResourceLocation, MobEffect> entry : VANILLA.entrySet()) {
                if (entry.getValue() == effect) {
                    return entry.getKey();
                }
            }
        }
        return key;
    }

    static MobEffect byKey(ResourceLocation key) {
        MobEffect vanilla = VANILLA.get(key);
        return vanilla != null ? vanilla : ForgeRegistries.MOB_EFFECTS.getValue(key);
    }

    /**
     * applyEffectTick: regeneration heals 1 (below full health), poison hurts 1 with the magic source (down to 1
     * health), wither hurts 1 with the wither source.
     */
    public void m_6742_(LivingEntity entity, int amplifier) {
        // Only these three effects act here; Minecraft's tick also handles hunger, saturation and
        // the instant health and damage effects.
        if (this == MobEffects.f_19605_ && entity.m_21223_() < entity.m_21233_()) {
            entity.m_5634_(1.0F);
        } else if (this == MobEffects.f_19614_ && entity.m_21223_() > 1.0F) {
            entity.m_6469_(entity.m_269291_().m_269425_(), 1.0F);
        } else if (this == MobEffects.f_19615_) {
            entity.m_6469_(entity.m_269291_().wither(), 1.0F);
        }
    }

    public void m_19461_(Entity source, Entity indirectSource, LivingEntity target, int amplifier, double effectiveness) {
        m_6742_(target, amplifier);
    }

    public void applyInstantenousEffect(Entity source, Entity indirectSource, LivingEntity target, int amplifier,
                                        double effectiveness) {
        m_19461_(source, indirectSource, target, amplifier, effectiveness);
    }

    /** isDurationEffectTick: regeneration acts every 50 ticks, poison every 25, wither every 40, halved per level. */
    public boolean m_6584_(int duration, int amplifier) {
        // Hunger gets no interval and never ticks here, whereas in Minecraft it acts on every
        // tick.
        int interval = this == MobEffects.f_19605_ ? 50 : this == MobEffects.f_19614_ ? 25 : this == MobEffects.f_19615_ ? 40 : 0;
        return interval != 0 && (interval >> amplifier == 0 || duration % (interval >> amplifier) == 0);
    }

    public boolean m_8093_() {
        // Always false here; in Minecraft the instant health and damage effects return true.
        return false;
    }

    public boolean isInstantenous() {
        return m_8093_();
    }

    public String m_19481_() {
        // An effect in no Forge registry keeps a null id here and is looked up again on the next
        // call; Minecraft gives it a fixed fallback id.
        if (descriptionId == null) {
            ResourceLocation key = ForgeRegistries.MOB_EFFECTS.getKey(this);
            if (key != null) {
                descriptionId = "effect." + key.m_135827_() + "." + key.m_135815_().replace('/', '.');
            }
        }
        return descriptionId;
    }

    public MobEffectCategory m_19483_() {
        return category;
    }

    public boolean m_19486_() {
        return category == MobEffectCategory.BENEFICIAL;
    }

    public boolean isBeneficial() {
        return m_19486_();
    }

    public MobEffect m_19472_(Attribute attribute, String uuid, double amount, AttributeModifier.Operation operation) {
        attributeModifiers.put(attribute, new AttributeModifier(UUID.fromString(uuid), this::m_19481_, amount, operation));
        return this;
    }

    public Map<Attribute, AttributeModifier> m_19485_() {
        return attributeModifiers;
    }

    public void m_6385_(LivingEntity entity, AttributeMap attributes, int amplifier) {
        for (Map.Entry<Attribute, AttributeModifier> entry : attributeModifiers.entrySet()) {
            AttributeInstance instance = attributes.m_22146_(entry.getKey());
            if (instance != null) {
                AttributeModifier modifier = entry.getValue();
                instance.m_22120_(modifier.m_22209_());
                instance.m_22125_(new AttributeModifier(modifier.m_22209_(), m_19481_() + " " + amplifier,
                        m_7048_(amplifier, modifier), modifier.m_22217_()));
            }
        }
    }

    public void m_6386_(LivingEntity entity, AttributeMap attributes, int amplifier) {
        for (Map.Entry<Attribute, AttributeModifier> entry : attributeModifiers.entrySet()) {
            AttributeInstance instance = attributes.m_22146_(entry.getKey());
            if (instance != null) {
                instance.m_22120_(entry.getValue().m_22209_());
            }
        }
    }

    public double m_7048_(int amplifier, AttributeModifier modifier) {
        return modifier.m_22218_() * (amplifier + 1);
    }
}
