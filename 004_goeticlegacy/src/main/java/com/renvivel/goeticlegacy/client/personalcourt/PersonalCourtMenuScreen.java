/*
 * Opens the client settings screen on the personal court settings page, and remains only as a
 * deprecated, removal-scheduled alias for that screen.
 */
package com.renvivel.goeticlegacy.client.personalcourt;

import com.renvivel.goeticlegacy.client.gui.settings.ClientSettingsScreen;
import com.renvivel.goeticlegacy.client.gui.settings.PersonalCourtSettingsPage;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@Deprecated(forRemoval = true)
@OnlyIn(Dist.CLIENT)
public final class PersonalCourtMenuScreen extends ClientSettingsScreen {
    public PersonalCourtMenuScreen() { super(PersonalCourtSettingsPage.ID); }
}
