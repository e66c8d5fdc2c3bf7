package com.renvivel.goeticlegacy.common.prefab.storage;

import java.io.IOException;

/**
 * A recoverable signal that template import has not yet produced durable content.
 */
public final class TemplateImportPendingException extends IOException {
    /**
     * Extends IOException, so existing IOException handlers catch it, and the caller can retry
     * later.
     */
    public TemplateImportPendingException() {
        super("Template import is still in progress; try again shortly");
    }
}
