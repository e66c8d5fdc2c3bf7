// Stand-in for net.minecraft.client.CameraType (host/library type; only what the mod uses).
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON(true), THIRD_PERSON_BACK(false), THIRD_PERSON_FRONT(false);

    private final boolean firstPerson;

    CameraType(boolean firstPerson) {
        this.firstPerson = firstPerson;
    }

    public boolean m_90612_() {
        return firstPerson;
    }

    public boolean isFirstPerson() {
        return m_90612_();
    }
}
