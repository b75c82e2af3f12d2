/* Host stand-in for Minecraft's ResourceLocation (see README): only what the mod calls. */
package net.minecraft.resources;

public class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** "namespace:path", or "minecraft:path" without a colon. */
    public ResourceLocation(String location) {
        // No character check on namespace or path. The real class throws ResourceLocationException
        // for invalid characters.
        int colon = location.indexOf(':');
        this.namespace = colon >= 0 ? location.substring(0, colon) : "minecraft";
        this.path = colon >= 0 ? location.substring(colon + 1) : location;
    }

    /** getPath. */
    public String m_135815_() {
        return path;
    }

    /** getNamespace. */
    public String m_135827_() {
        return namespace;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public int compareTo(ResourceLocation o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
