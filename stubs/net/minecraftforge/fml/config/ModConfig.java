// Stand-in for Forge 47 (the host, see STANDIN.md): only what the mod calls.
package net.minecraftforge.fml.config;

public class ModConfig {
    public enum Type { COMMON }
}
