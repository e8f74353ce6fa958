// Stand-in for Minecraft 1.20.1 (the host, see STANDIN.md): only what the mod calls, under its SRG names.
package net.minecraft.world.level;

public abstract class Level {
    protected long gameTime;

    /** This stand-in only has server levels. */
    public boolean m_5776_() {
        return false;
    }

    public long m_46467_() {
        return gameTime;
    }
}
