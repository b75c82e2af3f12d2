/* Host stand-in for Minecraft's Util (see README): only what the mod calls. */
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class Util {
    private Util() {}

    /** memoize: caches the function's result per argument. */
    public static <T, R> Function<T, R> m_143827_(Function<T, R> function) {
        Map<T, R> cache = new ConcurrentHashMap<>();
        return key -> cache.computeIfAbsent(key, function);
    }
}
