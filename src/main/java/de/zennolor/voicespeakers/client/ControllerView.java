/*
 * The part of a screen that shows a speaker controller: ClientHooks hands a fresh
 * ControllerInfoS2C to the open view of the same controller instead of opening a new screen.
 */
package de.zennolor.voicespeakers.client;

import de.zennolor.voicespeakers.network.ControllerInfoS2C;

import net.minecraft.core.BlockPos;

/** A screen showing one speaker controller. */
public interface ControllerView {

    /** The controller this view shows. */
    BlockPos controllerPos();

    /** Server pushed fresh state for that controller. */
    void update(ControllerInfoS2C info);
}
