// Stand-in for Minecraft 1.20.1 (the host, see STANDIN.md): only what the mod calls, under its SRG names.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }

    public Tag m_128423_(String key) {
        return tags.get(key);
    }

    public void put(String key, Tag value) {
        tags.put(key, value);
    }

    @Override
    public String m_7916_() {
        return tags.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue().snbt())
                .collect(Collectors.joining(",", "{", "}"));
    }
}
