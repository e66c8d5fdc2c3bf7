package com.renvivel.goeticlegacy.client.prefab.creative;

import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Простая категория чертежей для креативной вкладки.
 * Категория задаётся именем, иконкой и предикатом фильтрации.
 * Фильтрация выполняется напрямую по предикату над стеками предметов.
 */
public class BlueprintCategory {

    /**
     * Constructor argument is stored as given; every filter, sort or draw step reads this same
     * object rather than a copy.
     */
    private final Component displayName;
    private final ItemStack icon;
    private final Predicate<ItemStack> filter;
    /**
     * Starts false, so a new category stays unselected until the bar or the registry enables it.
     */
    private boolean enabled;
    @Nullable
    private Integer accentColor;
    @Nullable
    private net.minecraft.resources.ResourceLocation texture;

    /**
     * Создаёт категорию с именем, иконкой и предикатом фильтрации.
     *
     * @param displayName отображаемое имя категории
     * @param icon иконка для отображения
     * @param filter предикат для фильтрации стеков предметов
     */
    public BlueprintCategory(Component displayName, ItemStack icon, Predicate<ItemStack> filter) {
        this.displayName = displayName;
        this.icon = icon;
        this.filter = filter;
        this.enabled = false;
        this.accentColor = null;
        this.texture = null;
    }

    public Component getDisplayName() {
        return displayName;
    }

    public ItemStack getIcon() {
        return icon;
    }

    /**
     * Проверяет, соответствует ли предмет категории.
     * Возвращает результат предиката фильтрации.
     */
    public boolean test(ItemStack stack) {
        return filter.test(stack);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Nullable
    public Integer getAccentColor() {
        return accentColor;
    }

    /**
     * Устанавливает accent-цвет категории (ARGB).
     */
    public BlueprintCategory setAccentColor(@Nullable Integer accentColor) {
        this.accentColor = accentColor;
        return this;
    }

    @Nullable
    public net.minecraft.resources.ResourceLocation getTexture() {
        return texture;
    }

    /**
     * Устанавливает текстуру иконки категории.
     */
    public BlueprintCategory setTexture(@Nullable net.minecraft.resources.ResourceLocation texture) {
        this.texture = texture;
        return this;
    }
}
