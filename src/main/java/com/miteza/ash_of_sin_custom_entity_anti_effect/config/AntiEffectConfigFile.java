/*
 * Locates, creates, reads and watches config/ash_of_sin/custom_entity_anti_effect.json.
 * ensureExists writes the jar template, or a hard-coded fallback, when the file is absent. load
 * parses the file into settings and raw rules through AntiEffectJsonParser and records its
 * modification time; hasChangedSince compares against that time for polling, and defaults parses
 * the template alone. startWatcherIfNeeded runs a daemon thread that calls
 * AntiEffectRules.markReloadPending when the file changes. Failures give null or the defaults, and
 * the caller decides whether to keep its previous rules.
 */
package com.miteza.ash_of_sin_custom_entity_anti_effect.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miteza.ash_of_sin_custom_entity_anti_effect.anti_effect.AntiEffectJsonParser;
import com.miteza.ash_of_sin_custom_entity_anti_effect.anti_effect.AntiEffectRules;
import com.miteza.ash_of_sin_lib.log.DebugLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * 去效模块的独立 JSON 配置文件读写器（使用 Gson）。
 *
 * <p>文件位置：{@code <游戏目录>/config/ash_of_sin/custom_entity_anti_effect.json}。
 * 根对象含可选的 {@code settings} 对象（开关）与 {@code rules} 数组（规则）。
 * 文件不存在时自动以内置模板写出默认配置。</p>
 *
 * <p>可用 {@link java.nio.file.WatchService} 监听文件变更，变更后标记规则待重载。</p>
 */
public final class AntiEffectConfigFile {

    /** 配置目录名（位于 {@code config/} 下）。 */
    public static final String DIRECTORY = "ash_of_sin";

    /** 配置文件名。 */
    public static final String FILE_NAME = "custom_entity_anti_effect.json";

    /**
     * The leading slash makes getResourceAsStream resolve from the classpath root rather than from
     * this class's package.
     */
    private static final String TEMPLATE_RESOURCE =
            "/ash_of_sin_custom_entity_anti_effect/default_config.json";

    /** 仅用于启动文件监听器（幂等，避免因为重复加载而起多个监听线程）。 */
    private static volatile boolean watcherStarted = false;

    private AntiEffectConfigFile() {
    }

    /** 单次读取的产物。 */
    public record Loaded(
            AntiEffectSettings settings,
            List<AntiEffectJsonParser.RawRule> rules,
            long lastModified
    ) {
    }

    /** 配置文件绝对路径。 */
    public static Path path() {
        return FMLPaths.CONFIGDIR.get().resolve(DIRECTORY).resolve(FILE_NAME);
    }

    /**
     * 若配置文件不存在，则以内置模板写出一份（失败仅记录错误、不影响运行）。
     */
    public static void ensureExists() {
        Path file = path();
        try {
            // createDirectories succeeds when the directory already exists, so this runs on every
            // call.
            Files.createDirectories(file.getParent());
            // An existing file, even an empty or malformed one, is never overwritten with the
            // template.
            if (!Files.exists(file)) {
                Files.writeString(file, templateText(), StandardCharsets.UTF_8);
                DebugLogger.infoAlways("[AntiEffect] 已生成默认配置：{}", file);
            }
        } catch (IOException e) {
            DebugLogger.error("[AntiEffect] 无法生成默认配置 " + file, e);
        }
    }

    /**
     * 读取并解析配置文件。文件不存在时先以内置模板生成再读取；
     * 读取或解析失败、或根节点不是对象时返回 {@code null}（调用方应保留上一份可用的规则）。
     */
    public static Loaded load() {
        Path file = path();
        try {
            ensureExists();
            // The time is read before parsing, so a save made during the parse leaves a different
            // stamp on disk and hasChangedSince reports it later.
            long last = Files.getLastModifiedTime(file).toMillis();
            JsonObject root;
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                JsonElement el = JsonParser.parseReader(reader);
                // A top-level array or primitive leaves root null, which is then reported as a
                // warning.
                root = el != null && el.isJsonObject() ? el.getAsJsonObject() : null;
            }
            if (root == null) {
                DebugLogger.warn(
                        "[AntiEffect] 配置文件 {} 的根节点不是 JSON 对象", file);
                return null;
            }
            AntiEffectSettings settings =
                    AntiEffectJsonParser.parseSettings(root, AntiEffectSettings.DEFAULT);
            List<AntiEffectJsonParser.RawRule> rules =
                    AntiEffectJsonParser.parseRules(root, "config:" + FILE_NAME);
            return new Loaded(settings, rules, last);
        } catch (Exception e) {
            DebugLogger.error(
                    "[AntiEffect] 读取配置文件失败（保留上一份可用规则）：" + file, e);
            return null;
        }
    }

    /** 解析内置模板；失败时返回 {@link AntiEffectSettings#DEFAULT} 与空规则列表。 */
    public static Loaded defaults() {
        try {
            JsonElement el = JsonParser.parseString(templateText());
            JsonObject root = el != null && el.isJsonObject() ? el.getAsJsonObject() : null;
            if (root != null) {
                AntiEffectSettings settings =
                        AntiEffectJsonParser.parseSettings(root, AntiEffectSettings.DEFAULT);
                List<AntiEffectJsonParser.RawRule> rules =
                        AntiEffectJsonParser.parseRules(root, "builtin:default_config.json");
                // Long.MIN_VALUE is not a real file time, so hasChangedSince(Long.MIN_VALUE)
                // returns true whenever the file exists.
                return new Loaded(settings, rules, Long.MIN_VALUE);
            }
        } catch (Exception e) {
            DebugLogger.error("[AntiEffect] 内置默认配置解析失败", e);
        }
        // Reached when the template is not a JSON object or fails to parse, giving DEFAULT
        // settings and no rules.
        return new Loaded(AntiEffectSettings.DEFAULT, List.of(), Long.MIN_VALUE);
    }

    /**
     * 配置文件的修改时间是否与记录的 {@code lastModified} 不同（文件不存在或读取失败时为 false）。
     */
    public static boolean hasChangedSince(long lastModifiedStamp) {
        try {
            Path file = path();
            // A missing file counts as unchanged, so a deletion alone never triggers a polled
            // reload, although the watcher does report deletions.
            if (!Files.exists(file)) {
                return false;
            }
            // Inequality rather than a later-than test, so a file restored with an older time also
            // counts as changed.
            return Files.getLastModifiedTime(file).toMillis() != lastModifiedStamp;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 若 {@code watch} 为真，启动一个后台守护线程监听配置文件的增改删事件，
     * 发生变化时调用 {@link AntiEffectRules#markReloadPending(String)}。
     */
    public static void startWatcherIfNeeded(boolean watch) {
        // A false argument starts nothing. Once the flag is set it stays true, so a watcher thread
        // that has ended is not started again.
        if (!watch || watcherStarted) {
            return;
        }
        watcherStarted = true;
        Path file = path();
        Path dir = file.getParent();
        Thread thread = new Thread(() -> {
            try {
                Files.createDirectories(dir);
                try (WatchService ws = FileSystems.getDefault().newWatchService()) {
                    // The directory is watched because WatchService registers directories; events
                    // for other files in it are filtered out by name below.
                    dir.register(ws,
                            StandardWatchEventKinds.ENTRY_CREATE,
                            StandardWatchEventKinds.ENTRY_MODIFY,
                            StandardWatchEventKinds.ENTRY_DELETE);
                    String targetName = file.getFileName().toString();
                    while (!Thread.currentThread().isInterrupted()) {
                        // take blocks until the key is signalled, so the thread idles between
                        // changes.
                        WatchKey key = ws.take();
                        boolean touched = false;
                        // All pending events are drained first, so several events from one save
                        // mark a single reload.
                        for (WatchEvent<?> raw : key.pollEvents()) {
                            if (raw.context() instanceof Path p
                                    && targetName.equals(p.getFileName().toString())) {
                                touched = true;
                            }
                        }
                        // reset returns false once the directory can no longer be watched, for
                        // example after it is deleted, and the loop then ends.
                        if (!key.reset()) {
                            break;
                        }
                        if (touched) {
                            AntiEffectRules.markReloadPending("config-watcher");
                        }
                    }
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the thread ends with its interrupt status set.
                Thread.currentThread().interrupt();
            } catch (Throwable t) {
                DebugLogger.warn(
                        "[AntiEffect] 配置文件监听不可用（改用每秒兜底检查）：{}",
                        t.toString());
            }
        }, "ash-of-sin-antieffect-config-watcher");
        // As a daemon, the watcher does not keep the JVM alive at shutdown.
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /** 内置模板文本（来自 jar 内的资源文件，作为首次生成与默认解析的来源）。 */
    private static String templateText() {
        // A missing resource gives a null stream, which falls through to the hard-coded text
        // below.
        try (InputStream is = AntiEffectConfigFile.class.getResourceAsStream(TEMPLATE_RESOURCE)) {
            if (is != null) {
                return new String(is.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            DebugLogger.warn("[AntiEffect] 读取内置默认配置模板失败：{}", e.toString());
        }
        // 兜底（资源缺失或读取失败时）：返回一份最小但完整的结构
        return "{\n"
                + "  \"settings\": {\n"
                + "    \"anti_on\": true,\n"
                + "    \"block_effect\": true,\n"
                + "    \"remove_existing\": true,\n"
                + "    \"heal_on_block\": true,\n"
                + "    \"cancel_damage\": true,\n"
                + "    \"nbt_matching\": true,\n"
                + "    \"sweep_interval_ticks\": 0,\n"
                + "    \"watch_config_file\": true,\n"
                + "    \"debug\": false\n"
                + "  },\n"
                + "  \"rules\": []\n"
                + "}\n";
    }
}
