/* Host stand-in for Forge's ModelProperty (see README): a key into ModelData. */
package net.minecraftforge.client.model.data;

public class ModelProperty<T> {
}
