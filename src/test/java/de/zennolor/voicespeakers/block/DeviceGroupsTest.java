/*
 * Checks DeviceGroups with a set of wired ids standing in for a network. Each device belongs to at
 * most one group, and only wired devices are shown or stored. Blank names are filled by position
 * and repeated names are numbered. Requests that carry both an index and a name find their group
 * again after indexes move, and group creation stops at MAX_GROUPS.
 */
package de.zennolor.voicespeakers.block;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The device groups of controllers and Light Controllers (jobs 4 and 8). */
class DeviceGroupsTest {

    private final Set<Long> wired = new HashSet<>(List.of(1L, 2L, 3L));
    /**
     * The wired set is read each time through the supplier, so removing an id later changes what
     * members() shows.
     */
    private final DeviceGroups groups = new DeviceGroups(() -> wired, () -> { });

    @Test
    void aDeviceSitsInOneGroupAndOnlyWiredDevicesCount() {
        // Id 9 is not wired and is dropped, and the repeated name becomes "Bass 2".
        groups.create("Bass", new long[] {1L, 9L});
        groups.create("Bass", new long[] {2L});
        assertArrayEquals(new String[] {"Bass", "Bass 2"}, groups.names());
        assertArrayEquals(new long[] {1L}, groups.members()[0]);

        // Adding id 2 to group 0 takes it out of group 1, so group 1 is left empty.
        groups.add(0, new long[] {2L, 3L});
        assertArrayEquals(new long[] {1L, 2L, 3L}, groups.members()[0]);
        assertArrayEquals(new long[0], groups.members()[1]);

        // A device that leaves the network stays stored but is no longer shown.
        wired.remove(2L);
        assertArrayEquals(new long[] {1L, 3L}, groups.members()[0]);
        // The removed device is still stored in group 0, even though members() no longer lists it.
        assertEquals(0, groups.groupOf(2L));
    }

    @Test
    void requestsFindTheirGroupByNameWhenIndexesMoved() {
        groups.create("", new long[0]);
        groups.create("Top", new long[0]);
        groups.create("", new long[0]);
        // Blank names take "Group" plus their one-based position.
        assertArrayEquals(new String[] {"Group 1", "Top", "Group 3"}, groups.names());
        groups.delete(0);
        // After group 0 is deleted, "Top" moves from index 1 to 0 and is found by its name; an
        // unknown name gives -1.
        assertEquals(0, groups.resolve(1, "Top"));
        assertEquals(-1, groups.resolve(0, "Gone"));
        groups.add(groups.resolve(0, "Gone"), new long[] {1L});
        // Adding to index -1 does nothing, so device 1 stays in no group.
        assertEquals(-1, groups.groupOf(1L));

        for (int i = 0; i < DeviceGroups.MAX_GROUPS + 3; i++) groups.create("More", new long[0]);
        // Creation past the cap is ignored, so the count stops at MAX_GROUPS.
        assertEquals(DeviceGroups.MAX_GROUPS, groups.names().length);
    }
}
