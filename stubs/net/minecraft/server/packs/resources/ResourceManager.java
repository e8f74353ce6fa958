// Stand-in for Minecraft 1.20.1 (the host, see STANDIN.md): only what the mod calls, under its SRG names.
// Reads the data/ folders of each datapack under world/datapacks.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

public class ResourceManager {
    private final Path datapacks;

    public ResourceManager(Path datapacks) {
        this.datapacks = datapacks;
    }

    /** Every file under data/&lt;ns&gt;/&lt;folder&gt;/ of each pack, keyed ns:&lt;folder&gt;/&lt;rest&gt;, that the filter accepts. */
    public Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
        if (!Files.isDirectory(datapacks)) {
            return out;
        }
        try (Stream<Path> files = Files.walk(datapacks)) {
            files.filter(Files::isRegularFile).sorted().forEach(file -> {
                Path rel = datapacks.relativize(file);
                if (rel.getNameCount() > 3 && rel.getName(1).toString().equals("data")) {
                    String path = rel.subpath(3, rel.getNameCount()).toString();
                    ResourceLocation id = new ResourceLocation(rel.getName(2).toString(), path);
                    if (path.startsWith(folder + "/") && filter.test(id)) {
                        out.put(id, new Resource(file));
                    }
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }
}
