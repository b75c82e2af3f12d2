/* Host stand-in for Forge's SimpleChannel (see README): encodes, decodes and handles messages in-process. */
package net.minecraftforge.network.simple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import host.Sides;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleChannel.class);

    private record Message<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                              Optional<NetworkDirection> direction) {}

    private final ResourceLocation name;
    private final Supplier<String> version;
    private final Predicate<String> clientAccepted;
    private final Predicate<String> serverAccepted;
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();
    private final List<Class<?>> types = new ArrayList<>();

    public SimpleChannel(ResourceLocation name, Supplier<String> version, Predicate<String> clientAccepted,
                         Predicate<String> serverAccepted) {
        this.name = name;
        this.version = version;
        this.clientAccepted = clientAccepted;
        this.serverAccepted = serverAccepted;
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                                    Optional<NetworkDirection> direction) {
        if (index < 0 || index > 255) throw new IllegalArgumentException("Invalid message index " + index);
        if (byIndex.containsKey(index) || byType.containsKey(type)) {
            throw new IllegalArgumentException("Duplicate message " + index + " / " + type.getName() + " on " + name);
        }
        Message<M> m = new Message<>(index, type, encoder, decoder, handler, direction);
        byIndex.put(index, m);
        byType.put(type, m);
        types.add(type);
    }

    /** The registered message classes in registration order. */
    public List<Class<?>> messageTypes() {
        return List.copyOf(types);
    }

    public ResourceLocation getName() {
        return name;
    }

    /** Both sides run this version here: the client must accept it and so must the server. */
    public boolean versionsAccepted() {
        String v = version.get();
        return clientAccepted.test(v) && serverAccepted.test(v);
    }

    /** Client to server: handled now with the client's server player as sender. */
    public <M> void sendToServer(M message) {
        // The message is encoded, decoded and handled at once on the calling thread, with no
        // connection; Forge sends it over the client's connection, and the server handles it later
        // on its network thread.
        receive(encode(message), NetworkDirection.PLAY_TO_SERVER);
    }

    /** Server to the target's players, through each player's connection. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        target.send(toVanillaPacket(message, target.getDirection()));
    }

    /** A packet that, when handled on its receiving side, decodes and handles the message. */
    public <M> Packet<?> toVanillaPacket(M message, NetworkDirection direction) {
        // Forge wraps the payload in a vanilla custom-payload packet named by the channel; this
        // stub returns its own ChannelPacket, which holds the channel object and hands the bytes
        // straight back to it.
        return new ChannelPacket(this, encode(message), direction);
    }

    @SuppressWarnings("unchecked")
    private <M> byte[] encode(M message) {
        Message<M> m = (Message<M>) byType.get(message.getClass());
        if (m == null) throw new IllegalArgumentException("Invalid message " + message.getClass().getName() + " on " + name);
        FriendlyByteBuf buf = new FriendlyByteBuf();
        buf.writeByte(m.index);
        m.encoder.accept(message, buf);
        return buf.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private <M> void receive(byte[] bytes, NetworkDirection direction) {
        FriendlyByteBuf buf = new FriendlyByteBuf(bytes);
        Message<M> m = (Message<M>) byIndex.get((int) buf.readUnsignedByte());
        if (m == null) {
            LOGGER.error("Received invalid message on channel {}", name);
            return;
        }
        if (m.direction.isPresent() && m.direction.get() != direction) {
            LOGGER.error("Received message {} on {} in the wrong direction {}", m.type.getSimpleName(), name, direction);
            return;
        }
        M message = m.decoder.apply(buf);
        NetworkEvent.Context context = new NetworkEvent.Context(direction,
            direction.isServerbound() ? Sides.clientPlayer.get() : null);
        m.handler.accept(message, () -> context);
        if (!context.getPacketHandled()) LOGGER.warn("Message {} on {} was not marked handled", m.type.getSimpleName(), name);
    }

    /** The channel's payload as a game packet; the listener argument is not needed in-process. */
    public static final class ChannelPacket implements Packet<Object> {
        private final SimpleChannel channel;
        private final byte[] payload;
        private final NetworkDirection direction;

        ChannelPacket(SimpleChannel channel, byte[] payload, NetworkDirection direction) {
            this.channel = channel;
            this.payload = payload;
            this.direction = direction;
        }

        @Override
        public void m_5797_(Object listener) {
            channel.receive(payload, direction);
        }
    }
}
