/*
 * Builds and refreshes a two-column grouping UI for a host screen. The left column pages through
 * group names plus a trailing Ungrouped entry, and the right column pages through the members of
 * the open group (or the ungrouped devices), with per-row buttons. init creates every widget once
 * and registers one refresher closure that recomputes labels, visibility and enabled states from
 * the host's current data; each click handler changes panel state (view, pages, picks) and then
 * calls refresh. Group edits go to the server as ControllerGroupC2S messages, and the host later
 * calls onUpdate, which finds the open group again by name, finishes a split create and drops
 * stale picks.
 */
package de.zennolor.voicespeakers.client;

import de.zennolor.voicespeakers.network.ControllerGroupC2S;
import de.zennolor.voicespeakers.network.Net;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * The grouping column shared by the edit screens: a paged list of groups and a
 * paged table of the open group's members. {@link Host} is the calling screen.
 */
public final class GroupPanel {

    /**
     * View value meaning the Ungrouped list is open; groupOf also returns it for a device that is
     * in no group.
     */
    public static final int UNGROUPED = -1;

    /**
     * Group-name buttons per page in the left column, not counting the page arrows.
     */
    private static final int GROUP_ROWS = 6;
    /**
     * Member rows per page in the right column; row index plus page * ROWS gives the index into
     * shown().
     */
    private static final int ROWS = 6;
    /**
     * Target group buttons in the "Add to" row; targetIndex maps each slot to a group, skipping
     * the open one.
     */
    private static final int TARGETS = 4;

    /** The calling screen. */
    public interface Host {
        BlockPos ownerPos();

        /**
         * Read in step with groupMembers(): the refresher uses names[idx] and members[idx]
         * together, so both arrays need the same length.
         */
        String[] groupNames();

        long[][] groupMembers();

        /**
         * Every device on the network as packed positions; devices that appear in no group's
         * member array form the Ungrouped list.
         */
        long[] devices();

        /** False when the player may not group. "Show in world" works regardless. */
        boolean canEdit();

        /** One member row; dimmed and struck when off. */
        String rowText(long pos);

        /** A device's kind, used for grouping and for naming new groups. */
        String kind(long pos);

        /**
         * Gets a single position from a row label, or every shown position from the header
         * buttons.
         */
        void edit(List<BlockPos> positions);

        /**
         * Plural word appended to counts, for example "12 " + noun in the header, and used in the
         * empty-list hint.
         */
        String noun();

        /** Whether to show power controls. */
        default boolean hasPower() {
            return false;
        }

        /**
         * With this default every device counts as on, so no row is struck through and the header
         * reads "On".
         */
        default boolean isOn(long pos) {
            return true;
        }

        default void setOn(long[] positions, boolean on) {}
    }

    private final Host host;
    private final Font font;

    /**
     * The member column starts 8 pixels right of the group column and takes the remaining width.
     */
    private final int x, y, width;
    private final int groupWidth;

    /** Group index, or {@link #UNGROUPED}. Tracked by name across updates. */
    private int view = UNGROUPED, page, groupPage, targetPage;
    /**
     * Name of the open group, kept so onUpdate can find the group again when indexes shift; empty
     * while Ungrouped is open.
     */
    private String viewName = "";

    /**
     * Device picked by a plain + click; Long.MIN_VALUE means none. A non-empty selection takes
     * precedence over it in pickTargets.
     */
    private long pickerFor = Long.MIN_VALUE;
    /**
     * Keeps click order, so the first picked device is the one whose kind names a new group.
     */
    private final Set<Long> selection = new LinkedHashSet<>();

    /** Creating a group sends only the first chunk; this holds the rest. */
    private boolean openNewest;
    /**
     * Positions past the first 3000 from a kind-named create; openNewest is set by either create
     * button, and onUpdate adds these to the new group once it appears.
     */
    private long[] pendingRest = new long[0];

    /**
     * Holds the single closure registered by init; cleared at the start of init so a rebuilt
     * screen does not keep closures over old widgets. Before init, refresh does nothing.
     */
    private final List<Runnable> refreshers = new ArrayList<>();
    /**
     * Null until init runs, which is why open and tick check for it.
     */
    private EditBox nameBox;

    public GroupPanel(Host host, Font font, int x, int y, int width) {
        this.host = host;
        this.font = font;
        this.x = x;
        this.y = y;
        this.width = width;
        groupWidth = 118;
    }

    /** The group holding a device, or {@link #UNGROUPED}. */
    private int groupOf(long pos) {
        // Linear scan; if a device is listed in more than one group, the lowest group index is
        // returned.
        long[][] members = host.groupMembers();

        for (int g = 0; g < members.length; g++) {
            for (long p : members[g]) {
                if (p == pos) {
                    return g;
                }
            }
        }

        return UNGROUPED;
    }

    private long[] ungrouped() {
        // Keeps the order of host.devices(). Example: devices [a, b, c] with one group [b] gives
        // [a, c].
        Set<Long> grouped = new HashSet<>();

        for (long[] m : host.groupMembers()) {
            for (long p : m) {
                grouped.add(p);
            }
        }

        return Arrays.stream(host.devices()).filter(p -> !grouped.contains(p)).toArray();
    }

    /** What the member list shows. */
    private long[] shown() {
        // A view at or past the group count, for example after a delete the host already reflects,
        // falls back to the ungrouped list instead of indexing out of range.
        return view == UNGROUPED || view >= host.groupNames().length
                ? ungrouped()
                : host.groupMembers()[view];
    }

    /** Called after the host's groups change; groupsBefore is the previous group count. */
    public void onUpdate(int groupsBefore) {
        String[] names = host.groupNames();

        // The newest group is assumed to be the last name. Example: 2 groups before, a create
        // pending and 3 names now, so view becomes 2.
        if (openNewest && names.length > groupsBefore) {
            view = names.length - 1;
            openNewest = false;

            if (pendingRest.length > 0) {
                // The remaining positions go to the new group through add, which returns a list of
                // messages that are each sent.
                ControllerGroupC2S.add(host.ownerPos(), view, names[view], pendingRest).forEach(this::send);
                pendingRest = new long[0];
            }
        } else {
            // Otherwise the open group is found again by name, so a group that moved index stays
            // open; if it was renamed or deleted indexOf gives -1, which is UNGROUPED. With
            // duplicate names the first match wins.
            view = view >= 0 ? Arrays.asList(names).indexOf(viewName) : view;
        }

        viewName = view >= 0 && view < names.length ? names[view] : "";

        Set<Long> all = new HashSet<>();

        for (long p : host.devices()) {
            all.add(p);
        }

        // Drops selected devices that are no longer wired, so the "Add N to:" count and the sent
        // positions only cover existing devices.
        selection.retainAll(all);

        if (pickerFor != Long.MIN_VALUE && !all.contains(pickerFor)) {
            pickerFor = Long.MIN_VALUE;
        }

        refresh();
    }

    /**
     * Resets the member page and all picks, so no row index or pick from the previous list carries
     * over.
     */
    private void open(int group) {
        view = group;
        viewName = group >= 0 && group < host.groupNames().length ? host.groupNames()[group] : "";
        page = 0;
        pickerFor = Long.MIN_VALUE;
        selection.clear();

        if (nameBox != null) {
            // Prefills the name box with the opened group's name, ready for Rename; opening
            // Ungrouped clears it.
            nameBox.m_94144_(group >= 0 ? viewName : "");
        }

        refresh();
    }

    private void send(ControllerGroupC2S msg) {
        Net.CHANNEL.sendToServer(msg);
    }

    /**
     * Selection first, else the single picked device, else an empty array; callers check the
     * length before sending.
     */
    private long[] pickTargets() {
        if (!selection.isEmpty()) {
            return selection.stream().mapToLong(Long::longValue).toArray();
        }

        return pickerFor == Long.MIN_VALUE ? new long[0] : new long[] {pickerFor};
    }

    public void init(Consumer<AbstractWidget> add) {
        refreshers.clear();
        // Example: width 400 gives rw = 274, and the member column starts at x + 126.
        int rx = x + groupWidth + 8;
        int rw = width - groupWidth - 8;

        // Group rows; the entry after the last group is "Ungrouped".
        List<Button> groupRows = new ArrayList<>();

        for (int i = 0; i < GROUP_ROWS; i++) {
            int row = i;
            Button b = Button.m_253074_(Component.m_237119_(), btn -> {
                // The index is read at click time from groupPage. Example with 7 groups on page 1:
                // row 0 gives g = 6 and opens that group; row 1 gives g = 7, which is the
                // Ungrouped entry and opens UNGROUPED.
                int g = groupPage * GROUP_ROWS + row;
                open(g < host.groupNames().length ? g : UNGROUPED);
            }).m_252987_(x, y + 12 + i * 20, groupWidth, 18).m_253136_();
            groupRows.add(b);
            add.accept(b);
        }

        // Page arrows sit just below the last of the six group rows.
        int gy = y + 12 + GROUP_ROWS * 20;

        Button groupPrev = Button.m_253074_(Component.m_237113_("<"), btn -> {
            // No bound check here; the refresher clamps groupPage and disables the arrow at either
            // end.
            groupPage--;
            refresh();
        }).m_252987_(x, gy, 20, 16).m_253136_();
        Button groupNext = Button.m_253074_(Component.m_237113_(">"), btn -> {
            groupPage++;
            refresh();
        }).m_252987_(x + groupWidth - 20, gy, 20, 16).m_253136_();
        add.accept(groupPrev);
        add.accept(groupNext);

        // Recreated on every init; the text is restored from viewName so a rebuilt screen keeps
        // the open group's name.
        nameBox = new EditBox(font, x + 1, gy + 19, groupWidth - 2, 16, Component.m_237113_("Name"));
        nameBox.m_94199_(32);
        nameBox.m_257771_(Component.m_237113_("Group name"));
        nameBox.m_94144_(view >= 0 ? viewName : "");
        add.accept(nameBox);

        int half = (groupWidth - 2) / 2;
        Button create = Button.m_253074_(Component.m_237113_("+ New"), btn -> {
            // The box still holding the open group's name counts as no name.
            String name = view >= 0 && nameBox.m_94155_().equals(viewName) ? "" : nameBox.m_94155_();
            send(ControllerGroupC2S.create(host.ownerPos(), name));
            // Tells the next onUpdate with more groups than before to open the newest one.
            openNewest = true;
            nameBox.m_94144_("");
        }).m_252987_(x, gy + 38, half, 18).m_253136_();
        // Sends the open index with the box text; the refresher enables this button only while a
        // group is open and editing is allowed.
        Button rename = Button.m_253074_(Component.m_237113_("Rename"),
                        btn -> send(ControllerGroupC2S.rename(host.ownerPos(), view, nameBox.m_94155_())))
                .m_252987_(x + half + 2, gy + 38, groupWidth - half - 2, 18).m_253136_();
        add.accept(create);
        add.accept(rename);

        // Two roles: with Ungrouped open it asks the server to group by type, otherwise it edits
        // every member of the open group.
        Button headA = Button.m_253074_(Component.m_237119_(), btn -> {
            if (view == UNGROUPED) {
                send(ControllerGroupC2S.groupByType(host.ownerPos()));
            } else {
                host.edit(positions(shown()));
            }
        }).m_252987_(rx, y + 12, 84, 18).m_253136_();

        // With Ungrouped open it edits all ungrouped devices; with a group open it toggles the
        // world highlight of all members.
        Button headB = Button.m_253074_(Component.m_237119_(), btn -> {
            if (view == UNGROUPED) {
                host.edit(positions(shown()));
            } else {
                Highlight.toggleAll(positions(shown()));
                refresh();
            }
        }).m_252987_(rx + 86, y + 12, 70, 18).m_253136_();

        // Turns every shown device off if any is on, else turns them all on.
        Button headPower = Button.m_253074_(Component.m_237119_(), btn -> {
            long[] all = shown();
            host.setOn(all, !anyOn(all));
        }).m_252987_(rx + 86 + 70 + 2, y + 12, 42, 18).m_253136_();
        add.accept(headPower);

        Button headC = Button.m_253074_(Component.m_237113_("Delete"), btn -> {
            // Sends both index and name of the open group, then switches to Ungrouped at once
            // without waiting for the server's answer.
            send(ControllerGroupC2S.delete(host.ownerPos(), view, viewName));
            open(UNGROUPED);
        }).m_252987_(rx + rw - 50, y + 12, 50, 18).m_253136_();

        add.accept(headA);
        add.accept(headB);
        add.accept(headC);

        List<Button> labels = new ArrayList<>();
        List<Button> eyes = new ArrayList<>();
        List<Button> pluses = new ArrayList<>();
        List<Button> removes = new ArrayList<>();
        List<Button> powers = new ArrayList<>();

        // Room the power button takes from the label.
        int powerW = host.hasPower() ? 21 : 0;

        for (int i = 0; i < ROWS; i++) {
            int row = i;
            int ry = y + 34 + i * 20;

            Button power = Button.m_253074_(Component.m_237113_("⏻"), btn -> {
                long[] all = shown();
                // Row buttons recompute the index at click time and bound-check it, because the
                // list may have shrunk since the last refresh.
                int idx = page * ROWS + row;
                if (idx < all.length) {
                    host.setOn(new long[] {all[idx]}, !host.isOn(all[idx]));
                }
            }).m_252987_(rx + rw - 83, ry, 20, 18).m_253136_();
            powers.add(power);

            if (host.hasPower()) {
                add.accept(power);
            }

            Button label = Button.m_253074_(Component.m_237119_(), btn -> {
                long[] all = shown();
                int idx = page * ROWS + row;

                if (idx < all.length) {
                    host.edit(List.of(BlockPos.m_122022_(all[idx])));
                }
            }).m_252987_(rx, ry, rw - 64 - powerW, 18).m_253136_();

            Button eye = Button.m_253074_(Component.m_237113_("○"), btn -> {
                long[] all = shown();
                int idx = page * ROWS + row;

                if (idx < all.length) {
                    Highlight.toggle(BlockPos.m_122022_(all[idx]));
                    refresh();
                }
            }).m_252987_(rx + rw - 62, ry, 20, 18).m_253136_();

            Button plus = Button.m_253074_(Component.m_237113_("+"), btn -> clickPlus(row))
                    .m_252987_(rx + rw - 41, ry, 20, 18).m_253136_();

            // Removes the device from the open group.
            Button remove = Button.m_253074_(Component.m_237113_("✕"), btn -> {
                long[] all = shown();
                int idx = page * ROWS + row;
                if (idx < all.length) {
                    // Only positions are sent, no group index; the button is shown only while a
                    // group is open.
                    ControllerGroupC2S.remove(host.ownerPos(), new long[] {all[idx]}).forEach(this::send);
                }
            }).m_252987_(rx + rw - 20, ry, 20, 18).m_253136_();

            labels.add(label);
            eyes.add(eye);
            pluses.add(plus);
            removes.add(remove);
            add.accept(label);
            add.accept(eye);
            add.accept(plus);
            add.accept(remove);
        }

        int py = y + 34 + ROWS * 20;

        Button prev = Button.m_253074_(Component.m_237113_("<"), btn -> {
            page--;
            refresh();
        }).m_252987_(rx, py, 20, 16).m_253136_();
        Button next = Button.m_253074_(Component.m_237113_(">"), btn -> {
            page++;
            refresh();
        }).m_252987_(rx + rw - 20, py, 20, 16).m_253136_();

        add.accept(prev);
        add.accept(next);

        // Target groups for the picked devices.
        int sy = py + 19;
        int labelW = 64;
        // Example: rw = 274 gives (274 - 64 - 20 - 4 - 70) / 4 = 29 pixels per target slot.
        int tw = (rw - labelW - 20 - 4 - 70) / TARGETS;

        List<Button> targets = new ArrayList<>();

        for (int i = 0; i < TARGETS; i++) {
            int slot = i;
            Button target = Button.m_253074_(Component.m_237119_(), btn -> {
                // The slot is resolved again at click time; a slot with no group (-1) does
                // nothing.
                int g = targetIndex(slot);
                if (g >= 0) {
                    ControllerGroupC2S.add(host.ownerPos(), g, host.groupNames()[g], pickTargets()).forEach(this::send);
                    // Picks are cleared after sending so the target row hides on the next refresh.
                    pickerFor = Long.MIN_VALUE;
                    selection.clear();
                    refresh();
                }
            }).m_252987_(rx + labelW + i * tw, sy, tw - 2, 18).m_253136_();
            targets.add(target);
            add.accept(target);
        }

        // Creates a group named after the first picked device's kind.
        Button newGroup = Button.m_253074_(Component.m_237119_(), btn -> {
            // The first 3000 positions travel with CREATE and group index -1; the rest wait in
            // pendingRest. Example: 4500 picks send 3000 now and 1500 from onUpdate after the
            // group appears.
            long[] sent = pickTargets();

            if (sent.length > 0) {
                send(new ControllerGroupC2S(
                        host.ownerPos(), ControllerGroupC2S.Action.CREATE, -1,
                        host.kind(sent[0]), Arrays.copyOf(sent, Math.min(sent.length, ControllerGroupC2S.CHUNK))
                ));
                openNewest = true;

                if (sent.length > ControllerGroupC2S.CHUNK) {
                    pendingRest = Arrays.copyOfRange(sent, ControllerGroupC2S.CHUNK, sent.length);
                }

                pickerFor = Long.MIN_VALUE;
                selection.clear();
                refresh();
            }
        }).m_252987_(rx + labelW + TARGETS * tw, sy, 52, 18).m_253136_();

        // Cancels picking: clears both the single pick and the selection, which hides the target
        // row.
        Button cancelPick = Button.m_253074_(Component.m_237113_("✕"), btn -> {
            pickerFor = Long.MIN_VALUE;
            selection.clear();
            refresh();
        }).m_252987_(rx + rw - 20, sy, 20, 18).m_253136_();

        // Pages the target slots through the other groups, back to the first after the last.
        Button moreNext = Button.m_253074_(Component.m_237113_("»"), btn -> {
            targetPage = targetIndex(TARGETS) >= 0 ? targetPage + 1 : 0;
            refresh();
        }).m_252987_(rx + labelW + TARGETS * tw + 52, sy, 18, 18).m_253136_();

        add.accept(newGroup);
        add.accept(moreNext);
        add.accept(cancelPick);

        refreshers.add(() -> {
            boolean edit = host.canEdit();
            String[] names = host.groupNames();
            long[][] members = host.groupMembers();

            // "Ungrouped" is a row, so there is one more to page through.
            int entries = names.length + 1;
            // Example: 7 groups give 8 entries and (8 + 5) / 6 = 2 pages; zero groups still give
            // one page for Ungrouped.
            int pages = Math.max(1, (entries + GROUP_ROWS - 1) / GROUP_ROWS);
            // Clamps a page that ran past the end after groups were deleted, or was stepped below
            // zero.
            groupPage = Math.max(0, Math.min(groupPage, pages - 1));
            groupPrev.f_93624_ = groupNext.f_93624_ = pages > 1;
            groupPrev.f_93623_ = groupPage > 0;
            groupNext.f_93623_ = groupPage < pages - 1;

            int ungroupedCount = ungrouped().length;

            for (int row = 0; row < GROUP_ROWS; row++) {
                int idx = groupPage * GROUP_ROWS + row;
                Button b = groupRows.get(row);
                b.f_93624_ = idx < entries;

                if (b.f_93624_) {
                    // The entry past the last group is "Ungrouped".
                    boolean ungrouped = idx == names.length;
                    String text = ungrouped
                            ? "Ungrouped (" + ungroupedCount + ")"
                            : InputScreen.clip(font, names[idx], groupWidth - 34)
                            + " (" + members[idx].length + ")";
                    boolean open = ungrouped ? view == UNGROUPED : view == idx;
                    Component c = Component.m_237113_(open ? "▶ " + text : text);
                    b.m_93666_(open
                            ? c.m_6881_().m_130940_(ChatFormatting.YELLOW)
                            : ungrouped ? c.m_6881_().m_130940_(ChatFormatting.GRAY) : c);
                }
            }

            // True only for a valid group index, mirroring the fallback in shown().
            boolean group = view >= 0 && view < names.length;

            create.f_93623_ = edit;
            rename.f_93623_ = edit && group;

            headA.m_93666_(Component.m_237113_(group ? "Edit group" : "Group by type"));
            // With a group open, editing it only needs members; grouping by type needs edit rights
            // and at least one ungrouped device.
            headA.f_93623_ = group ? shown().length > 0 : edit && ungroupedCount > 0;

            headB.m_93666_(Component.m_237113_(group
                    ? (Highlight.allOn(positions(shown())) ? "◉ Show all" : "○ Show all")
                    : "Edit all"));
            headB.f_93623_ = shown().length > 0;
            headC.f_93624_ = group;
            headC.f_93623_ = edit;

            headPower.f_93624_ = host.hasPower() && shown().length > 0;
            boolean anyOn = anyOn(shown());
            headPower.m_93666_(anyOn
                    ? Component.m_237113_("On").m_130940_(ChatFormatting.GREEN)
                    : Component.m_237113_("Off").m_130940_(ChatFormatting.RED));
            headPower.f_93623_ = edit;

            long[] all = shown();
            // Example: 13 devices give 3 pages; page is clamped in case the list shrank below the
            // current page.
            int memberPages = Math.max(1, (all.length + ROWS - 1) / ROWS);
            page = Math.max(0, Math.min(page, memberPages - 1));
            prev.f_93624_ = next.f_93624_ = memberPages > 1;
            prev.f_93623_ = page > 0;
            next.f_93623_ = page < memberPages - 1;

            for (int row = 0; row < ROWS; row++) {
                int idx = page * ROWS + row;
                boolean visible = idx < all.length;

                labels.get(row).f_93624_ = visible;
                eyes.get(row).f_93624_ = visible;
                pluses.get(row).f_93624_ = visible;
                // The remove button only appears with a group open, since ungrouped devices have
                // nothing to be removed from.
                removes.get(row).f_93624_ = visible && group;
                powers.get(row).f_93624_ = visible && host.hasPower();

                if (visible) {
                    long sel = all[idx];
                    boolean on = host.isOn(sel);
                    powers.get(row).m_93666_(Component.m_237113_("⏻").m_130940_(on ? ChatFormatting.GREEN : ChatFormatting.RED));
                    powers.get(row).f_93623_ = edit;
                    // A row counts as picked if it is in the selection, or it is the single picked
                    // device and the selection is empty, matching pickTargets.
                    boolean marked = selection.contains(sel) || pickerFor == sel && selection.isEmpty();

                    // Devices that are off are dimmed and struck through.
                    String text = InputScreen.clip(font, host.rowText(sel), rw - 64 - powerW - 12);
                    Component label = on ? Component.m_237113_(text) : Component.m_237113_(text).m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
                    labels.get(row).m_93666_(marked ? label.m_6881_().m_130940_(ChatFormatting.AQUA) : label);

                    boolean lit = Highlight.isOn(BlockPos.m_122022_(sel));
                    eyes.get(row).m_93666_(lit
                            ? Component.m_237113_("◉").m_130940_(ChatFormatting.YELLOW)
                            : Component.m_237113_("○").m_130940_(ChatFormatting.GRAY));

                    pluses.get(row).m_93666_(marked
                            ? Component.m_237113_("+").m_130940_(ChatFormatting.AQUA)
                            : Component.m_237113_("+"));
                    pluses.get(row).f_93623_ = edit;
                    removes.get(row).f_93623_ = edit;
                }
            }

            // Same test render uses to choose between the "Add N to:" label and the help line.
            boolean pickingRow = pickerFor != Long.MIN_VALUE || !selection.isEmpty();

            for (int slot = 0; slot < TARGETS; slot++) {
                int g = targetIndex(slot);
                Button t = targets.get(slot);
                // Slots that map to no group stay hidden even while picking.
                t.f_93624_ = pickingRow && g >= 0;

                if (g >= 0) {
                    t.m_93666_(Component.m_237113_(InputScreen.clip(font, names[g], tw - 10)));
                }
            }

            // The kind-named create button only shows when there is something to send, and takes
            // its text from the first pick.
            long[] sent = pickTargets();
            newGroup.f_93624_ = pickingRow && sent.length > 0;

            if (sent.length > 0) {
                // Named after the first picked device's kind.
                newGroup.m_93666_(Component.m_237113_("+ " + InputScreen.clip(font, host.kind(sent[0]), 50)));
            }

            cancelPick.f_93624_ = pickingRow;
            moreNext.f_93624_ = pickingRow && (targetPage > 0 || targetIndex(TARGETS) >= 0);
        });

        refresh();
    }

    /**
     * An empty array gives false, so an empty list would show "Off" and a header click would try
     * to turn everything on.
     */
    private boolean anyOn(long[] all) {
        for (long p : all) {
            if (host.isOn(p)) {
                return true;
            }
        }

        return false;
    }

    /** Fixed slot to group index, or -1; the open group is not a target. */
    private int targetIndex(int slot) {
        // Counts every group except the open one. Example: names [A, B, C, D, E] with B open and
        // targetPage 0 map slots 0 to 3 onto groups 0, 2, 3 and 4; past the last group a slot gets
        // -1.
        String[] names = host.groupNames();
        int n = 0;

        for (int g = 0; g < names.length; g++) {
            if (g != view && n++ == targetPage * TARGETS + slot) {
                return g;
            }
        }

        return -1;
    }

    private void clickPlus(int row) {
        long[] all = shown();
        int idx = page * ROWS + row;

        // Ignores clicks on a row whose index is past the end of the current list.
        if (idx >= all.length) {
            return;
        }

        long sel = all[idx];

        // Shift picks every shown device of this kind, Ctrl toggles this one in
        // the selection, a plain click picks only this one.
        if (Screen.m_96638_()) {
            // The kind match runs over every shown device on all pages, not just the visible rows;
            // pickerFor is set too so the clicked row stays marked.
            String kind = host.kind(sel);
            selection.clear();

            for (long p : all) {
                if (kind.equals(host.kind(p))) {
                    selection.add(p);
                }
            }

            pickerFor = sel;
        } else if (Screen.m_96637_()) {
            // remove returns false when the device was not selected, which turns the call into a
            // toggle.
            if (!selection.remove(sel)) {
                selection.add(sel);
            }

            pickerFor = sel;
        } else {
            // A plain click on the device that is already the sole pick cancels picking.
            boolean same = pickerFor == sel && selection.isEmpty();
            selection.clear();
            pickerFor = same ? Long.MIN_VALUE : sel;
        }

        // Each new pick starts the target slots at the first groups.
        targetPage = 0;
        refresh();
    }

    public void refresh() {
        for (Runnable r : refreshers) {
            r.run();
        }
    }

    /** Ticks the name box so its cursor blinks. */
    public void tick() {
        // Skipped before init, when the box does not exist yet.
        if (nameBox != null) {
            nameBox.m_94120_();
        }
    }

    public void render(GuiGraphics graphics) {
        int rx = x + groupWidth + 8;
        graphics.m_280056_(font, "Groups", x, y, 0xFFFFFF, false);

        String[] names = host.groupNames();
        boolean group = view >= 0 && view < names.length;
        // Computed once per frame and reused for the header count and the empty check.
        long[] shown = shown();
        String head = group
                ? names[view] + " · " + shown.length + " " + host.noun()
                : "Ungrouped · " + shown.length + " " + host.noun();
        graphics.m_280056_(font, InputScreen.clip(font, head, width - groupWidth - 8),
                rx, y, group ? 0xFFFF55 : 0xA0A0A0, false);

        if (shown.length == 0) {
            // Three hints: an empty open group, a network with no devices, or all devices already
            // grouped.
            String text = group
                    ? "Empty - open Ungrouped and use + to add " + host.noun()
                    : host.devices().length == 0
                    ? "Nothing wired to this network yet"
                    : "Every one is in a group";
            graphics.m_280056_(font, InputScreen.clip(font, text, width - groupWidth - 8), rx, y + 40, 0x808080, false);
        }

        boolean picking = pickerFor != Long.MIN_VALUE || !selection.isEmpty();

        if (picking) {
            int count = pickTargets().length;
            // Same row as the target buttons laid out in init, with the text 5 pixels lower to
            // centre it on the buttons.
            int sy = y + 34 + ROWS * 20 + 19;
            graphics.m_280056_(font, "Add " + count + " to:", rx, sy + 5, 0x55FFFF, false);
        } else {
            int sy = y + 34 + ROWS * 20 + 19;
            graphics.m_280056_(font, InputScreen.clip(font, "◉ show in world · + group · Shift: all of a kind · Ctrl: several",
                    width - groupWidth - 8), rx, sy + 5, 0x606060, false);
        }
    }

    /**
     * Unpacks each long into a BlockPos, keeping the input order.
     */
    public static List<BlockPos> positions(long[] longs) {
        List<BlockPos> list = new ArrayList<>(longs.length);

        for (long p : longs) {
            list.add(BlockPos.m_122022_(p));
        }

        return list;
    }
}
