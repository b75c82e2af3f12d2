/* Host stand-in for Forge's FMLPaths (see README): the run folder (system property voicespeakers.run, default "run") and its config folder. */
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** The folder, created when missing. */
    public Path get() {
        Path dir = Path.of(System.getProperty("voicespeakers.run", "run")).resolve(relative).toAbsolutePath().normalize();
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }
}
