package com.renvivel.goeticlegacy.common.prefab.catalog;

/**
 * State of one catalog entry. Only AVAILABLE entries can be loaded, listed or deployed; the others
 * stay in the catalog so that a broken or disabled template is reported instead of vanishing.
 */
public enum CatalogStatus {
    AVAILABLE,
    /** The metadata sets enabled to false. */
    DISABLED,
    /** A mod named in requiredMods is not loaded. */
    MISSING_DEPENDENCY,
    /** The metadata could not be read or holds an invalid value. */
    INVALID_META,
    /** The structure file could not be read, or its size is not positive on every axis. */
    INVALID_STRUCTURE,
    /** Another file resolved to the same TemplateId. */
    DUPLICATE_ID
}
