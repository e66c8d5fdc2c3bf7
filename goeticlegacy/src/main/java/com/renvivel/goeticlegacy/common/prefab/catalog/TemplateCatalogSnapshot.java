package com.renvivel.goeticlegacy.common.prefab.catalog;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

/**
 * Immutable view of the catalog as published by one reload. Each publish carries a revision one
 * higher than the last, so readers can tell that a reload happened. Templates are listed in id
 * order.
 */
public final class TemplateCatalogSnapshot {
    public static final TemplateCatalogSnapshot EMPTY = new TemplateCatalogSnapshot(0L, Map.of());

    private final long revision;
    private final Map<TemplateId, TemplateDescriptor> entries;
    private final List<TemplateDescriptor> templates;
    private final List<TemplateDescriptor> available;

    public TemplateCatalogSnapshot(long revision, Map<TemplateId, TemplateDescriptor> entries) {
        this.revision = revision;
        Map<TemplateId, TemplateDescriptor> sorted = new TreeMap<>(entries);
        this.entries = java.util.Collections.unmodifiableMap(sorted);
        this.templates = List.copyOf(sorted.values());
        this.available = this.templates.stream().filter(TemplateDescriptor::isAvailable).toList();
    }

    public long revision() {
        return revision;
    }

    @Nullable
    public TemplateDescriptor get(TemplateId id) {
        return id == null ? null : entries.get(id);
    }

    /** Every entry, whatever its status. */
    public List<TemplateDescriptor> templates() {
        return templates;
    }

    /** Only the AVAILABLE entries. */
    public List<TemplateDescriptor> availableTemplates() {
        return available;
    }

    public int size() {
        return entries.size();
    }
}
