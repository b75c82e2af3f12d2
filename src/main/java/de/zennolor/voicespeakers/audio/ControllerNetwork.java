/*
 * Tracks each level's controllers and Light Controllers as packed long position keys and rebuilds,
 * on demand or on a periodic refresh, which controller owns every block joined to it. Registration
 * calls only mark the level dirty; the resolve(MinecraftServer) entry point later runs a
 * breadth-first walk from every controller in ascending key order, so controllers that reach each
 * other's blocks are flagged as conflicting. Each rebuilt owner map feeds the position lookups,
 * the controller and Light Controller entities, the speaker and beat registries' channels and
 * LightDriver. All state is static and held per level by identity; clear() empties it.
 */
package de.zennolor.voicespeakers.audio;

import de.zennolor.voicespeakers.block.BeatDetectorBlock;
import de.zennolor.voicespeakers.block.BeatDetectorBlockEntity;
import de.zennolor.voicespeakers.block.CableBlock;
import de.zennolor.voicespeakers.block.CableBridgeBlock;
import de.zennolor.voicespeakers.block.ControllerBlock;
import de.zennolor.voicespeakers.block.ControllerBlockEntity;
import de.zennolor.voicespeakers.block.LightControllerBlock;
import de.zennolor.voicespeakers.block.LightControllerBlockEntity;
import de.zennolor.voicespeakers.block.PartyLightBlock;
import de.zennolor.voicespeakers.block.SpeakerBlock;
import de.zennolor.voicespeakers.block.SpeakerBlockEntity;
import de.zennolor.voicespeakers.block.TrussBlock;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves, per level, which controller each cable-connected block belongs
 * to. Two controllers reaching each other's network are in conflict.
 */
public final class ControllerNetwork {

    /** Runaway guard on a scan. */
    public static final int MAX_MEMBERS = 16384;
    /** Maximum distance, squared (10 blocks), between a player and the controller. */
    private static final double CONTROLLER_REACH_SQR = 100.0;
    /** Interval of a full re-scan of every level with controllers, in ticks. */
    private static final int REFRESH_TICKS = 100;

    /** Diagonal offsets along which cables connect to other cables. */
    private static final int[][] EDGES = {
            {1, 1, 0}, {1, -1, 0}, {-1, 1, 0}, {-1, -1, 0},
            {1, 0, 1}, {1, 0, -1}, {-1, 0, 1}, {-1, 0, -1},
            {0, 1, 1}, {0, 1, -1}, {0, -1, 1}, {0, -1, -1}
    };

    /**
     * Controller keys per level. Identity maps compare levels by reference, so each level object
     * gets its own entry.
     */
    private static final Map<ServerLevel, LongOpenHashSet> CONTROLLERS = new IdentityHashMap<>();
    /** Light Controllers, tracked separately so they can be reset when no
     *  network reaches them any more. */
    private static final Map<ServerLevel, LongOpenHashSet> LIGHT_CONTROLLERS = new IdentityHashMap<>();
    /** Member block -> the controller that owns it. */
    private static final Map<ServerLevel, Long2LongOpenHashMap> OWNER = new IdentityHashMap<>();
    /**
     * Levels waiting for a rebuild. resolve(MinecraftServer) drains it, so many changes within one
     * tick cost a single walk.
     */
    private static final Set<ServerLevel> DIRTY = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Counts calls to resolve(MinecraftServer); every REFRESH_TICKS-th call forces a re-scan.
     */
    private static int ticks;

    private ControllerNetwork() {
    }

    public static void register(ServerLevel level, BlockPos pos) {
        // Only records the key; ownership changes once the level is next resolved.
        CONTROLLERS.computeIfAbsent(level, l -> new LongOpenHashSet()).add(pos.m_121878_());
        markDirty(level);
    }

    public static void unregister(ServerLevel level, BlockPos pos) {
        LongOpenHashSet set = CONTROLLERS.get(level);
        if (set != null) set.remove(pos.m_121878_());
        // The level is marked dirty even when it had no set, so any ownership left over from this
        // controller is dropped on the next rebuild.
        markDirty(level);
    }

    public static void registerLight(ServerLevel level, BlockPos pos) {
        LIGHT_CONTROLLERS.computeIfAbsent(level, l -> new LongOpenHashSet()).add(pos.m_121878_());
        markDirty(level);
    }

    public static void unregisterLight(ServerLevel level, BlockPos pos) {
        LongOpenHashSet set = LIGHT_CONTROLLERS.get(level);
        if (set != null) set.remove(pos.m_121878_());
        markDirty(level);
    }

    public static void markDirty(ServerLevel level) {
        // Resolution is deferred to the next resolve(MinecraftServer) call rather than run here.
        DIRTY.add(level);
    }

    /**
     * The controller whose network this block belongs to, else null.
     */
    @Nullable
    public static BlockPos controllerOf(ServerLevel level, BlockPos pos) {
        // Reads the map from the last rebuild, so answers lag block changes until the next
        // resolve. containsKey is checked first because get on a missing key returns the map's
        // default value rather than failing, and that value would decode to a real position.
        Long2LongOpenHashMap owners = OWNER.get(level);
        return (owners != null && owners.containsKey(pos.m_121878_()))
                ? BlockPos.m_122022_(owners.get(pos.m_121878_()))
                : null;
    }

    /** Is this block owned by a controller within reach of the player? */
    public static boolean controlledFromNear(ServerPlayer player, BlockPos pos) {
        // Uses the player's current level, so a block in another dimension is never reported as
        // controlled.
        Long2LongOpenHashMap owners = OWNER.get(player.m_284548_());
        if (owners == null || !owners.containsKey(pos.m_121878_())) return false;
        BlockPos controller = BlockPos.m_122022_(owners.get(pos.m_121878_()));
        // Compares squared distances, avoiding a square root: a controller 9 blocks away gives 81,
        // within reach; one 11 blocks away gives 121, out of reach.
        return player.m_20238_(Vec3.m_82512_(controller)) <= CONTROLLER_REACH_SQR;
    }

    /** Distinct non-empty channel names of all loaded controllers. */
    public static List<String> channelNames() {
        // Duplicates are found with a case-insensitive linear scan, so the first spelling met wins
        // and cost grows with the square of the number of channels. The order follows map
        // iteration, not sorting.
        List<String> names = new ArrayList<>();
        for (var entry : CONTROLLERS.entrySet()) {
            ServerLevel level = entry.getKey();
            for (LongIterator it = entry.getValue().iterator(); it.hasNext(); ) {
                BlockPos pos = BlockPos.m_122022_(it.nextLong());
                if (level.m_46749_(pos)
                        && level.m_7702_(pos) instanceof ControllerBlockEntity cbe
                        && !cbe.getChannel().isEmpty()
                        && names.stream().noneMatch(n -> n.equalsIgnoreCase(cbe.getChannel()))) {
                    names.add(cbe.getChannel());
                }
            }
        }
        return names;
    }

    /** Live controllers (in every dimension) whose channel this broadcaster is tuned to. */
    public static List<ControllerBlockEntity> reachedBy(UUID broadcaster) {
        // Conflict losers are skipped, so a controller left with an empty network is never
        // returned even when its channel matches.
        List<ControllerBlockEntity> list = new ArrayList<>();
        for (var entry : CONTROLLERS.entrySet()) {
            ServerLevel level = entry.getKey();
            for (LongIterator it = entry.getValue().iterator(); it.hasNext(); ) {
                BlockPos pos = BlockPos.m_122022_(it.nextLong());
                if (level.m_46749_(pos)
                        && level.m_7702_(pos) instanceof ControllerBlockEntity cbe
                        && !cbe.isConflictLoser()
                        && BroadcastManager.reaches(broadcaster, cbe.getChannel(), cbe.getPassword())) {
                    list.add(cbe);
                }
            }
        }
        return list;
    }

    /**
     * Empty if joining this channel is allowed — either no loaded controller
     * uses it, or one of them has no password or the given one. Otherwise an
     * error message.
     */
    public static String checkPassword(String channel, String password) {
        // Channel names match case-insensitively, passwords case-sensitively. The first matching
        // controller that is open or has this password ends the search with success, so with two
        // "hall" controllers using passwords "a" and "b", either password is accepted.
        boolean existing = false;
        for (var entry : CONTROLLERS.entrySet()) {
            ServerLevel level = entry.getKey();
            for (LongIterator it = entry.getValue().iterator(); it.hasNext(); ) {
                BlockPos pos = BlockPos.m_122022_(it.nextLong());
                if (level.m_46749_(pos)
                        && level.m_7702_(pos) instanceof ControllerBlockEntity cbe
                        && channel.equalsIgnoreCase(cbe.getChannel())) {
                    existing = true;
                    if (cbe.getPassword().isEmpty() || cbe.getPassword().equals(password)) {
                        return "";
                    }
                }
            }
        }
        // The error is returned only when some loaded controller uses the channel and none of them
        // accepted the password.
        return existing ? "Wrong password for channel \"" + channel + "\"" : "";
    }

    public static void resolve(MinecraftServer server) {
        // The periodic pass catches block changes made without a markDirty call. Levels holding
        // only an old owner map are included so that map is rebuilt and removed after their last
        // controller is gone.
        if (++ticks % REFRESH_TICKS == 0) {
            for (ServerLevel level : server.m_129785_()) {
                if (CONTROLLERS.containsKey(level) || OWNER.containsKey(level)) {
                    DIRTY.add(level);
                }
            }
        }
        if (DIRTY.isEmpty()) return;

        // Iterates over a snapshot, so adding to DIRTY during resolution cannot disturb the loop.
        for (ServerLevel level : List.copyOf(DIRTY)) {
            resolve(level);
        }
        DIRTY.clear();
    }

    private static void resolve(ServerLevel level) {
        // Ownership is rebuilt from scratch on each pass, so blocks no walk reaches any more
        // simply drop out.
        Long2LongOpenHashMap owners = new Long2LongOpenHashMap();
        LongOpenHashSet controllers = CONTROLLERS.get(level);
        if (controllers != null && !controllers.isEmpty()) {
            long[] keys = controllers.toLongArray();
            // Sorting fixes the walk order so results repeat across passes. With controllers A and
            // B on one cable and A's key lower, A's walk stops at B and flags a conflict, and B's
            // walk then meets blocks A already owns and flags its own.
            Arrays.sort(keys);
            for (long key : keys) {
                walk(level, key, owners);
            }
        }
        if (owners.isEmpty()) {
            // A level without any owned block keeps no map, so both lookups answer null or false
            // for it.
            OWNER.remove(level);
        } else {
            OWNER.put(level, owners);
        }
        // Light Controllers that no network reaches any more are reset.
        LongOpenHashSet lightControllers = LIGHT_CONTROLLERS.get(level);
        if (lightControllers != null) {
            // Runs after all walks, which have already updated every Light Controller they
            // reached. Only unreached ones in loaded positions are reset; unloaded ones keep their
            // last state.
            for (LongIterator it = lightControllers.iterator(); it.hasNext(); ) {
                long key = it.nextLong();
                BlockPos pos = BlockPos.m_122022_(key);
                if (!owners.containsKey(key) && level.m_46749_(pos)
                        && level.m_7702_(pos) instanceof LightControllerBlockEntity lcbe) {
                    lcbe.setNetwork(null, 0, List.of(), List.of());
                }
            }
        }
        // Pushes channels to the registries from the new map before lights are assigned.
        apply(level, owners);

        // Each light of a controller with a channel and a Light Controller is
        // driven by that Light Controller.
        Long2LongOpenHashMap lights = new Long2LongOpenHashMap();
        if (controllers != null) {
            for (LongIterator it = controllers.iterator(); it.hasNext(); ) {
                long key = it.nextLong();
                BlockPos pos = BlockPos.m_122022_(key);
                if (level.m_46749_(pos)
                        && level.m_7702_(pos) instanceof ControllerBlockEntity cbe
                        && !cbe.getChannel().isEmpty() && cbe.getLightController() != null) {
                    long lc = cbe.getLightController().m_121878_();
                    cbe.getLights().forEach(light -> lights.put(light.m_121878_(), lc));
                }
            }
        }
        LightDriver.setDriven(level, lights);
    }

    private static void walk(ServerLevel level, long startKey, Long2LongOpenHashMap owners) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // One mutable cursor is repositioned for every step, so no position object is created per
        // block.
        cursor.m_122188_(startKey);
        // An unloaded controller, or one without its entity, returns before claiming anything, so
        // it does not even own its own position.
        if (!level.m_46749_(cursor)
                || !(level.m_7702_(cursor) instanceof ControllerBlockEntity controller)) return;

        List<BlockPos> speakers = new ArrayList<>();
        List<BlockPos> translators = new ArrayList<>();
        List<BlockPos> lights = new ArrayList<>();
        List<BlockPos> lightControllers = new ArrayList<>();
        // True only when an earlier walk already owns this controller's position.
        boolean conflict = owners.containsKey(startKey);
        // Already reached by an earlier controller's network: this one loses
        // the conflict and gets an empty network.
        if (conflict) {
            controller.setNetwork(speakers, translators, lights, true, null, false);
            return;
        }

        // visited is local to this walk, while owners is shared by all walks of the pass and
        // decides conflicts between them.
        LongOpenHashSet visited = new LongOpenHashSet();
        LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        queue.enqueue(startKey);
        visited.add(startKey);
        // The controller owns itself, so looking up its own position returns it.
        owners.put(startKey, startKey);

        // The walk stops once 16384 positions have been visited. Blocks already queued stay owned
        // but are never classified or expanded.
        while (!queue.isEmpty() && visited.size() < MAX_MEMBERS) {
            long current = queue.dequeueLong();
            cursor.m_122188_(current);
            BlockState state = level.m_8055_(cursor);
            Block block = state.m_60734_();
            // Healing runs on every dequeued member, so a rebuild also rewrites connection states
            // that no longer match their surroundings.
            heal(level, cursor, state);

            // Controllers, cables, bridges and trusses fall through here: they spread the walk but
            // are not listed in the network.
            if (block instanceof SpeakerBlock) {
                speakers.add(cursor.m_7949_());
            } else if (block instanceof BeatDetectorBlock) {
                translators.add(cursor.m_7949_());
            } else if (block instanceof PartyLightBlock) {
                lights.add(cursor.m_7949_());
            } else if (block instanceof LightControllerBlock) {
                lightControllers.add(cursor.m_7949_());
            }

            // Every member reaches its direct neighbours; cables and bridges
            // also reach other cables diagonally.
            for (Direction direction : DIRECTIONS) {
                // Every member spreads to its six face neighbours, devices included, so two cables
                // touching one speaker join a single network.
                conflict |= visit(level, BlockPos.m_121915_(current, direction), startKey, owners, visited, queue);
            }
            // Diagonal steps run only from a cable or bridge to another one. The EDGES offsets
            // change two axes by one, so a cable at (0,0,0) reaches one at (1,1,0) across empty
            // space. Moving the cursor here is harmless because the current block was already
            // classified.
            if (block instanceof CableBlock || block instanceof CableBridgeBlock) {
                for (int[] edge : EDGES) {
                    long neighbour = BlockPos.m_121910_(current, edge[0], edge[1], edge[2]);
                    cursor.m_122188_(neighbour);
                    Block neighbourBlock = level.m_46749_(cursor) ? level.m_8055_(cursor).m_60734_() : null;
                    if (neighbourBlock instanceof CableBlock || neighbourBlock instanceof CableBridgeBlock) {
                        conflict |= visit(level, neighbour, startKey, owners, visited, queue);
                    }
                }
            }
        }
        // The Light Controller with the lowest position is the primary one;
        // any further ones are marked as secondary.
        lightControllers.sort(Comparator.comparingLong(BlockPos::m_121878_));
        BlockPos lightController = lightControllers.isEmpty() ? null : lightControllers.get(0);
        // conflict gathers every foreign owner and controller met during the whole walk. The last
        // argument is true only when more than one Light Controller was found.
        controller.setNetwork(speakers, translators, lights, conflict, lightController,
                lightControllers.size() > 1);
        // Mode 1 marks the lowest-keyed Light Controller and mode 2 every other one. All of them
        // receive the same light and translator lists.
        for (int i = 0; i < lightControllers.size(); i++) {
            if (level.m_7702_(lightControllers.get(i)) instanceof LightControllerBlockEntity lcbe) {
                lcbe.setNetwork(controller, i == 0 ? 1 : 2, lights, translators);
            }
        }
    }

    /**
     * Repairs a member's connection state while the walk passes it.
     */
    private static void heal(ServerLevel level, BlockPos pos, BlockState state) {
        BlockState fixed = state;
        // Only cables, trusses and party lights are repaired; any other member keeps its state
        // unchanged.
        if (state.m_60734_() instanceof CableBlock cable) {
            fixed = cable.connect(state, level, pos);
        } else if (state.m_60734_() instanceof TrussBlock) {
            fixed = TrussBlock.withCaps(state, level, pos);
        } else if (state.m_60734_() instanceof PartyLightBlock light) {
            fixed = light.plugs(state, level, pos);
        }
        // States are compared by reference, which holds because Minecraft keeps one shared
        // instance per block state. The block is written only when a helper returned a different
        // state, using update flag 2.
        if (fixed != state) level.m_7731_(pos.m_7949_(), fixed, 2);
    }

    /** Marks one neighbour; true when it belongs to a foreign network or is another controller. */
    private static boolean visit(ServerLevel level, long key, long startKey,
                                 Long2LongOpenHashMap owners, LongOpenHashSet visited,
                                 LongArrayFIFOQueue queue) {
        // Unloaded and non-member positions are not added to visited, so they are tested again
        // from each side that reaches them.
        if (visited.contains(key)) return false;
        BlockPos pos = BlockPos.m_122022_(key);
        if (!level.m_46749_(pos)) return false;
        BlockState neighbour = level.m_8055_(pos);
        if (!isMember(neighbour)) return false;
        visited.add(key);
        // A block owned by an earlier walk is neither claimed nor queued, so a walk never crosses
        // into another network; it only reports the conflict.
        if (owners.containsKey(key)) {
            return owners.get(key) != startKey;
        }
        // Another controller stops the walk and marks a conflict.
        if (neighbour.m_60734_() instanceof ControllerBlock) {
            return true;
        }
        owners.put(key, startKey);
        queue.enqueue(key);
        return false;
    }

    /**
     * Network members that carry the line; a truss only when it holds a cable.
     */
    public static boolean isCarrier(BlockState state) {
        Block block = state.m_60734_();
        // && binds tighter than ||, so the truss condition requires both the truss block and its
        // CABLE property.
        return block instanceof CableBlock
                || block instanceof ControllerBlock
                || block instanceof LightControllerBlock
                || block instanceof CableBridgeBlock
                || block instanceof TrussBlock && state.m_61143_(TrussBlock.CABLE);
    }

    /** Carriers plus the devices they connect. */
    public static boolean isMember(BlockState state) {
        Block block = state.m_60734_();
        return isCarrier(state)
                || block instanceof SpeakerBlock
                || block instanceof BeatDetectorBlock
                || block instanceof PartyLightBlock;
    }

    /**
     * Cached because values() builds a new array on every call, and the walk needs it for every
     * block.
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    private static void apply(ServerLevel level, Long2LongOpenHashMap owners) {
        // Holds one entity per controller key for this call only.
        Map<Long, ControllerBlockEntity> cache = new HashMap<>();

        for (SpeakerRegistry.Entry entry : SpeakerRegistry.all()) {
            // Speakers registered in other dimensions are skipped. Their channels are set only
            // when their own level is resolved.
            if (entry.dimension != level.m_46472_()) continue;
            ControllerBlockEntity controller = controllerOf(level, owners, entry.posKey, cache);
            String channel = controller != null ? controller.getChannel() : "";
            String password = controller != null ? controller.getPassword() : "";
            // Unowned speakers get empty channel and password, so a speaker cut from its network
            // is cleared in the registry as well.
            SpeakerRegistry.setChannel(entry, channel, password);
            if (level.m_46749_(entry.pos)
                    && level.m_7702_(entry.pos) instanceof SpeakerBlockEntity be) {
                be.setNetworkChannel(channel);
            }
        }
        for (BeatRegistry.Entry entry : BeatRegistry.all()) {
            if (entry.level != level) continue;
            ControllerBlockEntity controller = controllerOf(level, owners, entry.pos.m_121878_(), cache);
            // Beat detectors only join a network that has a Light Controller.
            if (controller != null && controller.getLightController() == null) controller = null;
            // Detectors that lost their controller, or whose network has no Light Controller, get
            // empty strings.
            entry.channel = controller != null ? controller.getChannel() : "";
            entry.password = controller != null ? controller.getPassword() : "";
            if (level.m_46749_(entry.pos)
                    && level.m_7702_(entry.pos) instanceof BeatDetectorBlockEntity be) {
                be.setNetworkChannel(entry.channel);
            }
        }
    }

    /**
     * Returns null for unowned blocks and for owners whose entity is missing or not loaded. The
     * cache spares repeated entity lookups for the many members of one controller.
     */
    @Nullable
    private static ControllerBlockEntity controllerOf(ServerLevel level, Long2LongOpenHashMap owners,
                                                      long blockKey,
                                                      Map<Long, ControllerBlockEntity> cache) {
        if (!owners.containsKey(blockKey)) return null;
        long controllerKey = owners.get(blockKey);
        // A missing controller entity is not cached and gets looked up again.
        return cache.computeIfAbsent(controllerKey, k -> {
            BlockPos pos = BlockPos.m_122022_(k);
            if (level.m_46749_(pos) && level.m_7702_(pos) instanceof ControllerBlockEntity cbe) {
                return cbe;
            }
            return null;
        });
    }

    /**
     * Empties all per-level state at once; the tick counter is not reset.
     */
    public static void clear() {
        CONTROLLERS.clear();
        LIGHT_CONTROLLERS.clear();
        OWNER.clear();
        DIRTY.clear();
    }
}
