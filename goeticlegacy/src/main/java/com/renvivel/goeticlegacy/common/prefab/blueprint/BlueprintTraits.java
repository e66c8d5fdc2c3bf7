/*
 * Holds per-blueprint flags for origin, template name and deployment behaviour, with one factory
 * per origin and copy methods that change a single aspect. A null templateName becomes the empty
 * string. firstDeploymentPending starts true for STARTER and PREFAB and false for CAPTURED and
 * SYSTEM. BlueprintRecord.withDeployment clears it through consumeFirstDeployment.
 */
package com.renvivel.goeticlegacy.common.prefab.blueprint;

import java.util.Objects;

public record BlueprintTraits(
        BlueprintOrigin origin,
        String templateName,
        boolean directActivate,
        boolean oneUse,
        boolean firstDeploymentPending) {
    public BlueprintTraits {
        Objects.requireNonNull(origin, "origin");
        templateName = Objects.requireNonNullElse(templateName, "");
    }

    public static BlueprintTraits starter(String templateName, boolean oneUse) {
        return new BlueprintTraits(BlueprintOrigin.STARTER, templateName, true, oneUse, true);
    }

    public static BlueprintTraits prefab(String templateName) {
        return new BlueprintTraits(BlueprintOrigin.PREFAB, templateName, false, false, true);
    }

    public static BlueprintTraits captured() {
        return new BlueprintTraits(BlueprintOrigin.CAPTURED, "", false, false, false);
    }

    public static BlueprintTraits system() {
        return new BlueprintTraits(BlueprintOrigin.SYSTEM, "", false, false, false);
    }

    /**
     * A Catalog reference yields prefab traits named after its template path; Blob, Manifest and
     * Missing all yield captured traits.
     */
    public static BlueprintTraits infer(StructureRef structure) {
        if (structure instanceof StructureRef.Catalog catalog) {
            return prefab(catalog.templateId().path());
        }
        return captured();
    }

    public BlueprintTraits withRuntimeFlags(boolean newDirectActivate, boolean newOneUse) {
        return new BlueprintTraits(origin, templateName, newDirectActivate, newOneUse, firstDeploymentPending);
    }

    /**
     * Returns the same instance once the flag is already cleared, so later deployments leave the
     * traits unchanged.
     */
    public BlueprintTraits consumeFirstDeployment() {
        if (!firstDeploymentPending) {
            return this;
        }
        return new BlueprintTraits(origin, templateName, directActivate, oneUse, false);
    }

    public boolean isInitialDeploymentPending() {
        // The flag counts only for PREFAB and STARTER origins, so CAPTURED traits built with the
        // flag set still report false.
        return firstDeploymentPending && (origin == BlueprintOrigin.PREFAB || origin == BlueprintOrigin.STARTER);
    }
}
