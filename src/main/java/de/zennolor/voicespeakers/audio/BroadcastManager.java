/*
 * Tracks one broadcast session per player and relays that player's audio frames to the clients
 * that should hear them. start creates a session, and calling it again retargets the running one.
 * stop, logout, shutdown or a three-second frame timeout checked in tick removes it. tick also
 * snapshots every player's position and held portable into the volatile listeners list. The single
 * audio thread reads that list every few frames to find who is near a reached speaker or portable.
 * Each client gets a SessionTargetsS2C only when its set changes, and frames go out as one shared
 * packet.
 */
package de.zennolor.voicespeakers.audio;

import de.zennolor.voicespeakers.VoiceSpeakers;
import de.zennolor.voicespeakers.item.Mp3Settings;
import de.zennolor.voicespeakers.network.AudioFrameC2S;
import de.zennolor.voicespeakers.network.AudioFrameS2C;
import de.zennolor.voicespeakers.network.BroadcastStatusS2C;
import de.zennolor.voicespeakers.network.Net;
import de.zennolor.voicespeakers.network.SessionTargetsS2C;
import de.zennolor.voicespeakers.voice.VoiceSpeakersPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server side: which players are broadcasting, which speakers wait for which
 * channel and who is in range of them.
 *
 * <p>Audio frames relay through here. The forwarding runs on its own thread,
 * and clients only get data for speakers and portables in their vicinity.
 */
public final class BroadcastManager {

    /** A session without frames for this long is considered gone. */
    private static final long TIMEOUT_MS = 3000;
    /** Extra distance beyond a speaker's range within which listeners get its audio. */
    private static final double SEND_MARGIN = 16.0;
    /** Frames between two recomputations of the nearby receivers. */
    private static final int NEAR_INTERVAL = 5;

    /**
     * A single daemon thread serialises all forwarding, which is why the audio-thread-only Session
     * fields need no locking; being a daemon, it does not keep the JVM alive on exit.
     */
    private static final ExecutorService AUDIO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "VoiceSpeakers Audio");
        t.setDaemon(true);
        return t;
    });

    /**
     * State of one player's broadcast. Channel, password, outputs and lastFrame are written from
     * server and network threads; the caches below are touched by the audio thread alone.
     */
    private static final class Session {
        final UUID owner;
        final String ownerName;
        final int id;
        final long started = System.currentTimeMillis();
        volatile long lastFrame = System.currentTimeMillis();
        volatile String channel;
        volatile String password;
        volatile int outputs;
        /** Only touched from the audio thread. */
        int sequence;
        /** Snapshot per listener, only touched from the audio thread. */
        final Map<UUID, SessionTargetsS2C> sentTargets = new HashMap<>();
        /** Audio-thread caches of the current receivers and reached speakers. */
        final List<ServerPlayer> receivers = new ArrayList<>();
        List<SpeakerRegistry.Entry> targets = List.of();
        int targetsVersion = -1;
        /**
         * Since this starts as null, the first refreshTargets call always computes the list,
         * whatever version returns.
         */
        String targetsChannel;
        String targetsPassword;
        /**
         * Starts at 0, so the first forwarded frame recomputes the receivers.
         */
        int framesUntilNearCheck;

        /**
         * Recomputes the reached speakers when the registry or the channel or
         * password changed; returns whether it did.
         */
        boolean refreshTargets() {
            // Channel and password are read once into locals, so the comparison and the stored
            // snapshot describe the same values even if start changes them meanwhile.
            int version = SpeakerRegistry.version();
            String ch = channel;
            String pw = password;
            if (version == targetsVersion && ch.equals(targetsChannel) && pw.equals(targetsPassword)) {
                return false;
            }
            List<SpeakerRegistry.Entry> list = new ArrayList<>();
            for (var s : SpeakerRegistry.all()) {
                // Speakers with volume 0 or muted are left out, so they never pull listeners into
                // the receiver set.
                if (s.volume <= 0 || s.muted) continue;
                if (reaches(s)) list.add(s);
            }
            targets = list;
            targetsVersion = version;
            targetsChannel = ch;
            targetsPassword = pw;
            return true;
        }

        Session(ServerPlayer player, int id, String channel, String password) {
            this.owner = player.m_20148_();
            this.ownerName = player.m_36316_().getName();
            this.id = id;
            this.channel = channel;
            this.password = password;
        }

        /** Matches the target's channel; an empty target password accepts any. */
        boolean reaches(String channel, String password) {
            // A session on Party with password x reaches a target on party with no password and
            // one on PARTY with x. It does not reach one with X, because the password compare is
            // case sensitive. A session with an empty channel reaches nothing.
            String ch = this.channel;
            return !ch.isEmpty() && ch.equalsIgnoreCase(channel)
                && (password.isEmpty() || password.equals(this.password));
        }

        boolean reaches(SpeakerRegistry.Entry speaker) {
            return reaches(speaker.channel, speaker.password);
        }

        /**
         * The broadcaster's own portable always plays the broadcast; other
         * portables need their channel enabled and matching.
         */
        boolean reachesMp3(UUID listener, boolean mp3Channels, String mp3Channel, String mp3Password) {
            // mp3Channels is the listener's channel toggle, and an empty mp3Password accepts any
            // session password.
            if (owner.equals(listener)) return true;
            String ch = channel;
            return !ch.isEmpty() && mp3Channels && ch.equalsIgnoreCase(mp3Channel)
                && (mp3Password.isEmpty() || mp3Password.equals(password));
        }
    }

    /** Everything the distance math needs, from the server thread. */
    private record Listener(ServerPlayer player, UUID id, int entityId,
                            ResourceKey<Level> dimension,
                            double x, double y, double z, Mp3Settings mp3) {}

    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();
    /**
     * tick replaces this list as a whole and the audio thread only reads it, so a reader always
     * sees one complete snapshot.
     */
    private static volatile List<Listener> listeners = List.of();
    /**
     * Advanced only when start creates a session, so each new session gets a fresh id that goes
     * into its frames and target messages; retargeting keeps the id.
     */
    private static int nextSessionId = 1;

    private BroadcastManager() {}

    public static boolean isBroadcasting(UUID player) {
        return SESSIONS.containsKey(player);
    }

    /** True when the player's session carries something onto the given channel. */
    public static boolean reaches(UUID owner, String channel, String password) {
        Session session = SESSIONS.get(owner);
        return session != null && session.reaches(channel, password);
    }

    public static void start(ServerPlayer player, String channel, String password, int outputs) {
        // Checks run in order: voice chat present, channel set, then the controller password. The
        // first failure is sent back as the error, and nothing changes.
        if (VoiceSpeakersPlugin.api() == null) {
            sendStatus(player, true, "Simple Voice Chat is missing on this server");
            return;
        }
        if (channel.isEmpty()) {
            sendStatus(player, true, "Enter a channel name first");
            return;
        }
        // Broadcasts to portables only (outputs == 2) skip the controller password check.
        String error = outputs == 2
            ? "" : ControllerNetwork.checkPassword(channel, password);
        // An empty string from checkPassword means the password was accepted.
        if (!error.isEmpty()) {
            sendStatus(player, true, error);
            return;
        }
        Session session = SESSIONS.get(player.m_20148_());
        if (session == null) {
            session = new Session(player, nextSessionId++, channel, password);
            session.outputs = outputs;
            SESSIONS.put(player.m_20148_(), session);
            VoiceSpeakers.LOGGER.info("{} started broadcasting{}", session.ownerName,
                channel.isEmpty() ? "" : " on channel " + channel);
        } else {
            // Already broadcasting: retarget the running session.
            session.channel = channel;
            // Retargeting keeps id, sequence and start time. The cached targets pick up the new
            // channel on the next refreshTargets, because the snapshot no longer matches.
            session.password = password;
            session.outputs = outputs;
        }
        sendStatus(player, true, "");
    }

    public static void stop(ServerPlayer player) {
        end(player.m_20148_());
        sendStatus(player, false, "");
    }

    public static void onLogout(UUID player) {
        end(player);
    }

    /** Snapshots the positions of the connected players and ends timed-out sessions. */
    public static void tick(MinecraftServer server) {
        // With no sessions there is nothing to relay, so the snapshot is emptied instead of being
        // built.
        if (SESSIONS.isEmpty()) {
            listeners = List.of();
            return;
        }
        List<Listener> snapshot = new ArrayList<>();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            // A player whose portable is at volume 0 is recorded with no mp3 settings, so the
            // audio thread treats them like a player without one.
            var mp3 = Mp3Tracker.held(p.m_20148_());
            // A portable with the volume at zero is silent, so there is nothing to carry.
            snapshot.add(new Listener(p, p.m_20148_(), p.m_19879_(), p.m_9236_().m_46472_(),
                p.m_20185_(), p.m_20188_(), p.m_20189_(), mp3 != null && mp3.volume() > 0 ? mp3 : null));
        }
        listeners = snapshot;

        long now = System.currentTimeMillis();
        // Iterates a copy because end removes entries from the map during the loop.
        for (Session session : List.copyOf(SESSIONS.values())) {
            // A session is ended once more than 3000 ms have passed since both its last frame and
            // its start. lastFrame begins at creation time, so a session that never sends a frame
            // ends about three seconds after it started.
            if (now - session.lastFrame > TIMEOUT_MS && now - session.started > TIMEOUT_MS) {
                end(session.owner);
                ServerPlayer p = server.m_6846_().m_11259_(session.owner);
                // The owner, if still online, is told the broadcast stopped.
                if (p != null) sendStatus(p, false, "");
            }
        }
    }

    public static void shutdown() {
        for (UUID owner : List.copyOf(SESSIONS.keySet())) end(owner);
        listeners = List.of();
    }

    public static void sendStatus(ServerPlayer player) {
        sendStatus(player, false, "");
    }

    /**
     * targets counts the non-muted speakers the player's session reaches, and is 0 without a
     * session. Unlike refreshTargets, this count includes speakers at volume 0.
     */
    private static void sendStatus(ServerPlayer player, boolean startReply, String error) {
        Session session = SESSIONS.get(player.m_20148_());
        int targets = 0;
        if (session != null) {
            for (var speaker : SpeakerRegistry.all()) {
                if (speaker.muted || !session.reaches(speaker)) continue;
                targets++;
            }
        }
        // Known controller channels plus the channels of running broadcasts.
        List<String> channels = ControllerNetwork.channelNames();
        for (Session other : SESSIONS.values()) {
            String ch = other.channel;
            // A running broadcast's channel is added only if no listed name matches it
            // case-insensitively, so Party and party appear once. This adds to the list from
            // channelNames, which therefore has to be modifiable.
            if (!ch.isEmpty() && channels.stream().noneMatch(ch::equalsIgnoreCase)) channels.add(ch);
        }
        BroadcastStatusS2C status = new BroadcastStatusS2C(
            VoiceSpeakersPlugin.api() != null,
            session != null,
            targets,
            error,
            startReply,
            SESSIONS.size(),
            channels);
        Net.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), status);
    }

    private static void end(UUID owner) {
        Session ended = SESSIONS.remove(owner);
        if (ended != null) VoiceSpeakers.LOGGER.info("{} stopped broadcasting", ended.ownerName);
    }

    /* ---------------------------------------------------------------------
     * Networking threads
     * --------------------------------------------------------------------- */

    public static void onFrame(ServerPlayer sender, AudioFrameC2S audio) {
        // Empty frames are ignored and do not refresh lastFrame, so a client that sends only empty
        // frames still times out.
        Session session = SESSIONS.get(sender.m_20148_());
        if (session == null || audio.packets().length == 0) return;
        // lastFrame is set on the calling thread before queuing, so the timeout in tick sees the
        // activity even when the audio thread lags behind.
        session.lastFrame = System.currentTimeMillis();
        AUDIO.execute(() -> {
            // A frame queued before its session ended, or before stop and start replaced it with a
            // new Session object, is dropped here.
            if (SESSIONS.get(session.owner) != session) return;
            try {
                forward(session, audio);
            } catch (Throwable t) {
                // Log instead of letting the exception escape the executor.
                VoiceSpeakers.LOGGER.error("Failed to forward speaker audio", t);
            }
        });
    }

    /* ---------------------------------------------------------------------
     * Audio thread
     *
     * The expensive part - walking every speaker and every player - runs here,
     * throttled, and distance sets are only sent out when they actually change.
     * --------------------------------------------------------------------- */

    private static void forward(Session session, AudioFrameC2S audio) {
        // refreshTargets runs on every frame but only rebuilds when the registry version, channel
        // or password changed.
        boolean speakersChanged = session.refreshTargets();
        // Recompute the receivers when the targets changed, and every few frames
        // so that players moving in or out of range are picked up.
        if (speakersChanged || --session.framesUntilNearCheck <= 0) {
            // With NEAR_INTERVAL 5 and no target changes, receivers are recomputed on frames 1, 6,
            // 11 and so on, so player movement shows up within five frames.
            session.framesUntilNearCheck = NEAR_INTERVAL;
            updateReceivers(session);
        }
        if (session.receivers.isEmpty()) {
            // The sequence still advances when nobody listens, so numbering stays continuous
            // across the gap.
            session.sequence++;
            return;
        }

        AudioFrameS2C out = new AudioFrameS2C(
            session.id, session.sequence++, audio.codec(), audio.channelCount(), audio.packets());
        // One packed payload serves all receivers.
        Packet<?> packet = Net.CHANNEL.toVanillaPacket(out, NetworkDirection.PLAY_TO_CLIENT);
        // Players for which m_9232_ is true are skipped; every other receiver gets the same packet
        // object.
        for (ServerPlayer player : session.receivers) {
            if (player.m_9232_()) continue;
            player.f_8906_.m_9829_(packet);
        }
    }

    /**
     * Rebuilds the receiver list from the latest listener snapshot. Each player is sent a new
     * SessionTargetsS2C only when their targets changed since the last send.
     */
    private static void updateReceivers(Session session) {
        session.receivers.clear();
        int outputs = session.outputs;
        // 1 = speakers only, 2 = portables only, otherwise both.
        boolean toSpeakers = outputs != 2;
        // outputs 1 means speakers only and 2 means portables only; any other value sends to both.
        boolean toMp3 = outputs != 1;
        // With speakers off, the reached list is swapped for an empty one, so nearTargets finds
        // nothing.
        var targets = toSpeakers ? session.targets : List.<SpeakerRegistry.Entry>of();
        // Players carrying a reached portable that plays aloud act as sources
        // for everybody around them.
        List<Listener> all = listeners;
        List<Listener> carriers = new ArrayList<>();
        for (Listener cand : all) {
            var set = cand.mp3;
            // Carriers are players whose reached portable plays aloud. The empty password argument
            // makes reachesMp3 accept any session password, and the owner's own portable always
            // qualifies.
            if (toMp3 && set != null && !set.headphones()
                && session.reachesMp3(cand.id, set.channelEnabled(), set.channel(), "")) carriers.add(cand);
        }

        for (Listener candidate : all) {
            // A carrier is also a candidate, so a player carrying a reached portable finds their
            // own entity id in portables, at distance 0.
            long[] near = nearTargets(candidate, targets);
            int[] portables = nearCarriers(candidate, carriers);
            // A portable in headphone mode only plays for the listener holding it.
            var own = candidate.mp3;
            // Headphone mode adds no carrier, but it keeps the holder in the set.
            boolean headphones = toMp3 && own != null && own.headphones()
                && session.reachesMp3(candidate.id, own.channelEnabled(), own.channel(), "");
            if (near.length == 0 && portables.length == 0 && !headphones) {
                // Left the set: the client has to forget this session again.
                if (session.sentTargets.remove(candidate.id) != null) {
                    Net.CHANNEL.send(PacketDistributor.PLAYER.with(candidate::player),
                        new SessionTargetsS2C(session.id, new long[0], new int[0], false));
                }
                continue;
            }
            SessionTargetsS2C list = new SessionTargetsS2C(session.id, near, portables, headphones);
            // nearTargets and nearCarriers return sorted arrays, so an unchanged set produces the
            // same message content and nothing is sent.
            if (!list.sameAs(session.sentTargets.get(candidate.id))) {
                session.sentTargets.put(candidate.id, list);
                Net.CHANNEL.send(PacketDistributor.PLAYER.with(candidate::player), list);
            }
            // Every player with a speaker, a carrier or headphones in reach becomes a receiver of
            // the frames.
            session.receivers.add(candidate.player);
        }
    }

    /** Entity ids of the carriers within hearing range of this candidate, sorted. */
    private static int[] nearCarriers(Listener candidate, List<Listener> carriers) {
        // Uses each carrier's own portable range plus 8 blocks: range 16 reaches candidates within
        // 24 blocks. Squared distances are compared to avoid a square root.
        if (carriers.isEmpty()) return new int[0];
        int[] buffer = new int[carriers.size()];
        int count = 0;
        for (Listener carrier : carriers) {
            if (carrier.dimension != candidate.dimension) continue;
            double r = carrier.mp3.range() + 8.0;
            double dx = carrier.x - candidate.x, dy = carrier.y - candidate.y, dz = carrier.z - candidate.z;
            if (dx * dx + dy * dy + dz * dz <= r * r) buffer[count++] = carrier.entityId;
        }
        int[] result = Arrays.copyOf(buffer, count);
        Arrays.sort(result);
        return result;
    }

    /** Speakers relevant to this candidate, sorted. */
    private static long[] nearTargets(Listener candidate,
                                      List<SpeakerRegistry.Entry> targets) {
        // The buffer is sized for the worst case and trimmed with copyOf. With SEND_MARGIN 16, a
        // speaker of range 32 reaches candidates within 48 blocks.
        long[] buffer = new long[targets.size()];
        int count = 0;
        for (var speaker : targets) {
            if (speaker.dimension != candidate.dimension) continue;
            double r = speaker.range + SEND_MARGIN;
            double dx = speaker.x - candidate.x, dy = speaker.y - candidate.y, dz = speaker.z - candidate.z;
            if (dx * dx + dy * dy + dz * dz <= r * r) buffer[count++] = speaker.posKey;
        }
        // Sorting makes the same set of speakers always produce the same array, whatever order the
        // registry iterates in.
        long[] result = Arrays.copyOf(buffer, count);
        Arrays.sort(result);
        return result;
    }
}
