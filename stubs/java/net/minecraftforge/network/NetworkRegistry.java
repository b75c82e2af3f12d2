/* Host stand-in for Forge's NetworkRegistry (see README): creates channels and keeps them by name. */
package net.minecraftforge.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkRegistry {
    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new ConcurrentHashMap<>();

    private NetworkRegistry() {}

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
                                                 Predicate<String> clientAcceptedVersions,
                                                 Predicate<String> serverAcceptedVersions) {
        SimpleChannel channel = new SimpleChannel(name, networkProtocolVersion, clientAcceptedVersions, serverAcceptedVersions);
        if (CHANNELS.putIfAbsent(name, channel) != null) throw new IllegalArgumentException("Network channel " + name + " already registered.");
        return channel;
    }

    /** The channel of that name, or null. */
    public static SimpleChannel channel(ResourceLocation name) {
        return CHANNELS.get(name);
    }

    /**
     * The connection handshake, both sides in this one process: true if every channel's client
     * accepts the server's version and the server accepts the client's.
     */
    public static boolean handshake() {
        for (SimpleChannel c : CHANNELS.values()) {
            if (!c.versionsAccepted()) return false;
        }
        return true;
    }
}
