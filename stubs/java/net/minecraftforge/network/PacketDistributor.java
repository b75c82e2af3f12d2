/* Host stand-in for Forge's PacketDistributor (see README): who receives a server-to-client message. */
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

public class PacketDistributor<T> {
    /** One player. */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>((dist, player) -> {
        // A null player gives no receivers here, whereas Forge's PLAYER target dereferences the
        // supplied player when sending and throws on null.
        ServerPlayer p = player.get();
        return p == null ? List.of() : List.of(p);
    });

    /** The entity itself if it is a player, and every player whose view reaches the entity's chunk. */
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>((dist, entity) -> {
        Entity e = entity.get();
        List<ServerPlayer> out = new ArrayList<>();
        if (e instanceof ServerPlayer self) out.add(self);
        if (e != null && e.m_9236_() instanceof ServerLevel level) {
            ChunkPos chunk = new ChunkPos(new BlockPos((int) Math.floor(e.m_20185_()), 0, (int) Math.floor(e.m_20189_())));
            // Receivers are the players whose view covers the entity's chunk; Forge sends instead
            // to the players its chunk map's entity tracker lists as tracking the entity.
            for (ServerPlayer p : level.m_7726_().f_8325_.m_183262_(chunk, false)) {
                if (p != e) out.add(p);
            }
        }
        return out;
    });

    private final BiFunction<PacketDistributor<T>, Supplier<T>, List<ServerPlayer>> receivers;

    private PacketDistributor(BiFunction<PacketDistributor<T>, Supplier<T>, List<ServerPlayer>> receivers) {
        this.receivers = receivers;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(() -> receivers.apply(this, input), NetworkDirection.PLAY_TO_CLIENT);
    }

    public static class PacketTarget {
        private final Supplier<List<ServerPlayer>> receivers;
        private final NetworkDirection direction;

        PacketTarget(Supplier<List<ServerPlayer>> receivers, NetworkDirection direction) {
            this.receivers = receivers;
            this.direction = direction;
        }

        public NetworkDirection getDirection() {
            return direction;
        }

        /** Hands the packet to each receiver's connection. */
        public void send(Packet<?> packet) {
            for (ServerPlayer p : receivers.get()) p.f_8906_.m_9829_(packet);
        }
    }
}
