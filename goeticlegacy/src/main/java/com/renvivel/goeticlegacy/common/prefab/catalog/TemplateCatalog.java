package com.renvivel.goeticlegacy.common.prefab.catalog;

/** Source of the current immutable catalog snapshot. */
public interface TemplateCatalog {
    TemplateCatalogSnapshot snapshot();
}
