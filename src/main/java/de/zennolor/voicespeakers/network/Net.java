/*
 * Holds the mod's one message channel, registers every packet type on it, and offers helpers that
 * the message handlers share. Position lists go through writePositions and readPositions, so both
 * ends agree on a count followed by packed longs. inEditRange is the per-block permission test the
 * bulk settings handlers call, and reportSkipped tells the player what those handlers refused.
 * register must run before any message is sent, because the channel only knows the types it lists.
 */
package de.zennolor.voicespeakers.network;

import de.zennolor.voicespeakers.audio.ControllerNetwork;
import de.zennolor.voicespeakers.item.PickerRemoteItem;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Network channel and shared helpers.
 */
public final class Net {

    /**
     * Both accept predicates compare the peer's version string with this one by equality, so a
     * client and server holding different values refuse each other. Change it whenever the message
     * list or any wire format changes.
     */
    private static final String PROTOCOL = "28";

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        new ResourceLocation("voicespeakers", "main"),
        () -> PROTOCOL,
        PROTOCOL::equals,
        PROTOCOL::equals);

    /** Maximum target positions a single network packet may declare. */
    public static final int MAX_TARGETS = 16384;

    /**
     * Kept squared so inEditRange can compare it with a squared distance directly; 16 * 16 = 256,
     * which is a 16-block radius.
     */
    private static final double DIRECT_RANGE_SQR = 16.0 * 16.0;

    private Net() {}

    /** Writes a length-prefixed, range-capped list of packed block positions. */
    public static void writePositions(FriendlyByteBuf buf, long[] positions) {
        // Only the first MAX_TARGETS entries are sent, and the count written matches what follows;
        // a 20000-entry array goes out as 16384 positions.
        int n = Math.min(positions.length, MAX_TARGETS);
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            buf.writeLong(positions[i]);
        }
    }

    /** Reads a position list, capping absurd lengths from tampered packets. */
    public static long[] readPositions(FriendlyByteBuf buf) {
        // The declared count is capped before the array is allocated, so a claimed count of one
        // million allocates at most 16384 longs.
        int n = Math.min(buf.m_130242_(), MAX_TARGETS);
        long[] positions = new long[n];
        for (int i = 0; i < n; i++) {
            positions[i] = buf.readLong();
        }
        return positions;
    }

    /**
     * True if a player may edit the block entity at {@code pos}: it must
     * be a loaded block in the player's own world, and within 16 blocks of
     * the player, reachable through a nearby controller, or selected on the
     * held picker remote.
     */
    public static boolean inEditRange(ServerPlayer player, BlockPos pos) {
        // This level test runs first, so the distance, controller and remote checks only run for
        // positions that the player's own level accepts.
        if (!player.m_284548_().m_46749_(pos)) return false;
        // The three routes are tried cheapest first and stop at the first one that passes; a
        // squared distance of 100 (10 blocks) is within 256, so the controller and remote lookups
        // are skipped.
        return player.m_20238_(Vec3.m_82512_(pos)) <= DIRECT_RANGE_SQR
            || ControllerNetwork.controlledFromNear(player, pos)
            || PickerRemoteItem.holdsSelected(player, pos);
    }

    /** Tells the player how many targets in a batched action were filtered out. */
    public static void reportSkipped(ServerPlayer player, int skipped, int total,
                                      String deniedOwner, String kind) {
        // Nothing is sent when every target was accepted.
        if (skipped <= 0) return;
        // The owner is named only when exactly one target was sent and it was refused. With kind
        // "speaker", 3 refused out of 10 gives "3 speaker(s) skipped - they belong to other
        // players".
        Component message = (skipped == 1 && total == 1)
            ? Component.m_237113_("This " + kind + " belongs to " + deniedOwner)
            : Component.m_237113_(skipped + " " + kind
                + "(s) skipped - they belong to other players");
        player.m_5661_(message, true);
    }

    public static void register() {
        // Message ids are handed out in call order from 0, so AudioFrameC2S gets 0 and
        // FogSettingsC2S gets 22. Inserting or reordering a line shifts every later id, so both
        // sides must run the same list and share the PROTOCOL value.
        int id = 0;
        // The direction argument limits each type to one way: PLAY_TO_SERVER for client requests
        // and PLAY_TO_CLIENT for server updates.
        CHANNEL.registerMessage(id++, AudioFrameC2S.class, AudioFrameC2S::encode,
            AudioFrameC2S::decode, AudioFrameC2S::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, BroadcastControlC2S.class, BroadcastControlC2S::encode,
            BroadcastControlC2S::decode, BroadcastControlC2S::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, SpeakerSettingsC2S.class, SpeakerSettingsC2S::encode,
            SpeakerSettingsC2S::decode, SpeakerSettingsC2S::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, BroadcastStatusS2C.class, BroadcastStatusS2C::encode,
            BroadcastStatusS2C::decode, BroadcastStatusS2C::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, AudioFrameS2C.class, AudioFrameS2C::encode,
            AudioFrameS2C::decode, AudioFrameS2C::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, SessionTargetsS2C.class, SessionTargetsS2C::encode,
            SessionTargetsS2C::decode, SessionTargetsS2C::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, BeatInfoC2S.class, BeatInfoC2S::encode,
            BeatInfoC2S::decode, BeatInfoC2S::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, BeatSettingsC2S.class, BeatSettingsC2S::encode,
            BeatSettingsC2S::decode, BeatSettingsC2S::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, Mp3SettingsC2S.class, Mp3SettingsC2S::encode,
            Mp3SettingsC2S::decode, Mp3SettingsC2S::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, Mp3EngraveC2S.class, Mp3EngraveC2S::encode,
            Mp3EngraveC2S::decode, Mp3EngraveC2S::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, Mp3StateS2C.class, Mp3StateS2C::encode,
            Mp3StateS2C::decode, Mp3StateS2C::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, PartyLightPowerS2C.class, PartyLightPowerS2C::encode,
            PartyLightPowerS2C::decode, PartyLightPowerS2C::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, PartyLightSettingsC2S.class, PartyLightSettingsC2S::encode,
            PartyLightSettingsC2S::decode, PartyLightSettingsC2S::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, ControllerInfoS2C.class, ControllerInfoS2C::encode,
            ControllerInfoS2C::decode, ControllerInfoS2C::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, ControllerSettingsC2S.class, ControllerSettingsC2S::encode,
            ControllerSettingsC2S::decode, ControllerSettingsC2S::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, ControllerGroupC2S.class, ControllerGroupC2S::encode,
            ControllerGroupC2S::decode, ControllerGroupC2S::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, LightRotationC2S.class, LightRotationC2S::encode,
            LightRotationC2S::decode, LightRotationC2S::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, LightStateS2C.class, LightStateS2C::encode,
            LightStateS2C::decode, LightStateS2C::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, LightControllerInfoS2C.class, LightControllerInfoS2C::encode,
            LightControllerInfoS2C::decode, LightControllerInfoS2C::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, LightControllerC2S.class, LightControllerC2S::encode,
            LightControllerC2S::decode, LightControllerC2S::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, HighlightC2S.class, HighlightC2S::encode,
            HighlightC2S::decode, HighlightC2S::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, HighlightS2C.class, HighlightS2C::encode,
            HighlightS2C::decode, HighlightS2C::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, FogSettingsC2S.class, FogSettingsC2S::encode,
            FogSettingsC2S::decode, FogSettingsC2S::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER));
    }
}
