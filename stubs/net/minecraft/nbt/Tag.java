// Stand-in for Minecraft 1.20.1 (the host, see STANDIN.md): only what the mod calls, under its SRG names.
package net.minecraft.nbt;

public interface Tag {
    /** As string: a string tag's text, else the tag in SNBT form. */
    String m_7916_();

    /** The tag as it stands inside a compound or list. */
    default String snbt() {
        return m_7916_();
    }
}
