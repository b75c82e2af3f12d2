/* Host stand-in for Minecraft's CameraType (see README): the camera perspective. */
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON(true);

    private final boolean firstPerson;

    CameraType(boolean firstPerson) {
        this.firstPerson = firstPerson;
    }

    /** isFirstPerson. */
    public boolean m_90612_() {
        return firstPerson;
    }
}
