/*
 * Spawns fog machine smoke on the client every tick and works out its tint. tick walks
 * ClientDevices.fogMachines() and stores each machine's output in fogOut to spot rising edges. It
 * recolors fogTint from nearby lights every other tick, then fires a pulsing burst, a steady
 * stream or an output-driven burst from a nozzle point set by facing and rotation. Every spawn
 * checks FogParticle.live against one shared cap, so machines later in the list can get nothing
 * once earlier ones spend it. A flat hazers array answers hazeAt queries, and clear resets this
 * shared static state.
 */
package de.zennolor.voicespeakers.client;

import de.zennolor.voicespeakers.audio.ClientDevices;
import de.zennolor.voicespeakers.audio.LightStateCache;
import de.zennolor.voicespeakers.block.PartyLightBlock;
import de.zennolor.voicespeakers.block.PartyLightBlockEntity;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Fog lives on the client - smoke particles are spawned locally and never travel over
 * the network. A machine bursts when its output rises or stays high, pulses while a
 * burst is held, and streams a steady jet while fog is held. Spawn counts follow the
 * particle setting and the camera distance.
 */
public final class FogClient {

    /**
     * Squared, to compare against the squared camera distance; machines past 96 blocks spawn
     * nothing, but they still update fogTicks and fogOut, which happen before that check.
     */
    private static final double MAX_DISTANCE_SQR = 96.0 * 96.0;
    /**
     * Lights farther than 14 blocks (196 squared) never tint the smoke.
     */
    private static final float LIGHT_RANGE_SQR = 14.0f * 14.0f;
    /** Ground haze radius and the distance up to which it counts fully. */
    private static final float HAZE_RANGE = 12f;
    /**
     * Within 7 blocks a hazer counts at full strength, and from 7 to 12 blocks it fades linearly
     * to zero.
     */
    private static final float HAZE_FULL = 7f;

    private FogClient() {}

    // Global particle budget - every source stops spawning once it is spent.
    private static int budget(Minecraft mc) {
        var level = mc.f_91066_.m_231929_().m_231551_();
        // MINIMAL allows 100 live particles, DECREASED 300, any other setting 700.
        return level == ParticleStatus.MINIMAL ? 100 : level == ParticleStatus.DECREASED ? 300 : 700;
    }

    /** Particle-setting LOD multiplier on emitted counts. */
    private static float density(Minecraft mc) {
        var level = mc.f_91066_.m_231929_().m_231551_();
        // For example, DECREASED scales every emitted count by 0.55.
        return level == ParticleStatus.MINIMAL ? 0.25f : level == ParticleStatus.DECREASED ? 0.55f : 1.0f;
    }

    /** The live count is reset on a level change so a stale count can't swallow the budget. */
    private static ClientLevel lastLevel;

    /**
     * Must run once per client tick, since fogTicks and both cooldowns count in ticks.
     */
    public static void tick(Minecraft mc) {
        ClientLevel level = mc.f_91073_;
        // This runs before the null check, so leaving a level (level becomes null) also zeroes the
        // count.
        if (level != lastLevel) {
            lastLevel = level;
            FogParticle.live = 0;
        }
        if (level == null || mc.m_91104_()) return;
        List<PartyLightBlockEntity> fogs = ClientDevices.fogMachines();
        // Reset before the empty check, so no stale hazers outlive the machines.
        hazerCount = 0; // rebuilt fresh every tick
        if (fogs.isEmpty()) return;
        Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
        int cap = budget(mc);
        float density = density(mc);
        RandomSource rng = level.f_46441_;
        for (var fog : fogs) {
            // Skips entities for which m_58901_ is true and entities that belong to another level.
            if (fog.m_58901_() || fog.m_58904_() != level) continue;
            fog.fogTicks++;
            BlockPos pos = fog.m_58899_();
            boolean on = isOn(fog);
            float target = on ? output(fog) : 0.0f;
            float previous = fog.fogOut;
            // fogOut is stored before the distance cut, so the edge test compares consecutive
            // ticks even while the camera is far away.
            fog.fogOut = target;
            // The burst size is a percentage, mapped from 0..100 to 0..1.
            float amount = fog.getFogAmount() / 100.0f;
            // A running machine hazes the air around it, by its output and burst size.
            if (target > 0f) addHazer(pos, target * amount);
            double distance = camera.m_82531_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
            if (distance > MAX_DISTANCE_SQR) continue;
            // Far smoke is thinned.
            float lod = (distance > 48.0 * 48.0 ? 0.35f : distance > 24.0 * 24.0 ? 0.7f : 1.0f) * density;
            if (fog.fogTicks % 2 == 0) updateTint(fog, level); // every other tick is plenty
            Vector3f dir = nozzleDirection(fog);
            // The spawn point sits 0.6 blocks out along the nozzle from the block center, at
            // height 0.3125 rather than mid-block.
            double mx = pos.m_123341_() + 0.5 + dir.x() * 0.6;
            double my = pos.m_123342_() + 0.3125 + dir.y() * 0.6;
            double mz = pos.m_123343_() + 0.5 + dir.z() * 0.6;
            // A held burst on the controller pulses; held fog streams a steady jet.
            BlockPos controller = fog.getLightController();
            // Counted down on every tick the machine is in range; with the reset below, the first
            // tick of a held burst always fires.
            fog.fogBurstCooldown--;
            if (fog.isEnabled() && controller != null && LightStateCache.burstHeld(controller.m_121878_())) {
                if (fog.fogBurstCooldown <= 0) {
                    fog.fogBurstCooldown = 10;
                    // a pulsing jet, one puff every 10 ticks with gaps between
                    burst(mc, level, rng, fog, dir, mx, my, mz, Math.max(0.6f, amount), lod, cap);
                }
            } else {
                // Resetting here makes a release followed by a new hold fire at once.
                fog.fogBurstCooldown = 0;
            }
            if (fog.isEnabled() && controller != null && LightStateCache.fogHeld(controller.m_121878_())) {
                // The continue skips the output bursts below, so fogCooldown does not count down
                // while the jet is held.
                stream(mc, level, rng, fog, dir, mx, my, mz, lod, cap);
                continue;
            }
            // Otherwise burst on a rising output edge, or more slowly while the output stays high.
            fog.fogCooldown--;
            // Worked cases: redstone power 8 gives about 0.53 and bursts once on the rise; power
            // 15 gives 1.0 and keeps repeating; power 14 gives 0.93 and does not repeat.
            boolean edge = target >= 0.5f && previous < 0.5f;
            boolean steady = target >= 0.95f; // steady - a held output level
            // Requiring amount > 0 lets a 0% burst size silence these bursts, which held pulses
            // ignore.
            if (amount > 0f && target >= 0.5f && fog.fogCooldown <= 0 && (edge || steady)) {
                // At full output the first steady burst comes 6 ticks after the edge burst, and
                // later ones every 20 ticks.
                fog.fogCooldown = edge ? 6 : 20;
                burst(mc, level, rng, fog, dir, mx, my, mz, amount, lod, cap);
            }
        }
    }

    /** Continuous jet while fog is held on the controller. */
    private static void stream(Minecraft mc, ClientLevel level, RandomSource rng,
                               PartyLightBlockEntity fog, Vector3f dir, double mx, double my, double mz,
                               float lod, int cap) {
        // Always at least one particle per tick: lod 0.0875 (0.35 * 0.25) gives round(0.175) = 0,
        // which is raised to 1.
        int jet = Math.max(1, Math.round(2 * lod));
        // Each pass rechecks the shared live count, so the cap can cut a jet short partway.
        for (int i = 0; i < jet && FogParticle.live < cap; i++) {
            // Speed along the nozzle is 0.38 to 0.52, sideways scatter stays within ±0.025, and
            // the upward drift is 0.015 to 0.035.
            float speed = 0.38f + rng.m_188501_() * 0.14f;
            double sx = (rng.m_188501_() - 0.5f) * 0.05f;
            double sz = (rng.m_188501_() - 0.5f) * 0.05f;
            add(mc, new FogParticle(level, mx, my, mz,
                    dir.x() * speed + sx, dir.y() * speed + 0.015 + rng.m_188501_() * 0.02f, dir.z() * speed + sz,
                    1, fog.fogTint, fog.fogLive,
                    0.25f, 1.1f + rng.m_188501_() * 0.5f, 0.16f, 18 + rng.m_188503_(10)));
        }
    }

    private static void burst(Minecraft mc, ClientLevel level, RandomSource rng,
                              PartyLightBlockEntity fog, Vector3f dir, double mx, double my, double mz,
                              float amount, float lod, int cap) {
        // For example, amount 0.5 at lod 0.385 gives round(12 * 0.385) = round(4.62) = 5
        // particles.
        int count = Math.round((5 + amount * 14) * lod);
        for (int i = 0; i < count && FogParticle.live < cap; i++) {
            float speed = 0.25f + rng.m_188501_() * 0.25f;
            double sx = (rng.m_188501_() - 0.5f) * 0.08f;
            double sz = (rng.m_188501_() - 0.5f) * 0.08f;
            double sy = (rng.m_188501_() - 0.5f) * 0.08f;
            // Horizontal jets get an upward lift; vertical jets get vertical scatter instead.
            double spawnLift = (1.0 - Math.abs(dir.y())) * (0.06 + rng.m_188501_() * 0.08f);
            add(mc, new FogParticle(level, mx, my, mz,
                    dir.x() * speed + sx, dir.y() * speed + spawnLift + sy * Math.abs(dir.y()), dir.z() * speed + sz,
                    1, fog.fogTint, fog.fogLive,
                    0.3f, 1.2f + rng.m_188501_() * 0.6f, 0.12f + 0.1f * amount, 22 + rng.m_188503_(14)));
        }
    }

    private static void add(Minecraft mc, FogParticle particle) {
        mc.f_91061_.m_107344_(particle);
    }

    /** A disabled machine is always off. */
    private static boolean isOn(PartyLightBlockEntity fog) {
        if (!fog.isEnabled()) return false;
        BlockPos controller = fog.getLightController();
        // A cabled machine is on when the controller's fog level for its source is 0 or more, or
        // when glowsWithoutMusic is set; an uncabled one needs redstone power above 0.
        if (controller != null) {
            return LightStateCache.fogLevel(controller.m_121878_(), fog.getSource()) >= 0
                    || fog.glowsWithoutMusic();
        }
        return fog.getPower() > 0;
    }

    /** 0..1 drive - the controller's fog level when cabled, redstone power otherwise. */
    private static float output(PartyLightBlockEntity fog) {
        BlockPos controller = fog.getLightController();
        if (controller != null) {
            // Level 15 gives 1.0, and level 6 gives 0.4.
            int level = LightStateCache.fogLevel(controller.m_121878_(), fog.getSource());
            // A negative level drives at full output.
            return level < 0 ? 1 : level / 15f;
        }
        // Redstone power 0..15 is scaled to 0..1, so power 8 gives about 0.53.
        return fog.getPower() / 15f;
    }

    /** World-space nozzle direction for a machine - facing plus attached rotation. */
    private static Vector3f nozzleDirection(PartyLightBlockEntity fog) {
        // Falls back to NORTH when the block state has no FACING property.
        Direction facing = fog.m_58900_().m_61138_(PartyLightBlock.FACING)
                ? fog.m_58900_().m_61143_(PartyLightBlock.FACING) : Direction.NORTH;
        Vector3f dir = new Vector3f(facing.m_122429_(), facing.m_122430_(), facing.m_122431_());
        Quaternionf rotation = fog.rotation();
        // The rotation transforms the freshly built vector in place; with no rotation the plain
        // facing is used.
        if (rotation != null) rotation.transform(dir);
        return dir;
    }

    /** Blends the colors of nearby lights, weighted by brightness and distance, into the
     *  smoke's tint. The smoke also takes the world's own block and sky light over an
     *  ambient floor, so it never floats unlit through a dark party. */
    private static void updateTint(PartyLightBlockEntity fog, ClientLevel level) {
        BlockPos pos = fog.m_58899_();
        float r = 0f, g = 0f, b = 0f, total = 0f;
        List<PartyLightBlockEntity> lights = ClientDevices.lights();
        // Index loop: no iterator allocation in this per-client-tick hot path.
        for (int i = 0, n = lights.size(); i < n; i++) {
            PartyLightBlockEntity light = lights.get(i);
            float displayLevel = light.displayLevel;
            // Lights whose displayLevel is below 0.03 contribute nothing and are not counted in
            // total.
            if (displayLevel < 0.03f) continue;
            BlockPos lp = light.m_58899_();
            float dx = lp.m_123341_() - pos.m_123341_(), dy = lp.m_123342_() - pos.m_123342_(), dz = lp.m_123343_() - pos.m_123343_();
            float distanceSqr = dx * dx + dy * dy + dz * dz;
            if (distanceSqr > LIGHT_RANGE_SQR) continue;
            // Power is raised to at least 1 before the color is sampled.
            int c = PartyLightBlockEntity.colorAt(light.getMode(), light.getColor1(), light.getColor2(),
                    Math.max(1, light.getPower()));
            // Weight falls with squared distance: a light at level 1 weighs 1 on the same block,
            // 0.5 at 6 blocks (36/36) and about 0.155 at 14 blocks.
            float weight = displayLevel / (1f + distanceSqr / 36f);
            // Splits the packed 0xRRGGBB color into red, green and blue in 0..1, each scaled by
            // the weight.
            r += ((c >> 16) & 0xFF) / 255f * weight;
            g += ((c >> 8) & 0xFF) / 255f * weight;
            b += (c & 0xFF) / 255f * weight;
            total += weight;
        }
        int packed = LevelRenderer.m_109541_(level, pos.m_7494_());
        int blockLight = LightTexture.m_109883_(packed);
        // Sky light is scaled by 1 - level.m_7445_()/15, so when that value reaches 15 the sky
        // part counts nothing.
        float skyLight = LightTexture.m_109894_(packed) * (1f - level.m_7445_() / 15f);
        // Ambient ranges from 0.18 in full dark to 0.68 at light 15.
        float ambient = 0.18f + 0.5f * Math.max(blockLight, skyLight) / 15f;
        float[] tint = fog.fogTint;
        // Writes into the existing fogTint array rather than replacing it, starting from a grey
        // with a slight blue lean.
        tint[0] = ambient * 0.92f;
        tint[1] = ambient * 0.92f;
        tint[2] = ambient * 0.98f;
        if (total > 0f) {
            // r / total is the weighted average color, and blend scales it by how much light is
            // around, capped at 1.1. Example: one pure red light at 6 blocks gives total 0.5 and
            // blend 0.65, so red becomes ambient * 0.92 + 0.65, clamped to 1.
            float blend = Math.min(1.1f, total * 1.3f);
            tint[0] = Math.min(1f, tint[0] + r / total * blend);
            tint[1] = Math.min(1f, tint[1] + g / total * blend);
            tint[2] = Math.min(1f, tint[2] + b / total * blend);
        }
    }

    /**
     * Ground haze sources, stored flat as (x, y, z, strength) per hazer.
     */
    private static float[] hazers = new float[0];
    /**
     * Number of used 4-float slots; floats past hazerCount * 4 are stale and ignored.
     */
    private static int hazerCount;

    private static void addHazer(BlockPos pos, float density) {
        // Grows by doubling, to at least 16 floats (four hazers) on the first add.
        if ((hazerCount + 1) * 4 > hazers.length)
            hazers = Arrays.copyOf(hazers, Math.max(16, hazers.length * 2));
        int i = hazerCount * 4;
        hazers[i] = pos.m_123341_() + 0.5f;
        hazers[i + 1] = pos.m_123342_() + 2f; // ground haze hovers above the nozzle
        hazers[i + 2] = pos.m_123343_() + 0.5f;
        hazers[i + 3] = density;
        hazerCount++;
    }

    /** Accumulated haze density near a light (0..1), summed over all nearby hazers. */
    public static float hazeAt(BlockPos light) {
        if (hazerCount == 0) return 0f;
        float haze = 0f;
        float lx = light.m_123341_() + 0.5f, ly = light.m_123342_() + 0.5f, lz = light.m_123343_() + 0.5f;
        for (int k = 0; k < hazerCount; k++) {
            int i = k * 4;
            float dx = hazers[i] - lx, dy = hazers[i + 1] - ly, dz = hazers[i + 2] - lz;
            float d2 = dx * dx + dy * dy + dz * dz;
            if (d2 < HAZE_RANGE * HAZE_RANGE) {
                float d = (float) Math.sqrt(d2);
                // For example, strength 0.5 at 9.5 blocks adds 0.5 * (12 - 9.5) / 5 = 0.25.
                haze += hazers[i + 3] * (d < HAZE_FULL ? 1f : (HAZE_RANGE - d) / (HAZE_RANGE - HAZE_FULL));
            }
        }
        return Math.min(1f, haze);
    }

    /** Resets the hazers, the live particle count and the remembered level. */
    public static void clear() {
        hazerCount = 0;
        FogParticle.live = 0;
        // With lastLevel null, the next tick in any level zeroes the live count again.
        lastLevel = null;
    }
}
