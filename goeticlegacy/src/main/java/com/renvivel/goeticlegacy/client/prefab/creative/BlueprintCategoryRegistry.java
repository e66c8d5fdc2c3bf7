package com.renvivel.goeticlegacy.client.prefab.creative;

import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabRarity;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Реестр категорий чертежей для креативной вкладки.
 */
public final class BlueprintCategoryRegistry {

    /**
     * Index order is the display order on the bar and the order the defaults were registered.
     */
    public static final List<BlueprintCategory> CATEGORIES = new ArrayList<>();

    /**
     * Если true и ни одна категория не выбрана, показываются все предметы.
     * Если false и ни одна категория не выбрана, автоматически выбирается первая категория.
     */
    public static boolean showAllWhenNoneSelected = true;

    private BlueprintCategoryRegistry() {
    }

    /**
     * Создаёт и регистрирует категорию.
     * 
     * @param displayName название для отображения
     * @param icon иконка
     * @param filter предикат для фильтрации стеков предметов
     * @return созданная категория
     */
    public static BlueprintCategory create(Component displayName, ItemStack icon, Predicate<ItemStack> filter) {
        BlueprintCategory category = new BlueprintCategory(displayName, icon, filter);
        CATEGORIES.add(category);
        return category;
    }

    /**
     * Фильтрует список предметов на основе активных категорий.
     * Логика фильтрации:
     * - Если ни одна категория не выбрана (enabled): показать все (если showAllWhenNoneSelected),
     *   иначе выбрать первую категорию
     * - Если хотя бы одна категория выбрана: показать все предметы, подходящие к хотя бы одной выбранной категории 
     *   (объединение, union)
     * - Порядок сохраняется относительно allItems
     * 
     * @param allItems полный список предметов
     * @return отфильтрованный список
     */
    public static List<ItemStack> filterItems(List<ItemStack> allItems) {
        List<BlueprintCategory> enabled = CATEGORIES.stream()
                .filter(BlueprintCategory::isEnabled)
                .toList();
        if (enabled.isEmpty()) {
            // Returns the input list itself, not a copy, when nothing is filtered.
            if (showAllWhenNoneSelected || CATEGORIES.isEmpty()) {
                return allItems;
            }
            // Select first category by default
            BlueprintCategory first = CATEGORIES.get(0);
            // Side effect: filtering can change selection state, which the bar shows on its next
            // frame.
            first.setEnabled(true);
            enabled = List.of(first);
        }

        // LinkedHashSet keeps the order of allItems and drops duplicates by ItemStack identity,
        // since ItemStack does not override equals.
        Set<ItemStack> result = new LinkedHashSet<>();
        for (ItemStack stack : allItems) {
            for (BlueprintCategory cat : enabled) {
                if (cat.test(stack)) {
                    result.add(stack);
                    break; // достаточно совпадения с одной категорией
                }
            }
        }
        // The result is immutable.
        return List.copyOf(result);
    }

    /**
     * Сбрасывает выбор всех категорий.
     */
    public static void clearAllSelections() {
        CATEGORIES.forEach(cat -> cat.setEnabled(false));
    }

    /**
     * Проверяет, является ли данная категория единственной выбранной.
     */
    public static boolean isOnlyEnabled(BlueprintCategory category) {
        // A disabled category is never the only enabled one, even when no category is enabled.
        if (!category.isEnabled()) {
            return false;
        }
        int enabled = 0;
        for (BlueprintCategory cat : CATEGORIES) {
            if (cat.isEnabled()) {
                enabled++;
                // Stops at the second enabled category; no full count is needed.
                if (enabled > 1) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Регистрирует все категории по умолчанию.
     * Включает: отключённые, все непустые чертежи, стартовые и все редкости, кроме INITIATE.
     */
    public static void registerDefaults() {
        // Guard makes repeated calls register nothing, so the defaults are never duplicated.
        if (!CATEGORIES.isEmpty()) {
            return;
        }

        create(
                Component.m_237115_("blueprint_category.goeticlegacy.disabled"),
                createDisabledIconStack(),
                stack -> {
                    if (!(stack.m_41720_() instanceof PrefabBlueprintItem)) {
                        return false;
                    }
                    return PrefabBlueprintItem.isDisabled(stack);
                }
        ).setAccentColor(0xCC888888);

        create(
                Component.m_237115_("blueprint_category.goeticlegacy.prefab"),
                createIconStack(PrefabRarity.COMMON),
                stack -> {
                    if (!(stack.m_41720_() instanceof PrefabBlueprintItem)) {
                        return false;
                    }
                    // Any non-EMPTY state counts, so this category spans every rarity.
                    return PrefabBlueprintItem.getState(stack) != PrefabBlueprintItem.BlueprintState.EMPTY;
                }
        ).setAccentColor(0xCCFFFFFF);

        create(
                Component.m_237115_("blueprint_category.goeticlegacy.starter"),
                createIconStack(PrefabRarity.INITIATE),
                stack -> {
                    if (!(stack.m_41720_() instanceof PrefabBlueprintItem)) {
                        return false;
                    }
                    return PrefabBlueprintItem.isStarter(stack);
                }
        ).setAccentColor(0xCCFFFFFF);

        for (PrefabRarity rarity : PrefabRarity.values()) {
            // INITIATE gets no rarity button of its own; the starter category uses its icon
            // instead.
            if (rarity == PrefabRarity.INITIATE) {
                continue;
            }

            create(
                    rarity.getDisplayName(),
                    createIconStack(rarity),
                    stack -> {
                        if (!(stack.m_41720_() instanceof PrefabBlueprintItem)) {
                            return false;
                        }
                        // Empty blueprints are excluded before the rarity is read, the same as in
                        // the prefab category.
                        if (PrefabBlueprintItem.getState(stack) == PrefabBlueprintItem.BlueprintState.EMPTY) {
                            return false;
                        }
                        return PrefabBlueprintItem.getEffectivePrefabRarity(stack) == rarity;
                    }
            ).setAccentColor(rarityToColor(rarity));
        }
    }

    /**
     * Возвращает accent-цвет (ARGB) для редкости.
     */
    private static int rarityToColor(PrefabRarity rarity) {
        // Alpha 0xCC matches the accents set above; the switch covers every PrefabRarity, so
        // adding a constant without a case breaks compilation.
        return switch (rarity) {
            case INITIATE -> 0xCCFFFFFF;        // #FFFFFF
            case COMMON -> 0xCCAAAAAA;          // #AAAAAA
            case UNCOMMON -> 0xCC55FF55;        // #55FF55
            case RARE -> 0xCC5555FF;            // #5555FF
            case EPIC -> 0xCCFFAA00;            // #FFAA00
            case TRANSCENDENT -> 0xCCFF55FF;    // #FF55FF
        };
    }

    /**
     * Builds a READY blueprint with the given rarity just for drawing the icon; it is never placed
     * among the filtered items.
     */
    private static ItemStack createIconStack(PrefabRarity rarity) {
        ItemStack stack = new ItemStack(ModItems.PREFAB_BLUEPRINT.get());
        CompoundTag tag = stack.m_41784_();
        tag.m_128405_("State", PrefabBlueprintItem.BlueprintState.READY.getValue());
        tag.m_128359_("Rarity", rarity.getSerializedName());
        return stack;
    }

    private static ItemStack createDisabledIconStack() {
        ItemStack stack = new ItemStack(ModItems.PREFAB_BLUEPRINT.get());
        CompoundTag tag = stack.m_41784_();
        tag.m_128405_("State", PrefabBlueprintItem.BlueprintState.READY.getValue());
        tag.m_128359_("Rarity", PrefabRarity.COMMON.getSerializedName());
        PrefabBlueprintItem.setDisabled(stack, true);
        return stack;
    }
}
