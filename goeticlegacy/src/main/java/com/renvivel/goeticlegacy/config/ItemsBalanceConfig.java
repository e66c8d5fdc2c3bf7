/*
 * Builds the "items" part of a Forge config spec and keeps one settings object per item, so other
 * code can read an item's balance values through this holder. Each field is filled by handing the
 * same builder to that item's constructor, one after another, while the spec is being built.
 */
package com.renvivel.goeticlegacy.config;

import net.minecraftforge.common.ForgeConfigSpec;

public final class ItemsBalanceConfig {
    public final ItemConfig.RubyRing rubyRing;
    public final ItemConfig.OminousCrystal ominousCrystal;
    public final ItemConfig.JadeAmulet jadeAmulet;
    public final ItemConfig.JadeAttunement jadeAttunement;
    public final ItemConfig.GaleFan galeFan;
    public final ItemConfig.GaleMace galeMace;
    public final ItemConfig.GalesWake galesWake;
    public final ItemConfig.GaleCharge galeCharge;
    public final ItemConfig.SculkHeart sculkHeart;
    public final NihilArmorConfig nihilArmor;
    /**
     * The Domain settings get their own field and are built as a separate step, right after the
     * armor settings.
     */
    public final NihilArmorConfig.Domain nihilDomain;

    /**
     * Sections appear under "items" in construction order. Each nested constructor must pop what
     * it pushes, or later items nest inside earlier ones.
     */
    public ItemsBalanceConfig(ForgeConfigSpec.Builder builder) {
        // Opening the "items" group here puts every item section built below under it.
        builder.push("items");
        this.rubyRing = new ItemConfig.RubyRing(builder);
        this.ominousCrystal = new ItemConfig.OminousCrystal(builder);
        this.jadeAmulet = new ItemConfig.JadeAmulet(builder);
        this.jadeAttunement = new ItemConfig.JadeAttunement(builder);
        this.galeFan = new ItemConfig.GaleFan(builder);
        this.galeMace = new ItemConfig.GaleMace(builder);
        this.galesWake = new ItemConfig.GalesWake(builder);
        this.galeCharge = new ItemConfig.GaleCharge(builder);
        this.sculkHeart = new ItemConfig.SculkHeart(builder);
        this.nihilArmor = new NihilArmorConfig(builder);
        this.nihilDomain = new NihilArmorConfig.Domain(builder);
        // Closing "items" returns the builder to the caller's level, so sections the caller adds
        // later sit beside "items" rather than inside it.
        builder.pop();
    }
}
