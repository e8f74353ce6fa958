/*
 * Mod entry point whose constructor does all startup configuration: it registers the common TOML
 * config built by GeneralConfig, ties DebugLogger output to AntiEffectConfig.debugEnabled, makes
 * sure the anti-effect config file exists, loads it once, and starts the file watcher unless the
 * loaded settings turn watch_config_file off.
 */
package com.miteza.ash_of_sin_custom_entity_anti_effect.main;

import com.miteza.ash_of_sin_custom_entity_anti_effect.config.AntiEffectConfig;
import com.miteza.ash_of_sin_custom_entity_anti_effect.config.AntiEffectConfigFile;
import com.miteza.ash_of_sin_custom_entity_anti_effect.config.GeneralConfig;
import com.miteza.ash_of_sin_lib.log.DebugLogger;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod(AshOfSin.MODID)
public class AshOfSin {

    /**
     * Also used as the modid in AntiEffectEvents' bus subscription, so both must stay in sync.
     */
    public static final String MODID = "ash_of_sin_custom_entity_anti_effect";

    public AshOfSin(FMLJavaModLoadingContext context) {
        context.registerConfig(ModConfig.Type.COMMON, GeneralConfig.init(),
                "ash_of_sin/custom_entity_anti_effect-common.toml");
        DebugLogger.addEnabledSupplier(AntiEffectConfig::debugEnabled);
        // Runs before load so that the one-time read below has a file to open.
        AntiEffectConfigFile.ensureExists();
        // 读取一次配置，按 watch_config_file 决定是否启动文件监视；读取失败时默认启动
        var loaded = AntiEffectConfigFile.load();
        AntiEffectConfigFile.startWatcherIfNeeded(loaded == null || loaded.settings().watchConfigFile());
    }
}
