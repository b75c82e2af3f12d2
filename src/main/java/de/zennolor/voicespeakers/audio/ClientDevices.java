/*
 * Keeps client-side lists of the loaded party light block entities, split by whether their type is
 * fog. Add, remove, the fog and light copies and clear all hold the class lock.
 */
package de.zennolor.voicespeakers.audio;

import de.zennolor.voicespeakers.block.PartyLightBlockEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Client-side: the party devices currently loaded, fog machines and lights
 * kept apart.
 */
public final class ClientDevices {

    private ClientDevices() {}

    private static final List<PartyLightBlockEntity> FOG = new ArrayList<>();
    private static final List<PartyLightBlockEntity> LIGHTS = new ArrayList<>();

    public static synchronized void add(PartyLightBlockEntity device) {
        List<PartyLightBlockEntity> list = device.type().isFog() ? FOG : LIGHTS;
        // A duplicate add is ignored, so registering a device twice leaves one entry.
        if (!list.contains(device)) list.add(device);
    }

    public static synchronized void remove(PartyLightBlockEntity device) {
        // Removing from both lists works without asking the device for its type again.
        FOG.remove(device);
        LIGHTS.remove(device);
    }

    /** Only copies while there is something to copy. */
    public static synchronized List<PartyLightBlockEntity> fogMachines() {
        // An empty result is the shared immutable List.of(); otherwise the caller gets a snapshot
        // copy.
        return FOG.isEmpty() ? List.of() : new ArrayList<>(FOG);
    }

    public static synchronized List<PartyLightBlockEntity> lights() {
        // A snapshot like fogMachines(), so a later add or remove cannot disturb the caller's loop.
        return LIGHTS.isEmpty() ? List.of() : new ArrayList<>(LIGHTS);
    }

    public static synchronized void clear() {
        FOG.clear();
        LIGHTS.clear();
    }
}
