package com.miteza.ash_of_sin_custom_entity_anti_effect.config;

/**
 * 去效模块的运行开关集合（来自独立 JSON 配置文件 {@code settings} 节点）。
 *
 * <p>缺少的开关以 {@link #DEFAULT} 的值为准：除 {@code sweepIntervalTicks} 为 {@code 0} 外均为 {@code true}。</p>
 */
public record AntiEffectSettings(
        boolean antiOn,
        boolean blockEffect,
        boolean removeExisting,
        boolean healOnBlock,
        boolean cancelDamage,
        boolean nbtMatching,
        int sweepIntervalTicks,
        boolean watchConfigFile
) {
    /**
     * Positional values must follow the component order. The 0 is sweepIntervalTicks, the only
     * non-boolean setting.
     */
    public static final AntiEffectSettings DEFAULT = new AntiEffectSettings(
            true, true, true, true, true, true, 0, true);
}
