/*
 * Plays session audio frames on speaker blocks, portable players and the local headphones. Callers
 * on other threads only queue frames and publish target and listener snapshots through static
 * volatile or concurrent fields. One playback thread drains the queue, keeps one Stream per
 * session, and decodes each frame into a short history ring. Once a few frames are buffered, it
 * feeds the newest frame to every wanted OpenAL source in lockstep. Each stream rebuilds its
 * source set every few frames and is closed after a long silence. A change of OpenAL context drops
 * all source ids so the streams re-create them.
 */
package de.zennolor.voicespeakers.client;

import de.zennolor.voicespeakers.SpeakerMath;
import de.zennolor.voicespeakers.VoiceSpeakers;
import de.zennolor.voicespeakers.block.SpeakerBlock;
import de.zennolor.voicespeakers.block.SpeakerBlockEntity;
import de.zennolor.voicespeakers.block.SpeakerMode;
import de.zennolor.voicespeakers.item.Mp3Settings;
import de.zennolor.voicespeakers.network.AudioFrameC2S;
import de.zennolor.voicespeakers.network.AudioFrameS2C;
import de.zennolor.voicespeakers.voice.VoiceSpeakersPlugin;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;

import java.nio.ShortBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.ALC10;

/**
 * Plays received {@link AudioFrameS2C} frames on nearby speaker blocks, portable players and the own headphones.
 *
 * <h3>Sources</h3>
 * Speaker blocks and other players' portable players are positioned mono OpenAL sources whose volume falls off
 * linearly up to their range. The own headphones are a single listener-relative stereo source.
 *
 * <h3>Threading</h3>
 * Incoming frames are only queued; decoding and all OpenAL calls happen on the playback thread. When the
 * current OpenAL context changes, all sources are forgotten and re-created by the playing streams.
 */
public final class SpeakerPlayback implements Runnable {

    /** Samples per channel in a 20 ms frame at 48 kHz. */
    private static final int FRAME = 960;
    /**
     * Sample rate handed to OpenAL with every buffer; together with FRAME a buffer lasts 960 /
     * 48000 = 20 ms.
     */
    private static final int SAMPLE_RATE = 48_000;

    /** Frames collected before playback starts. */
    private static final int PREBUFFER = 3;
    /** Queued frames on the reference source above which a new frame is skipped. */
    private static final int MAX_PENDING = 8;
    /** Decoded frames kept so late-added sources can catch up. Must be > PREBUFFER. */
    private static final int HISTORY = 16;

    /** Soft cap on AL sources, shared between all streams. */
    private static final int MAX_SOURCES_TOTAL = 24;

    /** Frames between rebuilds of the source set. */
    private static final int SYNC_INTERVAL = 5;

    /** How long a stream may go without frames before it is closed. */
    private static final long STREAM_IDLE_MS = 10_000L;

    /* Speaker kinds. */
    private static final int BLOCK = 0;
    /**
     * Kind values stored in Speaker.kind; wantedSpeakers and createSource switch on them, and any
     * other value is treated like BLOCK.
     */
    private static final int PORTABLE = 1;
    private static final int HEADPHONES = 2;
    /** Key prefix for portable players. */
    private static final long PORTABLE_BASE = 0x7FF0_0000_0000_0000L;
    /**
     * Masking with 0xFFFF_FFFFL stops a negative id from sign-extending into the high bits, so
     * entity id -1 gives 0x7FF0_0000_FFFF_FFFF and still carries the prefix.
     */
    private static long portableKey(int entityId) {
        return PORTABLE_BASE | (entityId & 0xFFFF_FFFFL);
    }
    /**
     * Fixed key for the single headphone entry; nearbyByKey and Stream.sources use it as a map key
     * like any other speaker key.
     */
    private static final long HEADPHONES_KEY = 0x7FE0_0000_0000_0000L;
    /** Filter band for portable players. */
    private static final int PORTABLE_LOW_CUT = 110;
    /**
     * Fixed band used for every portable player in updateListener, in place of per-speaker cut
     * settings.
     */
    private static final int PORTABLE_HIGH_CUT = 15_000;

    /**
     * Angles measured between the speaker's horizontal facing and the direction to the ear;
     * directionalRadius blends between them.
     */
    private static final float FRONT_ANGLE = 60f;
    /**
     * At 150 degrees and beyond, only BEHIND_RADIUS of the range is left.
     */
    private static final float BACK_ANGLE = 150f;
    /** Fraction of the range left directly behind a speaker. */
    private static final float BEHIND_RADIUS = 0.35f;

    /**
     * Immutable snapshot of one playable point built in updateListener. distanceSq orders the
     * list, with -1 for headphones so they sort first. entityId is used only by portable and
     * headphone entries, and fx/fz hold the horizontal facing, both zero when it has none.
     */
    private record Speaker(long key, double x, double y, double z, int volume, int range,
                           SpeakerMode mode, int lowCut, int highCut, double distanceSq,
                           int kind, int entityId,
                           float fx, float fz) {}

    /**
     * Precomputed cosines: FRONT_COS is 0.5 and BACK_COS is about -0.866, so the blend in
     * directionalRadius spans about 1.366 in cosine.
     */
    private static final double FRONT_COS = Math.cos(Math.toRadians(FRONT_ANGLE));
    private static final double BACK_COS = Math.cos(Math.toRadians(BACK_ANGLE));

    /**
     * Sets the cone to a full 360 degrees with outer gain 1, so OpenAL applies no cone
     * attenuation. Directional falloff comes only from the max distance that applyRadius sets.
     */
    private static void applyDirection(int id, Speaker speaker) {
        AL10.alSourcef(id, AL10.AL_CONE_INNER_ANGLE, 360f);
        AL10.alSourcef(id, AL10.AL_CONE_OUTER_ANGLE, 360f);
        AL10.alSourcef(id, AL10.AL_CONE_OUTER_GAIN, 1f);
    }

    /**
     * Effective max. distance of the source for the given ear position, depending on where the ear lies
     * relative to the speaker's facing: full range in front, {@link #BEHIND_RADIUS} of it behind.
     */
    private static float directionalRadius(Source source, Vec3 ear) {
        // The range is read once from the volatile field, so a concurrent change cannot mix two
        // values within one call.
        float range = source.range;
        if (source.fx == 0f && source.fz == 0f) {
            return range; // SUB, no direction
        }
        // Offset from the source to the ear on each axis; only the two horizontal parts enter the
        // cosine, but the full 3D distance divides it, so an ear high above a speaker gets a
        // smaller cosine.
        double dx = ear.f_82479_ - source.x;
        double dy = ear.f_82480_ - source.y;
        double dz = ear.f_82481_ - source.z;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Guards the division below; an ear within 1 mm of the source is treated as in front.
        if (distance < 0.001) {
            return range;
        }
        double cos = (dx * source.fx + dz * source.fz) / distance;
        // Maps the cosine linearly to 0..1 between BACK_COS and FRONT_COS, then smoothsteps it.
        // For an ear exactly to the side (cos 0), t = 0.866 / 1.366 ≈ 0.634, and after smoothstep
        // it is ≈ 0.696. With range 16 this gives 16 × (0.35 + 0.65 × 0.696) ≈ 12.8.
        double t = Math.max(0, Math.min(1, (cos - BACK_COS) / (FRONT_COS - BACK_COS)));
        t = t * t * (3 - 2 * t);
        return (float) (range * (BEHIND_RADIUS + (1.0 - BEHIND_RADIUS) * t));
    }

    /** Recomputes the directional radius of every active source for the current ear position. */
    public static void updateRadii(Minecraft mc) {
        // Nothing to do without a level, player or positioned sources. Only fields are written
        // here; applyRadius on the playback thread pushes the value to OpenAL.
        if (mc.f_91073_ == null || mc.f_91074_ == null || ACTIVE.isEmpty()) {
            return;
        }
        Camera camera = mc.f_91063_.m_109153_();
        // The ear is the camera position when that camera check holds, otherwise the player's own
        // position; updateListener picks the same point.
        Vec3 ear = camera.m_90593_() ? camera.m_90583_() : mc.f_91074_.m_146892_();
        for (Source source : ACTIVE) {
            // A source whose range is still 0 keeps radius -1, so applyRadius uses the range
            // instead, and a range of 0 skips OpenAL entirely.
            if (source.range > 0) {
                source.radius = directionalRadius(source, ear);
            }
        }
    }

    /** Pushes the radius to OpenAL only when it changed by more than 5 cm. */
    private static void applyRadius(Source source) {
        // The 5 cm hysteresis avoids an OpenAL call on every frame while the listener moves
        // slightly. appliedRadius starts at -1, so the first positive radius is always applied.
        float radius = source.radius > 0 ? source.radius : source.range;
        if (radius > 0 && Math.abs(radius - source.appliedRadius) > 0.05f) {
            source.appliedRadius = radius;
            AL10.alSourcef(source.id, AL10.AL_MAX_DISTANCE, radius);
        }
    }

    /** What one session is currently received on. */
    private record Targets(Set<Long> speakers, Set<Integer> portables, boolean headphones) {}

    /**
     * Hand-off from enqueue to the playback thread; frames for all sessions are interleaved here
     * in arrival order.
     */
    private static final LinkedBlockingDeque<AudioFrameS2C> QUEUE = new LinkedBlockingDeque<>();
    /**
     * Session id to its latest Targets, replaced whole by setTargets and removed when that
     * session's stream times out.
     */
    private static final Map<Integer, Targets> TARGETS = new ConcurrentHashMap<>();
    /**
     * Positioned sources of all streams, shared so updateRadii can reach them from outside the
     * playback thread; the playback thread adds and removes entries.
     */
    private static final Set<Source> ACTIVE = ConcurrentHashMap.newKeySet();
    /** Speaker blocks in reach, portable players and own headphones, nearest first. */
    private static volatile List<Speaker> nearby = List.of();
    /**
     * The same entries as nearby keyed by speaker key, so queueToAll can look up a moving source's
     * new position without a scan.
     */
    private static volatile Map<Long, Speaker> nearbyByKey = Map.of();
    /** RECORDS volume applied to the source gains. */
    private static volatile float categoryVolume = 1f;
    /**
     * Guarded by the class lock in ensureStarted and stop; a stopped instance is replaced by a new
     * thread on the next enqueue.
     */
    private static SpeakerPlayback instance;

    /**
     * Cleared by stop and by run itself on exit; ensureStarted checks it to restart a dead thread.
     */
    private volatile boolean running = true;
    private final Thread thread;

    // Playback thread only.
    private final Map<Integer, Stream> streams = new HashMap<>();
    /** Reused upload buffers, no allocations in the audio path. */
    private final ShortBuffer upload = BufferUtils.createShortBuffer(FRAME * 2);
    /**
     * Scratch for the filter output. It is shared by all sources because queue uploads it before
     * the next source is filtered.
     */
    private final short[] filtered = new short[FRAME];
    private final short[] muffled = new short[FRAME];
    private final short[] stereo = new short[FRAME * 2];
    /**
     * One-element array reused for the single-buffer queue and unqueue calls.
     */
    private final int[] one = new int[1];

    /**
     * Taken from the plugin when the thread starts and used to create the non-HQ decoders.
     */
    private VoicechatApi api;
    /**
     * The OpenAL context seen last; 0 until the first check, and compared against the current one
     * on every loop pass.
     */
    private long context;

    /**
     * One OpenAL source for a speaker block, a portable player or the own headphones, together with the
     * state last pushed to it.
     */
    static final class Source {
        /**
         * Speaker key this source plays; Stream.sources and nearbyByKey are looked up with it.
         */
        final long key;
        final int id;
        // Current position; updated for moving sources.
        volatile double x, y, z;
        /**
         * True only for the listener-relative headphone source, which gets interleaved two-channel
         * buffers and no radius or filter work.
         */
        final boolean stereo;
        /**
         * Set for portable players, whose position is refreshed from nearbyByKey on every fed
         * frame.
         */
        final boolean moving;
        /**
         * Speaker volume gain times the category volume, set on every source sync; applyGain
         * derives the value pushed to OpenAL from it.
         */
        float baseGain = 1f;
        /**
         * -1 forces the first applyGain to push a value, since any real gain differs from it by
         * more than the threshold.
         */
        float appliedGain = -1f;
        /**
         * Buffers that OpenAL has finished with and that can be refilled; allBuffers holds every
         * buffer ever generated, for deletion.
         */
        final ArrayDeque<Integer> freeBuffers = new ArrayDeque<>();
        final List<Integer> allBuffers = new ArrayList<>();
        /**
         * History indices of the buffers still queued on the source, in the same order, so its
         * size is the backlog and pollFirst in recycle stays aligned with what OpenAL unqueues.
         */
        final ArrayDeque<Integer> queuedFrames = new ArrayDeque<>();
        /**
         * Selects which of the upmixed channel signals a mono source plays, by the mode's ordinal.
         */
        SpeakerMode mode = SpeakerMode.BOTH;
        /** Low/high cut applied to mono sources. */
        final FilterChain filter = new FilterChain();

        /** Occlusion state of this source. */
        volatile float occlusionTarget = 1f;
        volatile boolean occlusionMeasured;
        float occlusionRaw = 1f;

        /** Session of the stream that created this source. */
        volatile int session;

        /** Facing direction of the speaker; zero when it has none. */
        volatile float fx, fz;
        /**
         * Speaker range copied on sync; 0 until the first sync, which makes updateRadii skip the
         * source.
         */
        volatile int range;
        /** Directional radius computed for the current ear position. */
        volatile float radius = -1f;
        /**
         * The radius last sent as AL_MAX_DISTANCE; -1 until applyRadius first sends one.
         */
        float appliedRadius = -1f;

        /**
         * The AL source id must already be generated in the current context; the buffer lists
         * start empty.
         */
        Source(long key, int id, double x, double y, double z, boolean stereo, boolean moving) {
            this.key = key; this.id = id;
            this.x = x; this.y = y; this.z = z;
            this.stereo = stereo; this.moving = moving;
        }
    }

    /**
     * A daemon thread, so a running playback loop does not keep the JVM alive.
     */
    private SpeakerPlayback() {
        thread = new Thread(this, "VoiceSpeakers Playback");
        thread.setDaemon(true);
        // Audio must not stutter.
        thread.setPriority(Thread.MAX_PRIORITY - 1);
    }

    /** Queues a frame for the playback thread. */
    public static void enqueue(AudioFrameS2C frame) {
        // Starts or restarts the playback thread. Without the voice chat API it starts nothing,
        // yet the frame is still queued.
        ensureStarted();
        QUEUE.offerLast(frame);
        // Saturated queue -> oldest out. Better to cut than to fall behind.
        while (QUEUE.size() > 96) {
            QUEUE.pollFirst();
        }
    }

    /** Records what a session is currently received on. */
    public static void setTargets(int session, long[] speakers, int[] portables, boolean headphones) {
        // Copies the arrays into fresh sets, so later changes to the caller's arrays do not affect
        // playback. Duplicate entries collapse.
        Set<Long> set = new HashSet<>();
        for (long pos : speakers) {
            set.add(pos);
        }
        Set<Integer> carriers = new HashSet<>();
        for (int id : portables) {
            carriers.add(id);
        }
        // Replaces the whole previous Targets of the session; the playback thread sees the new
        // value on its next wantedSpeakers call.
        TARGETS.put(session, new Targets(set, carriers, headphones));
    }

    /**
     * Synchronized with stop, so a start and a stop never interleave on the instance field.
     */
    private static synchronized void ensureStarted() {
        // Without the voice chat API there is nothing to decode with.
        if (VoiceSpeakersPlugin.api() == null) {
            return;
        }
        // A thread that ended on its own leaves running false, so the next enqueue starts a fresh
        // one.
        if (instance == null || !instance.running) {
            instance = new SpeakerPlayback();
            instance.thread.start();
        }
    }

    /**
     * Only signals the thread. Its finally block releases streams and sources once it sees the
     * flag or the interrupt, while the static state is cleared here at once.
     */
    public static synchronized void stop() {
        if (instance != null) {
            instance.running = false;
            instance.thread.interrupt();
            instance = null;
        }
        QUEUE.clear();
        TARGETS.clear();
        nearby = List.of();
        nearbyByKey = Map.of();
    }

    /**
     * Whether the portable player of {@code entityId} is currently receiving, including the own headphones
     * when {@code entityId} is the local player.
     */
    public static boolean isMp3Receiving(int entityId) {
        // True if any session lists the entity as a portable carrier, or, for the local player
        // only, if any session targets the headphones.
        Minecraft mc = Minecraft.m_91087_();
        boolean self = mc.f_91074_ != null && mc.f_91074_.m_19879_() == entityId;
        for (Targets targets : TARGETS.values()) {
            if (targets.portables.contains(entityId) || (self && targets.headphones)) {
                return true;
            }
        }
        return false;
    }

    /** The positioned (non-stereo) sources currently in use. */
    static Collection<Source> activeSources() {
        // Returns the live concurrent set itself, not a copy; callers see sources come and go as
        // the playback thread changes it.
        return ACTIVE;
    }

    /** Collects the speakers near the listener and the category volume. */
    public static void updateListener(Minecraft mc) {
        // Without a level or player, only the speaker list is emptied; nearbyByKey keeps its last
        // value.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            nearby = List.of();
            return;
        }
        // Read on every update, so a change to the RECORDS slider reaches the sources at their
        // next sync.
        categoryVolume = mc.f_91066_.m_92147_(SoundSource.RECORDS);

        // Drop removed speaker blocks and those of another level.
        ClientSpeakers.all().removeIf(be -> be.m_58901_() || be.m_58904_() != mc.f_91073_);

        // With no playback thread, nothing is collected, which also keeps the shared snapshots
        // empty after stop.
        if (instance == null) {
            nearby = List.of();
            nearbyByKey = Map.of();
            return;
        }

        Camera camera = mc.f_91063_.m_109153_();
        Vec3 pos = camera.m_90593_() ? camera.m_90583_() : mc.f_91074_.m_146892_();
        List<Speaker> list = new ArrayList<>();

        // Speaker blocks within their range plus a margin.
        for (SpeakerBlockEntity be : ClientSpeakers.all()) {
            // Blocks with volume 0 never play, so they are not even candidates.
            if (be.getVolume() <= 0) {
                continue;
            }
            // Adding 0.5 on each axis places the source at the block's centre.
            double x = be.m_58899_().m_123341_() + 0.5;
            double y = be.m_58899_().m_123342_() + 0.5;
            double z = be.m_58899_().m_123343_() + 0.5;
            double distanceSq = pos.m_82531_(x, y, z);
            // Margin of 4 blocks beyond the range, so a source exists before the listener walks
            // into audible distance. With range 16, blocks within 20 blocks are listed.
            double reach = be.getRange() + 4.0;
            if (distanceSq <= reach * reach) {
                float fx = 0f, fz = 0f;
                BlockState state = be.m_58900_();
                // SUB speakers and states without FACING keep fx = fz = 0, which directionalRadius
                // treats as no direction.
                if (be.getMode() != SpeakerMode.SUB && state.m_61138_(SpeakerBlock.FACING)) {
                    Direction front = state.m_61143_(SpeakerBlock.FACING);
                    fx = front.m_122429_();
                    fz = front.m_122431_();
                }
                // Keyed by the long from the block position; setTargets must receive the same
                // longs for wantedSpeakers to match them.
                list.add(new Speaker(be.m_58899_().m_121878_(), x, y, z,
                        be.getVolume(), be.getRange(), be.getMode(),
                        be.getLowCut(), be.getHighCut(), distanceSq, BLOCK, 0, fx, fz));
            }
        }

        // Portable players and own headphones of every session.
        Set<Integer> carriers = new HashSet<>();
        // Unions all sessions, so a carrier appears at most once no matter how many sessions
        // target it.
        boolean anyHeadphones = false;
        for (Targets targets : TARGETS.values()) {
            carriers.addAll(targets.portables);
            anyHeadphones |= targets.headphones;
        }
        for (int entityId : carriers) {
            // Ids that do not resolve to a loaded player are skipped for this update.
            if (!(mc.f_91073_.m_6815_(entityId) instanceof Player holder)) {
                continue;
            }
            ClientMp3.State mp3 = ClientMp3.of(holder);
            // A holder in headphone mode is not heard in the world; the local headphones are added
            // separately below.
            if (mp3 == null || mp3.headphones() || mp3.volume() <= 0) {
                continue;
            }
            // Slightly above the middle of the holder.
            double x = holder.m_20185_();
            // 0.55 of the holder's height above the base, just over half way up.
            double y = holder.m_20186_() + holder.m_20206_() * 0.55;
            double z = holder.m_20189_();
            list.add(new Speaker(portableKey(entityId), x, y, z,
                    mp3.volume(), mp3.range(), SpeakerMode.BOTH,
                    PORTABLE_LOW_CUT, PORTABLE_HIGH_CUT, pos.m_82531_(x, y, z),
                    PORTABLE, entityId, 0f, 0f));
        }
        // The headphone entry exists only while some session targets headphones and the own
        // settings have them on with volume above 0.
        if (anyHeadphones) {
            Mp3Settings own = ClientMp3.ownSettings();
            if (own != null && own.headphones() && own.volume() > 0) {
                // Position and range are placeholders here: createSource makes this source
                // listener-relative. distanceSq -1 sorts it ahead of every real speaker.
                list.add(new Speaker(HEADPHONES_KEY, 0, 0, 0,
                        own.volume(), 1, SpeakerMode.BOTH,
                        SpeakerMath.MIN_HZ, SpeakerMath.MAX_HZ, -1, HEADPHONES, mc.f_91074_.m_19879_(), 0f, 0f));
            }
        }
        // Nearest first, so the per-stream cap in wantedSpeakers drops the farthest speakers.
        list.sort(Comparator.comparingDouble(speaker -> speaker.distanceSq));
        nearby = list;
        // The map is built fully before it is published, so readers never see a half-filled map.
        Map<Long, Speaker> byKey = new HashMap<>();
        for (Speaker speaker : list) {
            byKey.put(speaker.key, speaker);
        }
        nearbyByKey = byKey;
    }

    // ---- playback thread -----------------------------------------------------------------------------------------

    @Override
    public void run() {
        // Without the API, the thread ends at once and running is cleared, so ensureStarted may
        // try again later.
        api = VoiceSpeakersPlugin.api();
        if (api == null) {
            running = false;
            return;
        }
        try {
            // Each pass handles at most one frame, then gives every other stream an idle check and
            // the timeout sweep.
            while (running) {
                AudioFrameS2C frame;
                try {
                    // Short timeout so idle streams are still checked when no frames arrive.
                    frame = QUEUE.pollFirst(40, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    break;
                }
                // Skips all work while no OpenAL context is current. The polled frame is dropped
                // then, and no timeouts are checked.
                if (!checkContext()) {
                    continue;
                }

                if (frame != null) {
                    // The first frame of an unknown session creates its stream; a session removed
                    // for idleness comes back the same way.
                    Stream stream = streams.computeIfAbsent(frame.session(), key -> {
                        int session = key.intValue();
                        return new Stream(session);
                    });
                    stream.onFrame(frame);
                }
                // Wall-clock time is compared with each stream's last frame time below.
                long now = System.currentTimeMillis();
                streams.values().removeIf(candidate -> {
                    // Streams that did not get this frame still need their stop check, since
                    // nothing else notices that their sources have drained.
                    if (frame == null || candidate.session != frame.session()) {
                        candidate.idle();
                    }
                    // After 10 s without frames, the stream's sources and decoders are released
                    // and its targets are dropped, so its speakers stop counting as receiving.
                    if (now - candidate.lastFrameMs > STREAM_IDLE_MS) {
                        candidate.close();
                        TARGETS.remove(candidate.session);
                        return true;
                    }
                    return false;
                });
            }
        } catch (Throwable t) {
            // Any error ends the thread. ensureStarted will create a new one on the next enqueue,
            // because running is cleared below.
            VoiceSpeakers.LOGGER.error("Speaker playback failed", t);
        } finally {
            // Cleared first, so a concurrent ensureStarted starts a replacement instead of reusing
            // this dying instance.
            running = false;
            // AL objects can only be deleted while their context is still current.
            boolean contextAlive = context != 0 && ALC10.alcGetCurrentContext() == context;
            // With the context gone, the AL ids are no longer valid, so only the decoders are
            // closed.
            for (Stream stream : streams.values()) {
                if (contextAlive) {
                    stream.close();
                } else {
                    stream.closeDecoders();
                }
            }
            streams.clear();
            // Leaves no stale sources for updateRadii once the thread is gone.
            ACTIVE.clear();
        }
    }

    /**
     * Returns whether a context is current. On a switch, it drops every stream's source map
     * without deleting anything, since those ids belong to the old context.
     */
    private boolean checkContext() {
        long current = ALC10.alcGetCurrentContext();
        if (current != context) {
            // Context switched; the sources belong to the old one.
            context = current;
            for (Stream stream : streams.values()) {
                stream.forgetSources();
            }
            ACTIVE.clear();
        }
        // A context of 0 means there is nowhere to play; the caller skips the frame.
        return current != 0;
    }

    // ---- streams -------------------------------------------------------------------------------------------------

    private final class Stream {
        /**
         * Network session id; keys both the stream map and TARGETS.
         */
        final int session;
        /** One decoder per channel. */
        private OpusDecoder[] decoders = new OpusDecoder[0];
        /** Only used if the stream codec is the high-quality format. */
        private HqOpus.Decoder[] hqDecoders = new HqOpus.Decoder[0];
        /**
         * -1 means no decoders exist, which makes the next frame count as a format change.
         */
        private int codec = -1;
        private int channelCount;
        private boolean hqMissingLogged;

        /** Sources of this stream, keyed by speaker key. */
        private final Map<Long, Source> sources = new HashMap<>();
        /**
         * Ring of HISTORY decoded frames; each slot holds nine channel signals of FRAME samples,
         * indexed by SpeakerMode ordinal, as filled by Upmix.
         */
        private final short[][][] history = new short[HISTORY][Upmix.SIGNALS][FRAME];
        /**
         * Samples per channel actually valid in each slot, as returned by Upmix.process.
         */
        private final int[] historyLength = new int[HISTORY];
        /**
         * Total frames ever decoded. The newest frame is historyCount - 1 and lives in slot
         * (historyCount - 1) % HISTORY.
         */
        private int historyCount;
        /**
         * Countdown in fed frames to the next syncSourceSet call while playing.
         */
        private int framesUntilSync;
        private final Upmix upmix = new Upmix();
        /**
         * Sequence number of the previous frame, used to find gaps.
         */
        private int lastSequence;
        /** Whether the next frame starts the stream. */
        private boolean firstFrame = true;
        /**
         * True from startAll until stopAll or forgetSources; while false, frames only fill the
         * history.
         */
        private boolean playing;
        /**
         * Frames counted while not playing; reset by every stop.
         */
        private int prebuffered;
        /**
         * Refreshed on every frame; run closes the stream once this is more than STREAM_IDLE_MS
         * old.
         */
        long lastFrameMs = System.currentTimeMillis();

        Stream(int session) { this.session = session; }

        /**
         * Every frame is decoded into the history, even while not playing, so a later start can
         * play the last PREBUFFER frames at once.
         */
        void onFrame(AudioFrameS2C frame) {
            lastFrameMs = System.currentTimeMillis();
            decodeIntoHistory(frame);

            // Stop only once every source has run dry.
            if (playing && !isAnyPlaying()) {
                // Once every source is stopped after playing, the stream resets to prebuffering
                // and the frame below counts toward the next start.
                stopAll();
            }

            if (!playing) {
                prebuffered++;
                // After PREBUFFER frames it starts only if some speaker is in reach. Otherwise it
                // keeps counting and starts on the first frame that finds one.
                if (prebuffered >= PREBUFFER && !wantedSpeakers().isEmpty()) {
                    startAll();
                }
                return;
            }
            // Normal path while playing: one new frame goes to every source.
            feed();
        }

        /** No new frame for this stream: stop once all sources have run dry. */
        void idle() {
            // Same drained check as onFrame, for passes in which this stream got no frame.
            if (playing && !isAnyPlaying()) {
                stopAll();
            }
        }

        /** Speakers this session is heard on, nearest first, capped per stream. */
        private List<Speaker> wantedSpeakers() {
            // A session with no Targets plays nowhere, which also keeps it from starting.
            Targets targets = TARGETS.get(session);
            if (targets == null) {
                return List.of();
            }
            // Shares the source budget across streams with a floor of 4. One stream gets 24 and
            // three get 8 each, but ten streams get 4 each, so the total can pass
            // MAX_SOURCES_TOTAL.
            int limit = Math.max(4, MAX_SOURCES_TOTAL / Math.max(1, streams.size()));
            List<Speaker> wanted = new ArrayList<>();
            for (Speaker speaker : nearby) {
                // Portable and headphone entries match by entity or flag; blocks match by key.
                boolean plays = switch (speaker.kind) {
                    case PORTABLE -> targets.portables.contains(speaker.entityId);
                    case HEADPHONES -> targets.headphones;
                    default -> targets.speakers.contains(speaker.key);
                };
                if (plays) {
                    wanted.add(speaker);
                    if (wanted.size() >= limit) {
                        break;
                    }
                }
            }
            return wanted;
        }

        /**
         * Decodes one frame, keeping the decoders in step with the sequence numbers, and appends
         * the upmixed result to the history ring.
         */
        private void decodeIntoHistory(AudioFrameS2C frame) {
            byte[][] packets = frame.packets();
            // Codec 1 is the high-quality format handled by HqOpus; every other value uses the
            // voice chat API decoders.
            boolean hq = frame.codec() == AudioFrameC2S.CODEC_HQ;
            // Frames dropped here never reach the history, so such a stream never starts.
            if (hq && !HqOpus.available()) {
                // Log once, then drop the frames.
                if (!hqMissingLogged) {
                    hqMissingLogged = true;
                    VoiceSpeakers.LOGGER.warn("Got a high quality speaker stream but Concentus is missing");
                }
                return;
            }
            // A change in codec or channel count rebuilds the decoders. Their number follows the
            // packet count of this frame, one mono decoder per packet.
            boolean changed = frame.codec() != codec || frame.channelCount() != channelCount;
            // A rebuild or the stream's first frame also resets decoder and upmix state and skips
            // the gap check.
            boolean reset = this.firstFrame || changed;

            if (changed) {
                closeDecoders();
                codec = frame.codec();
                channelCount = frame.channelCount();
                try {
                    // A creation failure closes the partial set and drops the frame; codec is left
                    // at -1, so the next frame tries again.
                    if (hq) {
                        hqDecoders = new HqOpus.Decoder[packets.length];
                        for (int s = 0; s < packets.length; s++) {
                            hqDecoders[s] = new HqOpus.Decoder(1);
                        }
                    } else {
                        decoders = new OpusDecoder[packets.length];
                        for (int c = 0; c < decoders.length; c++) {
                            decoders[c] = api.createDecoder();
                        }
                    }
                } catch (Throwable t) {
                    VoiceSpeakers.LOGGER.error("Could not create speaker audio decoders", t);
                    closeDecoders();
                    return;
                }
            }

            // firstFrame is cleared only when the decoders exist, so a failed first frame still
            // counts as the start next time.
            if (reset) {
                firstFrame = false;
                // New stream or format: start the decoders from a clean state.
                resetDecoders();
                upmix.reset();
            } else {
                // Let the decoders conceal small gaps in the sequence numbers.
                int gap = frame.sequence() - lastSequence - 1;
                // Gap example: last 10, now 13 gives a gap of 2. Two concealment decodes advance
                // the decoders and their output is discarded. A gap of 5 or more, or a negative
                // gap, resets instead.
                if (gap > 0 && gap <= 4) {
                    for (int i = 0; i < gap; i++) {
                        decodeAll(null);
                    }
                } else if (gap != 0) {
                    // Backwards or a long hole: restart cleanly.
                    resetDecoders();
                }
            }
            // Stored even after a reset, so the next frame is measured from here.
            lastSequence = frame.sequence();

            short[][] pcm = decodeAll(packets);
            // Slot for frame number historyCount; the write overwrites the frame HISTORY frames
            // older.
            int slot = historyCount % HISTORY;
            // Upmix fills all nine signals of the slot from the decoded channels; the returned
            // sample count is kept for queue.
            this.historyLength[slot] = upmix.process(pcm, this.history[slot]);
            historyCount++;
        }

        /**
         * Creates the sources, gives each the same recent frames, and starts them with one call so
         * they begin in sync.
         */
        private void startAll() {
            // If no source can be made, for example OpenAL is out of sources, playing stays false
            // and the next frame tries again.
            syncSourceSet();
            if (sources.isEmpty()) {
                return;
            }
            // Start all sources together with the last few frames.
            int frames = Math.min(PREBUFFER, Math.min(historyCount, HISTORY));
            // Collects the ids for the single alSourcePlayv call below.
            int[] ids = new int[sources.size()];
            int i = 0;
            for (Source source : sources.values()) {
                // Oldest first: with historyCount 10, frames 7, 8 and 9 are queued in that order.
                for (int f = frames; f >= 1; f--) {
                    queue(source, historyCount - f);
                }
                ids[i++] = source.id;
            }
            // One call for all sources, so no source starts a buffer ahead of the others.
            AL10.alSourcePlayv(ids);
            playing = true;
            framesUntilSync = SYNC_INTERVAL;
        }

        /**
         * Sends the newest frame to every source. The backlog of the first playing source decides
         * when to skip a frame, and periodic syncs add late sources at that source's play
         * position.
         */
        private void feed() {
            // The first playing source sets the pace, the rest follow it.
            Source reference = null;
            // Iteration order of the HashMap decides which playing source is the reference.
            for (Source source : sources.values()) {
                if (AL10.alGetSourcei(source.id, AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING) {
                    reference = source;
                    break;
                }
            }
            // All sources have stopped although frames still arrive, so the stream goes back to
            // prebuffering.
            if (reference == null) {
                stopAll();
                return;
            }
            // Trims the reference's finished buffers first, so its queuedFrames shows only the
            // real backlog.
            recycle(reference);

            // With more than 8 frames queued, over 160 ms of delay, this frame is not queued to
            // any source.
            if (reference.queuedFrames.size() > MAX_PENDING) {
                // Too far behind: skip this frame rather than grow the delay.
                return;
            }

            // Play position in samples within the reference's current buffer, read before new
            // sources are added so they can be aligned to it.
            int offset = AL10.alGetSourcei(reference.id, AL11.AL_SAMPLE_OFFSET);

            // The source set is rebuilt only every few frames.
            if (--framesUntilSync <= 0) {
                // Every SYNC_INTERVAL fed frames; new speakers therefore join within about 100 ms.
                framesUntilSync = SYNC_INTERVAL;
                // Only the sources created by this sync are returned; existing ones already carry
                // the backlog.
                for (Source source : syncSourceSet()) {
                    // A new source gets the same pending frames as the reference, in the same
                    // order.
                    for (int index : reference.queuedFrames) {
                        queue(source, index);
                    }
                    // Start new sources at the reference's position so they stay in sync.
                    if (!source.queuedFrames.isEmpty()) {
                        // Jumps the new source to the same sample within its first buffer, which
                        // matches the reference's current buffer, so both play the same sample.
                        AL10.alSourcei(source.id, AL11.AL_SAMPLE_OFFSET, offset);
                        AL10.alSourcePlay(source.id);
                    }
                }
            }

            // Runs after the sync, so new sources also get the newest frame.
            queueToAll(reference);
        }

        /** The current frame to all so that they stay together. */
        private void queueToAll(Source reference) {
            // The newest decoded frame.
            int index = historyCount - 1;
            // Read once, so all sources move against the same snapshot.
            Map<Long, Speaker> positions = nearbyByKey;
            for (Source source : sources.values()) {
                if (source.stereo) {
                    // The headphone gain depends on the world factor, which may change at any time.
                    applyGain(source);
                }
                // Portable players move with their holder; a holder missing from the snapshot
                // keeps the last position.
                if (source.moving) {
                    Speaker now = positions.get(source.key);
                    if (now != null) {
                        moveSource(source, now);
                    }
                }
                // The reference was already recycled in feed.
                if (source != reference) {
                    recycle(source);
                }
                queue(source, index);
            }
        }

        /** Creates sources for newly wanted speakers, updates the rest and removes the ones no longer wanted. */
        private List<Source> syncSourceSet() {
            // Keys still wanted in this pass; any source not in it is deleted below.
            Set<Long> keep = new HashSet<>();
            List<Source> added = new ArrayList<>();
            // Read once, so all sources of this pass use the same category volume.
            float category = categoryVolume;
            // Existing sources get their settings reapplied; new speakers get a source if OpenAL
            // can provide one.
            for (Speaker speaker : wantedSpeakers()) {
                keep.add(speaker.key);
                Source source = sources.get(speaker.key);
                if (source == null) {
                    source = createSource(speaker);
                    // A null source, for example when OpenAL has no sources left, skips the
                    // speaker for this pass; it is tried again at the next sync.
                    if (source != null) source.session = session;
                    if (source == null) {
                        continue;
                    }
                    sources.put(speaker.key, source);
                    // Only positioned sources get the directional radius update.
                    if (!source.stereo) ACTIVE.add(source);
                    added.add(source);
                } else if (source.moving) {
                    moveSource(source, speaker);
                }
                // Speaker settings may change while playing; always reapply them.
                source.mode = speaker.mode;
                source.filter.setRange(speaker.lowCut, speaker.highCut);
                source.baseGain = SpeakerMath.gainFor(speaker.volume) * category;
                applyGain(source);
                if (!source.stereo) {
                    source.fx = speaker.fx;
                    source.fz = speaker.fz;
                    source.range = speaker.range;
                    applyDirection(source.id, speaker);
                    applyRadius(source);
                }
            }
            // Removes sources of speakers that dropped out of reach, out of the targets or past
            // the cap, freeing their AL objects.
            sources.values().removeIf(existing -> {
                if (keep.contains(existing.key)) {
                    return false;
                }
                deleteSource(existing);
                return true;
            });
            return added;
        }

        /**
         * Queues one history frame to a source. The frame is filtered or downmixed and uploaded
         * into a reused or new buffer, and its index is recorded in queuedFrames.
         */
        private void queue(Source source, int index) {
            // Only frames still in the ring are valid. With historyCount 20, indices 4 to 19
            // qualify and older ones have been overwritten.
            if (index < 0 || index >= historyCount || historyCount - index > HISTORY) {
                return; // outside the kept history
            }
            // At most HISTORY buffers per source. If recycling frees none, the frame is dropped
            // for this source only.
            if (source.queuedFrames.size() >= HISTORY) {
                // Queue full: reclaim processed buffers first.
                recycle(source);
                if (source.queuedFrames.size() >= HISTORY) {
                    return;
                }
            }
            // The slot holds the requested frame, since the bounds check above ensures it has not
            // been overwritten.
            short[][] signals = history[index % HISTORY];
            int n = historyLength[index % HISTORY];
            if (source.stereo) {
                queueStereo(source, signals, n, index);
                return;
            }
            // Picks the channel matching the speaker's mode, so each speaker plays its own part of
            // a multichannel signal.
            short[] data = signals[source.mode.ordinal()];
            // The filter keeps its state across calls, so successive frames of a source are
            // filtered as one continuous signal.
            if (!source.filter.isBypass()) {
                source.filter.process(data, filtered, n);
                data = filtered;
            }
            // Picks up the radius that updateRadii computed.
            applyRadius(source);
            upload.clear();
            upload.put(data, 0, n).flip();
            // Reuses a processed buffer where possible; new buffers are recorded in allBuffers so
            // deleteSource can free them.
            Integer buffer = source.freeBuffers.poll();
            if (buffer == null) {
                buffer = AL10.alGenBuffers();
                source.allBuffers.add(buffer);
            }
            // The upload buffer is copied into the AL buffer here, which is why one upload buffer
            // can serve every source in turn.
            AL10.alBufferData(buffer, AL10.AL_FORMAT_MONO16, upload, SAMPLE_RATE);
            one[0] = buffer;
            AL10.alSourceQueueBuffers(source.id, one);
            // Records the history index in the same order as the AL queue, for recycle and for
            // catching up new sources.
            source.queuedFrames.addLast(index);
        }

        /** Downmixes to a stereo buffer; centre, sub and surround channels are folded into both sides. */
        private void queueStereo(Source source, short[][] signals, int n, int index) {
            // Folds every history channel into two; for mono or stereo input only front left and
            // right are used unchanged.
            short[] fl = signals[SpeakerMode.LEFT.ordinal()];
            short[] fr = signals[SpeakerMode.RIGHT.ordinal()];
            // More than two channels is taken as surround; more than six also brings in the back
            // pair.
            boolean surround = channelCount > 2;
            short[] c = signals[SpeakerMode.CENTER.ordinal()];
            short[] lfe = signals[SpeakerMode.SUB.ordinal()];
            short[] sl = signals[SpeakerMode.SURROUND_LEFT.ordinal()];
            short[] sr = signals[SpeakerMode.SURROUND_RIGHT.ordinal()];
            short[] bl = signals[SpeakerMode.BACK_LEFT.ordinal()];
            short[] br = signals[SpeakerMode.BACK_RIGHT.ordinal()];
            boolean seven = channelCount > 6;
            // For 5.1, left = 0.55 × (FL + 0.707 C + 0.5 LFE + 0.707 SL), and right mirrors it.
            // The 0.55 scale keeps the summed channels near the range of one.
            for (int i = 0; i < n; i++) {
                double l = fl[i], r = fr[i];
                if (surround) {
                    double centre = 0.707 * c[i] + 0.5 * lfe[i];
                    l += centre + 0.707 * sl[i] + (seven ? 0.5 * bl[i] : 0);
                    r += centre + 0.707 * sr[i] + (seven ? 0.5 * br[i] : 0);
                    l *= 0.55;
                    r *= 0.55;
                }
                // Clamped before the cast, so loud sums saturate instead of wrapping around to the
                // opposite sign.
                stereo[i * 2] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(l)));
                stereo[i * 2 + 1] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(r)));
            }
            // Interleaved L/R pairs, 2n shorts for n samples per channel.
            upload.clear();
            upload.put(stereo, 0, n * 2).flip();
            Integer buffer = source.freeBuffers.poll();
            if (buffer == null) {
                buffer = AL10.alGenBuffers();
                source.allBuffers.add(buffer);
            }
            // Stereo buffers are not positioned by OpenAL, which suits the listener-relative
            // headphone source.
            AL10.alBufferData(buffer, AL10.AL_FORMAT_STEREO16, upload, SAMPLE_RATE);
            one[0] = buffer;
            AL10.alSourceQueueBuffers(source.id, one);
            source.queuedFrames.addLast(index);
        }

        /**
         * A source that ran out of buffers is no longer in the playing state, so this is false
         * once all have drained.
         */
        private boolean isAnyPlaying() {
            for (Source source : sources.values()) {
                if (AL10.alGetSourcei(source.id, AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns every source to an empty, stopped state, keeping the sources and their buffers
         * for the next start.
         */
        private void stopAll() {
            for (Source source : sources.values()) {
                // Stopping marks all queued buffers as processed so they can be reclaimed.
                AL10.alSourceStop(source.id);
                recycle(source);
                // Detaching all buffers clears what is still queued after the recycle, so the next
                // start begins from an empty queue.
                AL10.alSourcei(source.id, AL10.AL_BUFFER, AL10.AL_NONE);
                source.queuedFrames.clear();
            }
            // The stream prebuffers again from zero before its next start.
            playing = false;
            prebuffered = 0;
        }

        /** The context is gone: the source ids are invalid, start over. */
        void forgetSources() {
            // Nothing is deleted, since the ids belong to a context that is no longer current;
            // run's checkContext clears ACTIVE alongside.
            sources.clear();
            playing = false;
            prebuffered = 0;
        }

        /**
         * Needs the source's context to be current, which run checks before calling it at
         * shutdown.
         */
        void close() {
            for (Source source : sources.values()) {
                deleteSource(source);
            }
            sources.clear();
            closeDecoders();
        }

        /**
         * Decodes one frame for every channel. {@code null} packets mean a lost frame, which the decoders
         * conceal on their own.
         */
        private short[][] decodeAll(byte[][] packets) {
            // One output per channel, matching channelCount; null packets make every decoder
            // conceal one frame.
            short[][] pcm = new short[channelCount][];
            if (codec == AudioFrameC2S.CODEC_HQ) {
                for (int c = 0; c < hqDecoders.length; c++) {
                    try {
                        pcm[c] = hqDecoders[c].decode(packets != null ? packets[c] : null);
                    } catch (Throwable t) {
                        // An HQ decode error yields one frame of silence for that channel, so the
                        // frame still has all its channels.
                        pcm[c] = new short[FRAME];
                    }
                }
            } else {
                for (int c = 0; c < decoders.length; c++) {
                    // On the API path, the packet at each index goes to the decoder at the same
                    // index.
                    pcm[c] = decoders[c].decode(packets != null ? packets[c] : null);
                }
            }
            return pcm;
        }

        /**
         * Clears decoder history, used on a new stream, format change or long gap, so no stale
         * state bleeds into new audio.
         */
        private void resetDecoders() {
            for (OpusDecoder decoder : decoders) {
                decoder.resetState();
            }
            for (HqOpus.Decoder decoder : hqDecoders) {
                try {
                    decoder.reset();
                } catch (Throwable ignored) {
                }
            }
        }

        /**
         * Also sets codec to -1, so the next frame counts as a format change and rebuilds
         * decoders.
         */
        void closeDecoders() {
            for (OpusDecoder decoder : decoders) {
                decoder.close();
            }
            // Empty arrays rather than null keep the loops in decodeAll and resetDecoders valid.
            decoders = new OpusDecoder[0];
            hqDecoders = new HqOpus.Decoder[0];
            codec = -1;
        }
    }

    // ---- OpenAL source management --------------------------------------------------------------------------------

    /** Creates a positioned mono source, or a listener-relative stereo one for the own headphones. */
    private Source createSource(Speaker speaker) {
        // Clear stale errors before checking the result.
        AL10.alGetError();
        // The error call before this one clears any earlier error, so a failure here is seen as
        // this call's own.
        int id = AL10.alGenSources();
        if (AL10.alGetError() != AL10.AL_NO_ERROR) {
            // Out of sources or no context; retried on the next sync.
            return null;
        }
        // Sources are fed buffer by buffer, so looping would replay stale frames.
        AL10.alSourcei(id, AL10.AL_LOOPING, AL10.AL_FALSE);
        // Headphones sit at the listener: relative position at the origin and rolloff 0, so
        // distance never lowers the gain.
        if (speaker.kind == HEADPHONES) {
            // Own headphones: relative to the listener, no distance attenuation.
            AL10.alSourcei(id, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);
            AL10.alSource3f(id, AL10.AL_POSITION, 0f, 0f, 0f);
            AL10.alSourcef(id, AL10.AL_ROLLOFF_FACTOR, 0f);
            // Lets the gain from applyGain exceed 1 when a small world factor boosts it.
            AL10.alSourcef(id, AL10.AL_MAX_GAIN, 64f);
            return new Source(speaker.key, id, 0, 0, 0, true, false);
        }
        // Only portable players move; blocks stay where their source was created.
        boolean moving = speaker.kind == PORTABLE;
        AL10.alSourcei(id, AL10.AL_SOURCE_RELATIVE, AL10.AL_FALSE);
        AL10.alSource3f(id, AL10.AL_POSITION, (float) speaker.x, (float) speaker.y, (float) speaker.z);
        // Linear falloff from the speaker to its range as the OpenAL max. distance.
        AL10.alSourcei(id, AL10.AL_DISTANCE_MODEL, AL11.AL_LINEAR_DISTANCE);
        // With reference distance 0 and rolloff 1, linear gain is 1 - d / max. With range 16, a
        // listener 8 blocks away hears half the gain and 16 blocks or more silence, until
        // applyRadius narrows max by direction.
        AL10.alSourcef(id, AL10.AL_REFERENCE_DISTANCE, 0f);
        AL10.alSourcef(id, AL10.AL_ROLLOFF_FACTOR, 1f);
        // The first radius is the plain range; the sync that follows applies the directional
        // radius.
        AL10.alSourcef(id, AL10.AL_MAX_DISTANCE, speaker.range);
        return new Source(speaker.key, id, speaker.x, speaker.y, speaker.z, false, moving);
    }

    /**
     * Pushes baseGain to OpenAL when it changed by more than 1e-4. The headphone gain is divided
     * by the world factor: a factor of 0.5 doubles it, and factors below 0.01 count as 0.01.
     */
    private static void applyGain(Source source) {
        float gain = source.baseGain;
        // Headphones compensate the world factor of the headphone effects.
        if (source.stereo) gain /= Math.max(0.01f, HeadphoneEffects.worldFactor());
        if (Math.abs(gain - source.appliedGain) > 1e-4f) {
            source.appliedGain = gain;
            AL10.alSourcef(source.id, AL10.AL_GAIN, gain);
        }
    }

    /**
     * Sends a position only when a coordinate changed, which avoids an OpenAL call per frame for a
     * standing holder.
     */
    private void moveSource(Source source, Speaker now) {
        if (source.x != now.x || source.y != now.y || source.z != now.z) {
            source.x = now.x;
            source.y = now.y;
            source.z = now.z;
            AL10.alSource3f(source.id, AL10.AL_POSITION, (float) now.x, (float) now.y, (float) now.z);
        }
    }

    /**
     * Leaves ACTIVE first so updateRadii no longer touches the source, then stops it and takes its
     * finished buffers off the queue.
     */
    private void deleteSource(Source source) {
        ACTIVE.remove(source);
        AL10.alSourceStop(source.id);
        recycle(source);
        // Deleting the source releases its buffer queue, so the buffers can then be deleted.
        AL10.alDeleteSources(source.id);
        // Frees every buffer the source ever generated, whether free or previously queued.
        if (!source.allBuffers.isEmpty()) {
            AL10.alDeleteBuffers(source.allBuffers.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    /** Returns all processed buffers to the free list and takes them off the queue. */
    private void recycle(Source source) {
        // Stopped sources report every queued buffer as processed, so after a stop this empties
        // the whole queue.
        int processed = AL10.alGetSourcei(source.id, AL10.AL_BUFFERS_PROCESSED);
        for (int i = 0; i < processed; i++) {
            AL10.alSourceUnqueueBuffers(source.id, one);
            source.freeBuffers.add(one[0]);
            // Buffers finish in queue order, so dropping the head index keeps queuedFrames aligned
            // with the AL queue.
            source.queuedFrames.pollFirst();
        }
    }
}
