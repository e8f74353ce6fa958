package com.miteza.ash_of_sin_custom_entity_anti_effect.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * 模块级 Forge 配置入口。
 *
 * <p>当前仅含调试日志开关（见 {@link AntiEffectConfig}）；
 * 规则本身写在 JSON 配置与数据包
 * {@code data/<namespace>/ash_of_sin_custom_entity_anti_effect/anti_effect/*.json} 里。</p>
 */
public final class GeneralConfig {

    private GeneralConfig() {
    }

    /**
     * Builds a new spec on each call and reassigns AntiEffectConfig.DEBUG. The spec should be
     * built and registered once.
     */
    public static ForgeConfigSpec init() {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        AntiEffectConfig.init(builder);
        return builder.build();
    }
}
