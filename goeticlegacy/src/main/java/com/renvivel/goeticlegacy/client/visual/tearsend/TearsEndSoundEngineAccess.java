/*
 * Engine hooks that let the filter attach to, or clear, sound sources.
 */
package com.renvivel.goeticlegacy.client.visual.tearsend;

public interface TearsEndSoundEngineAccess {
	void goeticlegacy$attachTearsEndExistingSources();

	void goeticlegacy$clearTearsEndSources();
}
