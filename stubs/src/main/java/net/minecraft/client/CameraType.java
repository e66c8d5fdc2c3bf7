// Stand-in for net.minecraft.client.CameraType (host/library type; only what the mod uses).
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON(true, false), THIRD_PERSON_BACK(false, false), THIRD_PERSON_FRONT(false, true);

    private final boolean firstPerson;
    private final boolean mirrored;

    CameraType(boolean firstPerson, boolean mirrored) {
        this.firstPerson = firstPerson;
        this.mirrored = mirrored;
    }

    public boolean m_90612_() {
        return firstPerson;
    }

    public boolean isFirstPerson() {
        return m_90612_();
    }

    /** cycle: the camera type the perspective key moves to from this one (after the front view, first person). */
    public CameraType next() {
        return values()[(ordinal() + 1) % values().length];
    }

    /** The front view: the detached camera looks back at the player. */
    public boolean m_90613_() {
        return mirrored;
    }
}
