/* Host stand-in for Minecraft's EntityRenderer (see README): the base of entity renderers. */
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
}
