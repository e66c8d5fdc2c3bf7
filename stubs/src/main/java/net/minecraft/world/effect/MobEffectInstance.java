// Stand-in for Minecraft's net.minecraft.world.effect.MobEffectInstance (host type; only what the mod uses).
package net.minecraft.world.effect;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class MobEffectInstance {
    private static final int INFINITE_DURATION = -1;

    private final MobEffect effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean noCounter;
    private boolean visible;
    private boolean showIcon;
    private List<ItemStack> curativeItems;

    public MobEffectInstance(MobEffect effect) {
        this(effect, 0, 0);
    }

    public MobEffectInstance(MobEffect effect, int duration) {
        this(effect, duration, 0);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffectInstance(MobEffectInstance other) {
        this.effect = other.effect;
        copyFrom(other);
    }

    private void copyFrom(MobEffectInstance other) {
        this.duration = other.duration;
        this.amplifier = other.amplifier;
        this.ambient = other.ambient;
        this.visible = other.visible;
        this.showIcon = other.showIcon;
        this.noCounter = other.noCounter;
        this.curativeItems = other.curativeItems == null ? null : new ArrayList<>(other.curativeItems);
    }

    public MobEffect m_19544_() {
        return effect;
    }

    public MobEffect getEffect() {
        return m_19544_();
    }

    public int m_19557_() {
        return duration;
    }

    public int getDuration() {
        return m_19557_();
    }

    public int m_19564_() {
        return amplifier;
    }

    public int getAmplifier() {
        return m_19564_();
    }

    public boolean m_19571_() {
        return ambient;
    }

    public boolean isAmbient() {
        return m_19571_();
    }

    public boolean m_19572_() {
        return visible;
    }

    public boolean isVisible() {
        return m_19572_();
    }

    public boolean m_19575_() {
        return showIcon;
    }

    public boolean showIcon() {
        return m_19575_();
    }

    public boolean m_19567_() {
        return noCounter;
    }

    public boolean m_267577_() {
        return duration == INFINITE_DURATION;
    }

    public boolean isInfiniteDuration() {
        return m_267577_();
    }

    public String m_19576_() {
        return effect.m_19481_();
    }

    public List<ItemStack> getCurativeItems() {
        if (curativeItems == null) {
            curativeItems = new ArrayList<>();
        }
        return curativeItems;
    }

    public void setCurativeItems(List<ItemStack> curativeItems) {
        this.curativeItems = curativeItems;
    }

    // Merges a newly applied instance of the same effect into this one; true when anything changed.
    public boolean m_19558_(MobEffectInstance other) {
        boolean changed = false;
        // No hidden effect is kept: a stronger effect simply overwrites this one and a weaker,
        // longer one is dropped, where Minecraft keeps the other underneath to resume when the
        // first ends.
        if (other.amplifier > amplifier) {
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (other.amplifier == amplifier && (m_267577_() ? false : other.m_267577_() || other.duration > duration)) {
            duration = other.duration;
            changed = true;
        }
        if (!other.ambient && ambient || changed) {
            ambient = other.ambient;
            changed = true;
        }
        if (other.visible != visible) {
            visible = other.visible;
            changed = true;
        }
        if (other.showIcon != showIcon) {
            showIcon = other.showIcon;
            changed = true;
        }
        return changed;
    }

    // One game tick: applies the effect when due and counts the duration down; false once it ran out.
    public boolean m_19552_(LivingEntity entity, Runnable onExpired) {
        if (m_267577_() || duration > 0) {
            // An infinite effect is tested with Integer.MAX_VALUE as its duration, not with the
            // entity's tick count as in Minecraft.
            if (effect.m_6584_(m_267577_() ? Integer.MAX_VALUE : duration, amplifier)) {
                effect.m_6742_(entity, amplifier);
            }
            if (!m_267577_() && !noCounter) {
                duration--;
            }
        }
        // onExpired is never run here; Minecraft runs it when a hidden effect takes over.
        return m_267577_() || duration > 0;
    }

    public CompoundTag m_19555_(CompoundTag tag) {
        ResourceLocation key = MobEffect.key(effect);
        if (key != null) {
            tag.m_128359_("forge:id", key.toString());
        }
        // Neither the curative items nor a hidden effect are saved, unlike in Minecraft with
        // Forge.
        tag.m_128344_("Amplifier", (byte) amplifier);
        tag.m_128405_("Duration", duration);
        tag.m_128379_("Ambient", ambient);
        tag.m_128379_("ShowParticles", visible);
        tag.m_128379_("ShowIcon", showIcon);
        return tag;
    }

    public static MobEffectInstance m_19560_(CompoundTag tag) {
        ResourceLocation key = ResourceLocation.m_135820_(tag.m_128461_("forge:id"));
        MobEffect effect = key == null ? null : MobEffect.byKey(key);
        if (effect == null) {
            return null;
        }
        boolean visible = !tag.m_128425_("ShowParticles", 1) || tag.m_128471_("ShowParticles");
        boolean showIcon = tag.m_128425_("ShowIcon", 1) ? tag.m_128471_("ShowIcon") : visible;
        return new MobEffectInstance(effect, tag.m_128451_("Duration"), Math.max(0, tag.m_128445_("Amplifier")),
                tag.m_128471_("Ambient"), visible, showIcon);
    }

    @Override
    public String toString() {
        return m_19576_() + " x " + (amplifier + 1) + ", Duration: " + duration;
    }
}
