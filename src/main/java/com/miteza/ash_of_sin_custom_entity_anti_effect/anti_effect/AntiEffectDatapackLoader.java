/*
 * Loads anti-effect rules from every datapack JSON file under the mod's rule directory and hands
 * each file's root object to AntiEffectJsonParser.parseRules. The resource manager lists the
 * candidate files, and isRuleFile filters them by their path string. Each accepted file is read as
 * UTF-8 and must have a JSON object at its root. Rules from all files are gathered into one list.
 * A file that fails to parse is logged and skipped, and a failure while scanning the directory is
 * logged too; in both cases the rules collected so far are still returned.
 */
package com.miteza.ash_of_sin_custom_entity_anti_effect.anti_effect;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miteza.ash_of_sin_custom_entity_anti_effect.main.AshOfSin;
import com.miteza.ash_of_sin_lib.log.DebugLogger;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class AntiEffectDatapackLoader {

    private AntiEffectDatapackLoader() {
    }

    /**
     * @param resourceManager 可能为 {@code null}，此时直接返回空列表。
     */
    public static List<AntiEffectJsonParser.RawRule> load(ResourceManager resourceManager) {
        // A null manager returns an immutable empty list, while the normal path returns a mutable
        // ArrayList.
        if (resourceManager == null) {
            return List.of();
        }
        List<AntiEffectJsonParser.RawRule> rules = new ArrayList<>();
        try {
            // Lists resources under "<MODID>/<DATAPACK_DIRECTORY>", keeping only the paths
            // isRuleFile accepts. If this call throws, the outer catch logs it and the method
            // returns an empty list.
            Map<ResourceLocation, Resource> files = resourceManager.m_214159_(
                    AshOfSin.MODID + "/" + AntiEffectRules.DATAPACK_DIRECTORY, AntiEffectDatapackLoader::isRuleFile);
            for (Map.Entry<ResourceLocation, Resource> entry : files.entrySet()) {
                ResourceLocation fileId = entry.getKey();
                // Try-with-resources closes each file's stream, including when parsing fails or
                // the root is skipped.
                try (Reader reader = new InputStreamReader(entry.getValue().m_215507_(), StandardCharsets.UTF_8)) {
                    JsonElement root = JsonParser.parseReader(reader);
                    // Arrays and primitives at the root are skipped with a warning rather than
                    // treated as rule lists.
                    if (root == null || !root.isJsonObject()) {
                        DebugLogger.warn("[AntiEffect] 数据包 {} 的根节点不是 JSON 对象，已忽略", fileId);
                        continue;
                    }
                    // 数据包里的 settings 不生效，解析规则前先移除。
                    JsonObject obj = root.getAsJsonObject();
                    obj.remove("settings");
                    // The source label is "datapack:" plus the file's resource location. It
                    // appears in every warning and in each RawRule.source, so a bad rule can be
                    // traced to its file.
                    rules.addAll(AntiEffectJsonParser.parseRules(obj, "datapack:" + fileId));
                } catch (Exception ex) {
                    DebugLogger.warn("[AntiEffect] 解析数据包 {} 失败：{}", fileId, ex.toString());
                }
            }
        } catch (Exception ex) {
            DebugLogger.warn("[AntiEffect] 扫描数据包目录 {} 失败：{}", AntiEffectRules.DATAPACK_DIRECTORY, ex.toString());
        }
        return rules;
    }

    /** 只接受 .json、且文件名不以下划线开头。 */
    private static boolean isRuleFile(ResourceLocation path) {
        String p = path.m_135815_();
        if (!p.endsWith(".json")) {
            return false;
        }
        int slash = p.lastIndexOf('/');
        String name = slash < 0 ? p : p.substring(slash + 1);
        return !name.startsWith("_");
    }
}
