/*
 * Keeps up to twelve named lighting snapshots for one controller, plus the trigger slots that
 * point into that list. store and rememberInActive capture each party light's look keyed by its
 * packed position, and apply writes those looks back. delete keeps the trigger and active indexes
 * pointing at the same presets as before. Every mutating method except load ends by running the
 * callback given to the constructor. summary gives a light view without the looks, while save and
 * load carry the full looks under the Full list.
 */
package de.zennolor.voicespeakers.audio;

import de.zennolor.voicespeakers.block.LightControllerBlockEntity;
import de.zennolor.voicespeakers.block.PartyLightBlockEntity;
import de.zennolor.voicespeakers.block.SpeakerBlockEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;

/**
 * Lighting presets and show triggers of one controller: named snapshots of the looks of
 * the controller's lights, the presets a drop, breakdown, stop or start switches to, and
 * an optional switch to the next preset every N beats. Every change is reported through
 * the callback.
 */
public final class LightPresets {
    /**
     * store checks this cap when appending, and load checks it when reading.
     */
    public static final int MAX = 12;

    /** Switch styles: instantly, on the next beat, or on the next bar. */
    public static final int SWITCH_INSTANT = 0;
    public static final int SWITCH_BEAT = 1;
    public static final int SWITCH_BAR = 2;

    /** One snapshot: per member light, the whole self-contained look. */
    public static final class Preset {
        public String name;
        /**
         * Looks are keyed by the light's packed block position, which apply unpacks again.
         */
        public final Map<Long, CompoundTag> looks = new HashMap<>();

        Preset(String name) {
            this.name = name;
        }
    }

    private final List<Preset> presets = new ArrayList<>();
    private final Runnable changed;
    /**
     * This is the index of the last stored or applied preset. At -1 there is none, and
     * rememberInActive then does nothing.
     */
    private int active = -1;
    /**
     * Trigger slots hold preset indexes, with -1 meaning unset. setTriggers and delete keep them
     * inside the list.
     */
    public int onDrop = -1;
    public int onBreakdown = -1;
    public int onStop = -1;
    public int onStart = -1;
    /** Apply the next preset every N beats (0 = off, otherwise 16, 32 or 64). */
    public int everyBeats;
    /** How the switch lands: instantly, on the next beat, or on the next bar. */
    public int switchMode = SWITCH_BEAT;

    public LightPresets(Runnable changed) {
        this.changed = changed;
    }

    public List<Preset> list() {
        return presets;
    }

    public int active() {
        return active;
    }

    /**
     * Store the current look of the given lights as a snapshot: overwrite the preset at
     * index when one exists, append (up to {@link #MAX}) else. Lights in unloaded chunks
     * are skipped.
     */
    public void store(int index, String name, ServerLevel level, List<BlockPos> lights) {
        Preset p;
        // Overwriting clears the old looks first, so a light skipped now because its chunk is
        // unloaded drops out of the preset.
        if (index >= 0 && index < presets.size()) {
            p = presets.get(index);
            p.looks.clear();
        } else {
            // With twelve presets the append is ignored silently and the callback does not run.
            if (presets.size() >= MAX) return;
            p = new Preset("");
            presets.add(p);
            index = presets.size() - 1;
        }
        String clean = SpeakerBlockEntity.cleanName(name == null ? "" : name);
        // A blank name keeps the existing one. A new preset with a blank name gets a 1-based
        // default; for example, a preset appended at index 3 becomes Preset 4.
        if (!clean.isEmpty() || p.name.isEmpty()) {
            p.name = clean.isEmpty() ? "Preset " + (index + 1) : clean;
        }
        for (BlockPos pos : lights) {
            if (level.m_46749_(pos) && level.m_7702_(pos) instanceof PartyLightBlockEntity light) {
                p.looks.put(pos.m_121878_(), light.saveLook());
            }
        }
        active = index;
        changed.run();
    }

    /** Patch the active preset with the current look of the given lights. */
    public void rememberInActive(ServerLevel level, Collection<BlockPos> lights) {
        // Lights are only added or updated here, never removed, and the callback runs even when no
        // light was loaded.
        if (active < 0 || active >= presets.size()) return;
        Preset p = presets.get(active);
        for (BlockPos pos : lights) {
            if (level.m_46749_(pos) && level.m_7702_(pos) instanceof PartyLightBlockEntity light) {
                p.looks.put(pos.m_121878_(), light.saveLook());
            }
        }
        changed.run();
    }

    /**
     * Fold a batch of member lights back into their controllers' active presets, grouped
     * so every controller is updated once.
     */
    public static void remember(ServerLevel level, Collection<PartyLightBlockEntity> lights) {
        Map<BlockPos, List<BlockPos>> byController = new HashMap<>();
        for (PartyLightBlockEntity light : lights) {
            BlockPos controller = light.getLightController();
            // Lights without a controller are left out.
            if (controller != null) byController.computeIfAbsent(controller, k -> new ArrayList<>()).add(light.m_58899_());
        }
        for (var entry : byController.entrySet()) {
            // Controllers in unloaded chunks are skipped, so their active presets miss this batch.
            if (!level.m_46749_(entry.getKey())) continue;
            if (level.m_7702_(entry.getKey()) instanceof LightControllerBlockEntity lc) {
                lc.presets().rememberInActive(level, entry.getValue());
            }
        }
    }

    public void delete(int index) {
        if (index < 0 || index >= presets.size()) return;
        presets.remove(index);
        onDrop = shift(onDrop, index);
        onBreakdown = shift(onBreakdown, index);
        onStop = shift(onStop, index);
        onStart = shift(onStart, index);
        active = active == index ? -1 : shift(active, index);
        changed.run();
    }

    /** A trigger pointing at a deleted preset clears; later ones shift down a slot. */
    private static int shift(int ref, int removed) {
        // Example with presets 0 to 4 and index 2 removed: a reference of 2 becomes -1, 4 becomes
        // 3, 1 stays 1, and -1 stays -1 because it lies below any index.
        return ref == removed ? -1 : ref > removed ? ref - 1 : ref;
    }

    public void rename(int index, String name) {
        if (index < 0 || index >= presets.size()) return;
        String clean = SpeakerBlockEntity.cleanName(name);
        // A name that cleans to empty leaves the preset unchanged and skips the callback.
        if (clean.isEmpty()) return;
        presets.get(index).name = clean;
        changed.run();
    }

    /** Apply the stored look to every loaded light of the preset and make it active. */
    public void apply(int index, ServerLevel level) {
        if (index < 0 || index >= presets.size()) return;
        for (var entry : presets.get(index).looks.entrySet()) {
            BlockPos pos = BlockPos.m_122022_(entry.getKey());
            // Lights that are unloaded or no longer party lights are skipped, but the preset still
            // becomes active.
            if (level.m_46749_(pos) && level.m_7702_(pos) instanceof PartyLightBlockEntity light) {
                light.applyLook(entry.getValue());
            }
        }
        active = index;
        changed.run();
    }

    /** The preset after the active one, wrapping around; -1 when there are none. */
    public int next() {
        // With active at -1 this gives 0; with three presets and active at 2 it wraps to 0.
        return presets.isEmpty() ? -1 : (active + 1) % presets.size();
    }

    public void setTriggers(int drop, int breakdown, int stop, int start, int beats, int mode) {
        onDrop = valid(drop);
        onBreakdown = valid(breakdown);
        onStop = valid(stop);
        onStart = valid(start);
        // Any other beat count, for example 24, turns the timer off.
        this.everyBeats = beats == 16 || beats == 32 || beats == 64 ? beats : 0;
        // The mode is clamped into 0 to 2, so 5 becomes SWITCH_BAR and -1 becomes SWITCH_INSTANT.
        this.switchMode = Math.max(SWITCH_INSTANT, Math.min(SWITCH_BAR, mode));
        changed.run();
    }

    private int valid(int index) {
        // Indexes at or past the current list size, or below 0, become -1.
        return index >= 0 && index < presets.size() ? index : -1;
    }

    /** Names, light counts, triggers and the active index, without the looks. */
    public CompoundTag summary() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (Preset p : presets) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("Name", p.name);
            // Only the number of stored looks is sent, which keeps the tag small.
            t.m_128405_("Lights", p.looks.size());
            list.add(t);
        }
        tag.m_128365_("List", list);
        tag.m_128405_("Active", active);
        tag.m_128405_("Drop", onDrop);
        tag.m_128405_("Breakdown", onBreakdown);
        tag.m_128405_("Stop", onStop);
        tag.m_128405_("Start", onStart);
        tag.m_128405_("Every", everyBeats);
        tag.m_128405_("Switch", switchMode);
        return tag;
    }

    /** Full persistence, looks included. */
    public CompoundTag save() {
        // Building on summary means the triggers and active index travel alongside the full list.
        CompoundTag tag = summary();
        ListTag list = new ListTag();
        for (Preset p : presets) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("Name", p.name);
            ListTag looks = new ListTag();
            for (var e : p.looks.entrySet()) {
                CompoundTag l = e.getValue().m_6426_();
                // The position goes into each look tag as a Pos key. load reads it back from there
                // and keeps the whole tag, key included, as the look.
                l.m_128356_("Pos", e.getKey());
                looks.add(l);
            }
            t.m_128365_("Looks", looks);
            list.add(t);
        }
        tag.m_128365_("Full", list);
        return tag;
    }

    public void load(CompoundTag tag) {
        presets.clear();
        // 10 is the compound tag type, so entries of other types are skipped, and only the first
        // MAX entries are read.
        ListTag list = tag.m_128437_("Full", 10);
        for (int i = 0; i < list.size() && i < MAX; i++) {
            CompoundTag t = list.m_128728_(i);
            Preset p = new Preset(t.m_128461_("Name"));
            ListTag looks = t.m_128437_("Looks", 10);
            for (int k = 0; k < looks.size(); k++) {
                CompoundTag l = looks.m_128728_(k);
                p.looks.put(l.m_128454_("Pos"), l);
            }
            presets.add(p);
        }
        // Missing keys fall back to -1, the unset index; stored values are used as they are.
        active = tag.m_128441_("Active") ? tag.m_128451_("Active") : -1;
        onDrop = tag.m_128441_("Drop") ? tag.m_128451_("Drop") : -1;
        onBreakdown = tag.m_128441_("Breakdown") ? tag.m_128451_("Breakdown") : -1;
        onStop = tag.m_128441_("Stop") ? tag.m_128451_("Stop") : -1;
        onStart = tag.m_128441_("Start") ? tag.m_128451_("Start") : -1;
        everyBeats = tag.m_128451_("Every");
        // When no Switch is stored, beat mode is used, matching the field's initial value.
        switchMode = tag.m_128441_("Switch") ? tag.m_128451_("Switch") : SWITCH_BEAT;
    }
}
