/*
 * Declares one Forge boolean value, "Debug" (default false), in the "Custom Entity Anti Effect"
 * section, and exposes it through debugEnabled, which never throws. init must be called on the
 * builder before DEBUG holds a value.
 */
package com.miteza.ash_of_sin_custom_entity_anti_effect.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * 去效模块的运行开关（随 {@link GeneralConfig} 一同持久化）。
 * 只保留调试日志一个开关：真正的去效规则写在 JSON 配置与数据包里，由
 * {@link com.miteza.ash_of_sin_custom_entity_anti_effect.anti_effect.AntiEffectRules} 管理。
 */
public final class AntiEffectConfig {

    /** 调试 / 详细日志开关。开启后输出规则匹配、拦截、重载、清理等细节。 */
    public static ForgeConfigSpec.BooleanValue DEBUG;

    private AntiEffectConfig() {
    }

    /** 调试日志是否启用（总开关）。 */
    public static boolean debugEnabled() {
        try {
            // The null check covers calls made before init has run; reading an unloaded value
            // throws IllegalStateException, which is caught below.
            return DEBUG != null && DEBUG.get();
        } catch (IllegalStateException e) {
            // 配置尚未加载完成时返回默认（关闭）
            return false;
        }
    }

    static void init(ForgeConfigSpec.Builder builder) {
        // The push and the matching pop scope "Debug" inside this section; without the pop, later
        // defines on the same builder would land inside it too.
        builder.push("Custom Entity Anti Effect");
        builder.comment(
                "Debug log output. "
                        + "\u8f93\u51fa\u89c4\u5219\u5339\u914d / \u62e6\u622a / \u91cd\u8f7d / \u6e05\u7406\u7b49\u8be6\u7ec6\u65e5\u5fd7\u3002",
                "\u89c4\u5219\u5199\u5728 JSON \u91cc\uff1a"
                        + "config/ash_of_sin/custom_entity_anti_effect.json",
                "\u4ee5\u53ca\u6570\u636e\u5305 data/<namespace>/ash_of_sin_custom_entity_anti_effect/anti_effect/*.json");
        DEBUG = builder
                .define("Debug", false);
        builder.pop();
    }
}
