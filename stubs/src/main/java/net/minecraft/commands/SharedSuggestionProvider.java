// Stand-in for net.minecraft.commands.SharedSuggestionProvider (host/library type; only what the mod uses).
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import net.minecraft.resources.ResourceLocation;

public interface SharedSuggestionProvider {
    /** Suggests the candidates that start with what has been typed so far. */
    static CompletableFuture<Suggestions> m_82970_(Iterable<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String candidate : candidates) {
            if (candidate.toLowerCase(Locale.ROOT).startsWith(typed)) builder.suggest(candidate);
        }
        return builder.buildFuture();
    }

    /** Suggests the ids whose full form, or path alone, starts with what has been typed so far. */
    static CompletableFuture<Suggestions> m_82926_(Iterable<ResourceLocation> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (ResourceLocation candidate : candidates) {
            if (candidate.toString().startsWith(typed) || candidate.m_135815_().startsWith(typed)) builder.suggest(candidate.toString());
        }
        return builder.buildFuture();
    }
}
