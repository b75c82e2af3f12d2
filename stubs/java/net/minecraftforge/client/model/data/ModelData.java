/* Host stand-in for Forge's ModelData (see README): an immutable map of model properties to values. */
package net.minecraftforge.client.model.data;

import java.util.IdentityHashMap;
import java.util.Map;

public final class ModelData {
    /** EMPTY. */
    public static final ModelData EMPTY = new ModelData(Map.of());

    private final Map<ModelProperty<?>, Object> properties;

    private ModelData(Map<ModelProperty<?>, Object> properties) {
        this.properties = properties;
    }

    public Builder derive() {
        return new Builder(new IdentityHashMap<>(properties));
    }

    @SuppressWarnings("unchecked")
    public <T> T get(ModelProperty<T> property) {
        return (T) properties.get(property);
    }

    public static final class Builder {
        private final Map<ModelProperty<?>, Object> properties;

        private Builder(Map<ModelProperty<?>, Object> properties) {
            this.properties = properties;
        }

        public <T> Builder with(ModelProperty<T> property, T value) {
            // No value check is made here, unlike Forge, whose builder tests the value against the
            // property and throws when it does not pass.
            properties.put(property, value);
            return this;
        }

        public ModelData build() {
            return new ModelData(properties);
        }
    }
}
