// Stand-in for Minecraft 1.20.1 (the host, see STANDIN.md): only what the mod calls, under its SRG names.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    private final Number value;
    private final String suffix;

    protected NumericTag(Number value, String suffix) {
        this.value = value;
        this.suffix = suffix;
    }

    public Number m_8103_() {
        return value;
    }

    public double m_7061_() {
        return value.doubleValue();
    }

    @Override
    public String m_7916_() {
        return value + suffix;
    }
}
