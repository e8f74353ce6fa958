// Stand-in for Minecraft 1.20.1 (the host, see STANDIN.md): only what the mod calls, under its SRG names.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.stream.Collectors;

public class ListTag extends ArrayList<Tag> implements Tag {
    @Override
    public String m_7916_() {
        return stream().map(Tag::snbt).collect(Collectors.joining(",", "[", "]"));
    }
}
