/* Host stand-in for Minecraft's StateDefinition (see README): the properties of a block and its canonical states. */
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private final O owner;
    private final List<Property<?>> properties;
    private final Map<Property<?>, Integer> index = new HashMap<>();
    private final Factory<O, S> factory;
    // States are made on first use and kept, so each combination of values has exactly one instance.
    private final Map<List<Comparable<?>>, S> states = new ConcurrentHashMap<>();

    private StateDefinition(O owner, List<Property<?>> properties, Factory<O, S> factory) {
        this.owner = owner;
        this.properties = List.copyOf(properties);
        this.factory = factory;
        for (int i = 0; i < this.properties.size(); i++) index.put(this.properties.get(i), i);
    }

    /** any: the state with every property at its first value. */
    public S m_61090_() {
        Comparable<?>[] values = new Comparable<?>[properties.size()];
        for (int i = 0; i < values.length; i++) values[i] = properties.get(i).m_6908_().get(0);
        return state(values);
    }

    /** getProperties. */
    public Collection<Property<?>> m_61092_() {
        return properties;
    }

    /** Host: the index of a property in the value arrays, or -1. */
    public int indexOf(Property<?> property) {
        Integer i = index.get(property);
        return i == null ? -1 : i;
    }

    /** Host: the canonical state for these values (one per property, in property order). */
    public S state(Comparable<?>[] values) {
        List<Comparable<?>> key = Arrays.asList(values.clone());
        return states.computeIfAbsent(key, k -> factory.create(owner, this, k.toArray(new Comparable<?>[0])));
    }

    /** Host: makes a state object for the given values. */
    public interface Factory<O, S> {
        S create(O owner, StateDefinition<O, S> definition, Comparable<?>[] values);
    }

    public static class Builder<O, S> {
        private final O owner;
        private final Map<String, Property<?>> properties = new HashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        /** add. */
        public Builder<O, S> m_61104_(Property<?>... props) {
            for (Property<?> p : props) {
                if (properties.containsKey(p.m_61708_())) {
                    throw new IllegalArgumentException(owner + " has duplicate property " + p.m_61708_());
                }
                properties.put(p.m_61708_(), p);
            }
            return this;
        }

        /** Host: builds the definition, properties sorted by name. */
        public StateDefinition<O, S> build(Factory<O, S> factory) {
            List<Property<?>> sorted = new ArrayList<>(properties.values());
            sorted.sort(Comparator.comparing(Property::m_61708_));
            return new StateDefinition<>(owner, sorted, factory);
        }
    }
}
