/* Host stand-in for Minecraft's block state Property (see README): a named property with a fixed list of values. */
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;
    private final List<T> values;

    protected Property(String name, Class<T> clazz, List<T> values) {
        this.name = name;
        this.clazz = clazz;
        this.values = List.copyOf(values);
    }

    /** getName. */
    public String m_61708_() {
        return name;
    }

    /** getValueClass. */
    public Class<T> m_61709_() {
        return clazz;
    }

    /** getPossibleValues. */
    public List<T> m_6908_() {
        return values;
    }

    /** getName(value): the value as written in a state string. */
    public String m_6940_(T value) {
        return value.toString().toLowerCase(java.util.Locale.ROOT);
    }

    @Override
    public String toString() {
        return name;
    }
}
