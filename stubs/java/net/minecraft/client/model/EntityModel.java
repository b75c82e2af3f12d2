/* Host stand-in for Minecraft's EntityModel (see README): the base of entity models. */
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

public abstract class EntityModel<T extends Entity> {
}
