/*
 * Turns JSON objects into settings records and unresolved rule records. parseSettings overlays
 * each recognised key on a defaults record, one field at a time. parseRules first expands the
 * optional "rules" array, then treats every other top-level key as a selector, so array rules come
 * before shorthand rules in the result. A rule object can name several entity, name and tag
 * selectors; it yields one RawRule per selector, and all of them share the same effects, NBT
 * object and override flags. Invalid pieces are logged with the source label and skipped rather
 * than thrown.
 */
package com.miteza.ash_of_sin_custom_entity_anti_effect.anti_effect;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.miteza.ash_of_sin_custom_entity_anti_effect.config.AntiEffectSettings;
import com.miteza.ash_of_sin_lib.log.DebugLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 把 JSON 文件转换成规则源头记录。
 *
 * 既服务全局配置（根对象可包含 settings/rules），
 * 也服务数据包里的规则文件（settings 被忽略，每个 key 就是一条规则）。
 *
 * 支持三种规则写法，可在同一个文件里混用：
 *   1. 字符串简写 —— {"entity.creeper": "minecraft:slowness"}
 *   2. "*" 通配   —— {"entity.zombie": "*"}
 *   3. 显式规则数组 —— {"rules": [{...}]}  可指定实体选择器、NBT 条件、效果列表和优待标记
 *
 * 选择器：{@code entity.xxx} 精确匹配实体 ID，{@code #namespace:tag} 或 {@code tag.xxx} 匹配
 * 实体类型标签，{@code name.xxx} 匹配实体名称。
 */
public final class AntiEffectJsonParser {

    public enum SelectorKind { ENTITY, TAG, NAME }

    /** 一个已解析的目标选择器。value 为标准化后的实体 ID、实体标签 key 或实体名。 */
    public record Selector(SelectorKind kind, String value) {
    }

    /**
     * 尚未从注册表解析的原始规则。entity、tag、name 三类选择器同级，可在同一个 value 对象里写多个，
     * 每个选择器各生成一条规则。
     *
     * @param key              在配置里的键。简写规则 = 键本身，rules[] = rules[下标]。
     * @param selector         规则选择器。
     * @param nbt              可选 NBT 条件；{@code null} 表示忽略 NBT。
     * @param allEffects       {@code true} = 规则适用于全部效果。
     * @param effects          效果 ID 列表。
     * @param heal             可选：命中效果时是否恢复生命；{@code null} = 沿用全局
     *                         {@link AntiEffectSettings#healOnBlock()}。
     * @param cancelDamage     可选：是否取消伤害；
     *                         {@code null} = 沿用 {@link AntiEffectSettings#cancelDamage()}。
     */
    public record RawRule(String source, String key, Selector selector, JsonObject nbt,
            boolean allEffects, List<String> effects, Boolean heal, Boolean cancelDamage,
            Integer priority) {
    }

    private AntiEffectJsonParser() {
    }

    /**
     * A missing or non-object "settings" returns the defaults instance unchanged. Otherwise each
     * key falls back to its own default when absent or unusable, so defaults must be non-null in
     * that case.
     */
    public static AntiEffectSettings parseSettings(JsonObject root, AntiEffectSettings defaults) {
        if (root == null || !root.has("settings") || !root.get("settings").isJsonObject()) {
            return defaults;
        }
        JsonObject s = root.getAsJsonObject("settings");
        return new AntiEffectSettings(
                bool(s, "anti_on", defaults.antiOn()),
                bool(s, "block_effect", defaults.blockEffect()),
                bool(s, "remove_existing", defaults.removeExisting()),
                bool(s, "heal_on_block", defaults.healOnBlock()),
                bool(s, "cancel_damage", defaults.cancelDamage()),
                bool(s, "nbt_matching", defaults.nbtMatching()),
                Math.max(0, integer(s, "sweep_interval_ticks", defaults.sweepIntervalTicks())),
                bool(s, "watch_config_file", defaults.watchConfigFile())
        );
    }

    /**
     * 解析规则文件根对象里的规则。{@code source} 记录规则来源，并用于日志定位。
     */
    public static List<RawRule> parseRules(JsonObject root, String source) {
        // The result is always a fresh mutable list, even for a null root.
        List<RawRule> out = new ArrayList<>();
        if (root == null) {
            return out;
        }

        JsonElement explicit = root.get("rules");
        if (explicit != null) {
            if (!explicit.isJsonArray()) {
                DebugLogger.warn("[AntiEffect] {}: 'rules' 必须是数组，已忽略", source);
            } else {
                JsonArray arr = explicit.getAsJsonArray();
                for (int i = 0; i < arr.size(); i++) {
                    JsonElement el = arr.get(i);
                    // The label "rules[i]" becomes the RawRule key for every rule expanded from
                    // this element.
                    String where = "rules[" + i + "]";
                    if (!el.isJsonObject()) {
                        DebugLogger.warn("[AntiEffect] {}: {} 不是 JSON 对象，已忽略", source, where);
                        continue;
                    }
                    // No default selector is passed, so an array element without entity, name or
                    // tag is dropped.
                    out.addAll(parseRuleObject(el.getAsJsonObject(), source, where, null));
                }
            }
        }

        for (Map.Entry<String, JsonElement> en : root.entrySet()) {
            String key = en.getKey();
            // "rules" and "settings" are handled elsewhere. Keys starting with "_" are skipped
            // silently, which lets a file carry notes.
            if ("rules".equals(key) || "settings".equals(key) || key.startsWith("_")) {
                continue;
            }
            // For example, "entity.creeper" becomes ENTITY minecraft:creeper, "#minecraft:undead"
            // becomes TAG, and an unparseable key such as "Bad Key" is warned about and skipped.
            Selector selector = parseSelector(key);
            if (selector == null) {
                DebugLogger.warn("[AntiEffect] {}: 无法识别的键 '{}'，已忽略", source, key);
                continue;
            }
            JsonElement value = en.getValue();
            // A string value gives a rule with no NBT and null overrides. "*" sets allEffects with
            // an empty id list; any other trimmed text becomes a one-element list, used as written
            // without normalisation.
            if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                String effect = value.getAsString().trim();
                if (effect.isEmpty()) {
                    DebugLogger.warn("[AntiEffect] {}: 键 '{}' 的效果 ID 为空，已忽略", source, key);
                    continue;
                }
                out.add(new RawRule(source, key, selector, null, "*".equals(effect),
                        "*".equals(effect) ? List.of() : List.of(effect), null, null, null));
            } else if (value != null && value.isJsonObject()) {
                // The key's selector is used only when the object names no entity, name or tag of
                // its own. For example, {"entity.zombie": {"tag": "#undead", "effects": "*"}}
                // targets only the tag.
                out.addAll(parseRuleObject(value.getAsJsonObject(), source, key, selector));
            } else {
                DebugLogger.warn("[AntiEffect] {}: 键 '{}' 的值必须是对象或效果 ID 字符串，已忽略", source, key);
            }
        }
        return out;
    }

    /**
     * Selectors are collected in entity, name, tag order, and a rule needs at least one selector
     * plus usable effects. For example, {"entity": ["zombie", "husk"], "effects": "*"} yields two
     * rules that share one key.
     */
    private static List<RawRule> parseRuleObject(JsonObject obj, String source, String where, Selector defaultSelector) {
        List<Selector> selectors = new ArrayList<>();
        addSelectors(selectors, obj.get("entity"), SelectorKind.ENTITY, source, where);
        addSelectors(selectors, obj.get("name"), SelectorKind.NAME, source, where);
        addSelectors(selectors, obj.get("tag"), SelectorKind.TAG, source, where);
        if (selectors.isEmpty() && defaultSelector != null) {
            selectors.add(defaultSelector);
        }
        if (selectors.isEmpty()) {
            DebugLogger.warn("[AntiEffect] {}: 规则 '{}' 没有 entity / name / tag 选择器，已忽略", source, where);
            return List.of();
        }

        Effects effects = parseEffects(obj.get("effects"));
        if (effects == null) {
            DebugLogger.warn("[AntiEffect] {}: 规则 '{}' 缺少可用的 effects，已忽略", source, where);
            return List.of();
        }

        // An empty "nbt" object is treated as no condition, with no warning. A non-object value is
        // warned about, but the rule is still kept without the condition.
        JsonObject nbt = null;
        JsonElement nbtE = obj.get("nbt");
        if (nbtE != null) {
            if (nbtE.isJsonObject() && nbtE.getAsJsonObject().size() > 0) {
                nbt = nbtE.getAsJsonObject();
            } else if (!nbtE.isJsonObject()) {
                DebugLogger.warn("[AntiEffect] {}: 规则 '{}' 的 nbt 必须是对象，已忽略该条件", source, where);
            }
        }

        // A null override means the rule inherits the global setting when it is resolved.
        Boolean heal = optionalBool(obj, "heal");
        Boolean cancelDmg = optionalBool(obj, "cancel_damage");
        Integer priority = optionalInt(obj, "priority");

        // Fallback key looks like "entity:minecraft:zombie"; both callers pass a non-null where.
        String key = where == null ? selectorKey(selectors.get(0)) : where;
        List<RawRule> out = new ArrayList<>(selectors.size());
        for (Selector selector : selectors) {
            out.add(new RawRule(source, key, selector, nbt, effects.all(),
                    effects.ids(), heal, cancelDmg, priority));
        }
        return out;
    }

    /**
     * Prefixes are tested in a fixed order: "name.", "#", "tag.", then an optional "entity.".
     * Anything else is read as an entity ID, so "zombie" becomes minecraft:zombie. Names keep
     * their case and are not normalised. Tags are normalised but not validated, and only entity
     * IDs pass through isValidId.
     */
    private static Selector parseSelector(String key) {
        if (key == null) {
            return null;
        }
        String s = key.trim();
        if (s.isEmpty()) {
            return null;
        }
        if (s.startsWith("name.")) {
            String name = s.substring("name.".length()).trim();
            return name.isEmpty() ? null : new Selector(SelectorKind.NAME, name);
        }
        if (s.startsWith("#")) {
            String tag = normalizeId(s.substring(1));
            return tag.isEmpty() ? null : new Selector(SelectorKind.TAG, tag);
        }
        if (s.startsWith("tag.")) {
            String tag = normalizeId(s.substring("tag.".length()));
            return tag.isEmpty() ? null : new Selector(SelectorKind.TAG, tag);
        }
        if (s.startsWith("entity.")) {
            s = s.substring("entity.".length());
        }
        String entity = normalizeId(s);
        if (entity.isEmpty() || !isValidId(entity)) {
            return null;
        }
        return new Selector(SelectorKind.ENTITY, entity);
    }

    /**
     * An ID that already has a ':' is returned as is. Otherwise the first dot becomes the
     * namespace separator: "mymod.ghost" becomes "mymod:ghost" and "a.b.c" becomes "a:b.c". A
     * leading or trailing dot, or no dot at all, gets "minecraft:" prepended, so "zombie" becomes
     * "minecraft:zombie". Case is kept, so "Zombie" later fails isValidId.
     */
    private static String normalizeId(String raw) {
        String id = raw == null ? "" : raw.trim();
        if (id.isEmpty() || id.indexOf(':') >= 0) {
            return id;
        }
        int dot = id.indexOf('.');
        if (dot > 0 && dot < id.length() - 1) {
            return id.substring(0, dot) + ":" + id.substring(dot + 1);
        }
        return "minecraft:" + id;
    }

    /**
     * Accepts a single string or an array of strings. A missing or JSON-null value adds nothing
     * and gives no warning. In an array, each non-string entry is skipped on its own.
     */
    private static void addSelectors(List<Selector> out, JsonElement value, SelectorKind kind,
            String source, String where) {
        if (value == null || value.isJsonNull()) {
            return;
        }
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            addSelector(out, value.getAsString(), kind, source, where);
            return;
        }
        if (!value.isJsonArray()) {
            DebugLogger.warn("[AntiEffect] {}: 规则 '{}' 的 {} 必须是字符串或字符串数组，已忽略",
                    source, where, kind.name().toLowerCase());
            return;
        }
        for (JsonElement el : value.getAsJsonArray()) {
            if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()) {
                addSelector(out, el.getAsString(), kind, source, where);
            } else {
                DebugLogger.warn("[AntiEffect] {}: 规则 '{}' 的选择器数组里含有非字符串条目，已忽略该条目",
                        source, where);
            }
        }
    }

    /**
     * Blank values are dropped without a warning. Names are only trimmed. Tags lose one leading
     * '#' and are normalised. Entity IDs are normalised and validated, and the warning quotes the
     * raw text.
     */
    private static void addSelector(List<Selector> out, String raw, SelectorKind kind,
            String source, String where) {
        String value = raw == null ? "" : raw.trim();
        if (value.isEmpty()) {
            return;
        }
        // A tag may be written with its "#" prefix, as in a key.
        if (kind == SelectorKind.TAG && value.startsWith("#")) {
            value = value.substring(1);
        }
        if (kind != SelectorKind.NAME) {
            value = normalizeId(value);
        }
        if (value.isEmpty()) {
            return;
        }
        if (kind == SelectorKind.ENTITY && !isValidId(value)) {
            DebugLogger.warn("[AntiEffect] {}: 规则 '{}' 的实体 ID '{}' 非法，已忽略", source, where, raw);
            return;
        }
        out.add(new Selector(kind, value));
    }

    /**
     * Both fields can be set at once, since an array like ["*", "minecraft:poison"] gives all=true
     * together with one id.
     */
    private record Effects(boolean all, List<String> ids) {
    }

    /**
     * Returns null when the value is missing, JSON null, a blank string, neither string nor array,
     * or an array with no usable strings. In an array, non-string and blank entries are skipped
     * silently. IDs are trimmed but not normalised or checked, and the list is an immutable copy.
     */
    private static Effects parseEffects(JsonElement effectsE) {
        if (effectsE == null || effectsE.isJsonNull()) {
            return null;
        }
        if (effectsE.isJsonPrimitive() && effectsE.getAsJsonPrimitive().isString()) {
            String id = effectsE.getAsString().trim();
            if (id.isEmpty()) {
                return null;
            }
            return "*".equals(id) ? new Effects(true, List.of()) : new Effects(false, List.of(id));
        }
        if (!effectsE.isJsonArray()) {
            return null;
        }
        boolean all = false;
        List<String> ids = new ArrayList<>();
        for (JsonElement el : effectsE.getAsJsonArray()) {
            if (el == null || !el.isJsonPrimitive() || !el.getAsJsonPrimitive().isString()) {
                continue;
            }
            String id = el.getAsString().trim();
            if (id.isEmpty()) {
                continue;
            }
            if ("*".equals(id)) {
                all = true;
            } else {
                ids.add(id);
            }
        }
        if (!all && ids.isEmpty()) {
            return null;
        }
        return new Effects(all, List.copyOf(ids));
    }

    /**
     * Only a missing key or a non-primitive value, or a conversion that throws, yields the
     * fallback. Gson converts other primitives itself.
     */
    private static boolean bool(JsonObject obj, String key, boolean fallback) {
        JsonElement el = obj.get(key);
        if (el == null || !el.isJsonPrimitive()) {
            return fallback;
        }
        try {
            return el.getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Gson converts numeric primitives and numeric strings such as "20"; text that cannot be
     * parsed throws and yields the fallback.
     */
    private static int integer(JsonObject obj, String key, int fallback) {
        JsonElement el = obj.get(key);
        if (el == null || !el.isJsonPrimitive()) {
            return fallback;
        }
        try {
            return el.getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /** 缺失或无效时返回 {@code null}（沿用全局），而不是默认值。 */
    private static Boolean optionalBool(JsonObject obj, String key) {
        JsonElement el = obj.get(key);
        if (el == null || !el.isJsonPrimitive()) {
            return null;
        }
        try {
            return el.getAsBoolean();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** 缺失或无效时返回 {@code null}。 */
    private static Integer optionalInt(JsonObject obj, String key) {
        JsonElement el = obj.get(key);
        if (el == null || !el.isJsonPrimitive()) {
            return null;
        }
        try {
            return el.getAsInt();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * For example, ENTITY with "minecraft:zombie" gives "entity:minecraft:zombie".
     */
    private static String selectorKey(Selector selector) {
        return selector.kind().name().toLowerCase() + ":" + selector.value();
    }

    /** {@code namespace:path}，namespace 为小写字符，path 另外允许 '/'。 */
    private static boolean isValidId(String id) {
        // The ID is split at the first colon, so a second colon lands in the path and fails the
        // character check. With no colon, the namespace counts as "minecraft".
        int colon = id.indexOf(':');
        String ns = colon < 0 ? "minecraft" : id.substring(0, colon);
        String path = colon < 0 ? id : id.substring(colon + 1);
        if (ns.isEmpty() || path.isEmpty()) {
            return false;
        }
        return validPart(ns, true) && validPart(path, false);
    }

    /**
     * The two character sets differ only in the '/' allowed in paths. Uppercase letters and spaces
     * are rejected, so "minecraft:Zombie" is invalid.
     */
    private static boolean validPart(String s, boolean isNamespace) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean ok = isNamespace
                    ? (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '.' || c == '-'
                    : (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '.' || c == '-' || c == '/';
            if (!ok) {
                return false;
            }
        }
        return true;
    }
}
