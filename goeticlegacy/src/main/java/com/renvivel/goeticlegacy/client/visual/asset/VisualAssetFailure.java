/*
 * Turns a load error into a plain record holding the asset id, the generation, the innermost
 * exception's class name and its message.
 */
package com.renvivel.goeticlegacy.client.visual.asset;

import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import net.minecraft.resources.ResourceLocation;

public record VisualAssetFailure(ResourceLocation assetId, long generation, String exceptionType, String message) {
    static VisualAssetFailure from(ResourceLocation assetId, long generation, Throwable error) {
        Throwable cause = error;
        // Peels off CompletionException and ExecutionException wrappers. For example, a
        // CompletionException around an IOException yields java.io.IOException and that
        // exception's message.
        while (cause.getCause() != null && (cause instanceof CompletionException || cause instanceof ExecutionException))
            cause = cause.getCause();
        // A null or blank message is recorded as "No error message".
        String detail = cause.getMessage();
        return new VisualAssetFailure(assetId, generation, cause.getClass().getName(),
                detail == null || detail.isBlank() ? "No error message" : detail);
    }
}
