/*
 * Keeps an ordered list of named groups of device positions, each position stored as a packed
 * long. The owner supplies the set of devices currently allowed, and a callback that runs after
 * each edit. add moves a device out of every other group, so each device sits in at most one.
 * members() filters again on read, so devices that left the network stay stored but are hidden.
 * Indices sent by a client can be re-matched by name through resolve before an edit.
 */
package de.zennolor.voicespeakers.block;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** Named groups of device positions; a device sits in at most one group. */
public final class DeviceGroups {

    /**
     * create refuses new groups at this count, and load drops entries beyond it.
     */
    public static final int MAX_GROUPS = 32;

    public static final class Group {
        public String name;
        /**
         * Insertion-ordered set: duplicates collapse and members keep the order they were added
         * in.
         */
        public final LinkedHashSet<Long> members = new LinkedHashSet<>();

        Group(String name) {
            this.name = name;
        }
    }

    private final List<Group> groups = new ArrayList<>();
    private final Supplier<Set<Long>> allowed;
    private final Runnable changed;

    public DeviceGroups(Supplier<Set<Long>> allowed, Runnable changed) {
        this.allowed = allowed;
        this.changed = changed;
    }

    /**
     * The live list, not a copy; callers that edit it directly bypass the changed callback.
     */
    public List<Group> list() {
        return groups;
    }

    public boolean isEmpty() {
        return groups.isEmpty();
    }

    public void create(String name, long[] startingMembers) {
        // At the cap the request is dropped without running the callback.
        if (groups.size() >= MAX_GROUPS) return;
        groups.add(new Group(uniqueName(name, null)));
        // With starting members, add runs the callback; otherwise it runs here, so each create
        // notifies once.
        if (startingMembers.length > 0) add(groups.size() - 1, startingMembers);
        else changed.run();
    }

    public void delete(int index) {
        if (index < 0 || index >= groups.size()) return;
        groups.remove(index);
        changed.run();
    }

    public void rename(int index, String name) {
        if (index < 0 || index >= groups.size()) return;
        groups.get(index).name = uniqueName(name, groups.get(index));
        changed.run();
    }

    /** The index a request by name lands on, when the sender's index moved. */
    public int resolve(int index, String name) {
        if (name == null || name.isEmpty()) return index;
        // Example: a sender asks for index 2 named "Bass" after group 0 was deleted. Index 2 no
        // longer matches, so the search finds "Bass" at 1. If no group has the name, -1 makes the
        // bounds checks in add, delete and rename ignore the request.
        if (index >= 0 && index < groups.size() && groups.get(index).name.equals(name)) return index;
        for (int i = 0; i < groups.size(); i++) if (groups.get(i).name.equals(name)) return i;
        return -1;
    }

    /** Adds the allowed devices to the group, taking them out of the other groups. */
    public void add(int index, long[] members) {
        if (index < 0 || index >= groups.size()) return;
        // The allowed set is fetched once per call, and keys outside it are skipped.
        Set<Long> mine = allowed.get();
        Group group = groups.get(index);
        for (long key : members) {
            if (!mine.contains(key)) continue;
            // Removing the key from the other groups first keeps the one-group-per-device rule.
            for (Group other : groups) if (other != group) other.members.remove(key);
            group.members.add(key);
        }
        changed.run();
    }

    /** Removes the devices from every group. */
    public void remove(long[] members) {
        for (long key : members) {
            for (Group group : groups) group.members.remove(key);
        }
        // The callback runs even when none of the keys was present.
        changed.run();
    }

    /** The index of the group holding the device, or -1. */
    public int groupOf(long member) {
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).members.contains(member)) return i;
        }
        return -1;
    }

    /** Group names, parallel to {@link #members()}. */
    public String[] names() {
        String[] out = new String[groups.size()];
        for (int i = 0; i < out.length; i++) out[i] = groups.get(i).name;
        return out;
    }

    /** Members of each group, limited to the allowed devices. */
    public long[][] members() {
        Set<Long> mine = allowed.get();
        long[][] out = new long[groups.size()][];
        for (int i = 0; i < out.length; i++) {
            out[i] = groups.get(i).members.stream().filter(mine::contains).mapToLong(Long::longValue).toArray();
        }
        return out;
    }

    private String uniqueName(String name, Group self) {
        String base = SpeakerBlockEntity.cleanName(name == null ? "" : name);
        String wanted = base.isEmpty() ? "Group" : base;
        // Example: with three groups, an empty name tries "Group 4"; if that is taken, numbering
        // restarts at "Group 2", "Group 3" and so on. A name "Bass" already in use becomes "Bass
        // 2".
        String candidate = base.isEmpty() ? "Group " + (groups.size() + 1) : wanted;
        int n = 2;
        while (taken(candidate, self)) candidate = wanted + " " + (n++);
        return candidate;
    }

    private boolean taken(String name, Group self) {
        // The group being renamed is skipped, so renaming a group to its own name keeps it
        // unchanged.
        for (Group group : groups) if (group != self && group.name.equals(name)) return true;
        return false;
    }

    public ListTag save() {
        ListTag list = new ListTag();
        for (Group group : groups) {
            CompoundTag g = new CompoundTag();
            g.m_128359_("Name", group.name);
            g.m_128388_("Members", group.members.stream().mapToLong(Long::longValue).toArray());
            list.add(g);
        }
        return list;
    }

    public void load(ListTag list) {
        // Loading replaces everything and does not run the callback.
        groups.clear();
        for (int i = 0; i < list.size() && i < MAX_GROUPS; i++) {
            CompoundTag g = list.m_128728_(i);
            Group group = new Group(g.m_128461_("Name"));
            // Without "Members" the keys are read from "Lights"
            long[] keys = g.m_128441_("Members") ? g.m_128467_("Members") : g.m_128467_("Lights");
            // Duplicate keys within one group collapse in the set.
            for (long key : keys) group.members.add(key);
            groups.add(group);
        }
    }

    /** Replaces all groups with copies of the other's. */
    public void copyFrom(DeviceGroups other) {
        groups.clear();
        for (Group group : other.groups) {
            // Member sets are copied, so later edits on either side do not affect the other.
            Group copy = new Group(group.name);
            copy.members.addAll(group.members);
            groups.add(copy);
        }
        changed.run();
    }

    public static Set<Long> keys(List<BlockPos> positions) {
        Set<Long> out = new HashSet<>();
        positions.forEach(pos -> out.add(pos.m_121878_()));
        return out;
    }

    /** The compound list under the key, empty when missing. */
    public static ListTag emptyList(CompoundTag tag, String key) {
        // Type 10 is the compound tag id; a missing key, or a list of another type, gives an empty
        // list.
        return tag.m_128437_(key, 10);
    }
}
