/* Host stand-in for Minecraft's GameRenderer (see README): holds the main camera. */
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();

    /** getMainCamera. */
    public Camera m_109153_() {
        return mainCamera;
    }
}
