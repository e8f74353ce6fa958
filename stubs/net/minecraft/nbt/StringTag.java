// Stand-in for Minecraft 1.20.1 (the host, see STANDIN.md): only what the mod calls, under its SRG names.
package net.minecraft.nbt;

public class StringTag implements Tag {
    private final String data;

    public StringTag(String data) {
        this.data = data;
    }

    @Override
    public String m_7916_() {
        return data;
    }

    @Override
    public String snbt() {
        return '"' + data + '"';
    }
}
