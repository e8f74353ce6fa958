/*
 * Checks an entity's NBT compound against a JSON pattern that the compound only has to partly
 * match. Every key in the pattern object must be present and match recursively, and extra keys in
 * the compound are ignored. A JSON null requires the key to be absent. An array requires each
 * expected element to match some list item. Booleans and numbers are compared against numeric
 * tags. Strings compare as text or as numbers and may begin with a comparison operator.
 */
package com.miteza.ash_of_sin_custom_entity_anti_effect.anti_effect;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public final class AntiEffectNbtCondition {

    /**
     * The pattern is kept as given; matches iterates it, so it must not be null.
     */
    private final JsonObject condition;

    public AntiEffectNbtCondition(JsonObject condition) {
        this.condition = condition;
    }

    public JsonObject source() {
        return condition;
    }

    /**
     * A null tag never matches, while an empty pattern matches any non-null tag.
     */
    public boolean matches(CompoundTag entityTag) {
        return entityTag != null && matchObject(entityTag, condition);
    }

    private static boolean matchObject(CompoundTag actual, JsonObject expected) {
        for (Map.Entry<String, JsonElement> e : expected.entrySet()) {
            String key = e.getKey();
            JsonElement want = e.getValue();
            // For example, {"CustomName": null} matches only entities without that key.
            if (want == null || want.isJsonNull()) {
                if (actual.m_128441_(key)) {
                    return false;
                }
                continue;
            }
            Tag have = actual.m_128423_(key);
            if (have == null || !matchTag(have, want)) {
                return false;
            }
        }
        return true;
    }

    private static boolean matchTag(Tag have, JsonElement want) {
        if (want.isJsonObject()) {
            // A nested object must meet a compound tag and match it as a subset.
            return have instanceof CompoundTag c && matchObject(c, want.getAsJsonObject());
        }
        // Order and extra list items are ignored, and one item may satisfy several expected
        // elements. An empty array matches any list tag.
        if (want.isJsonArray()) {
            if (!(have instanceof ListTag list)) {
                return false;
            }
            for (JsonElement el : want.getAsJsonArray()) {
                if (!listContains(list, el)) {
                    return false;
                }
            }
            return true;
        }
        if (!want.isJsonPrimitive()) {
            return false;
        }

        JsonPrimitive prim = want.getAsJsonPrimitive();
        // A numeric tag counts as true when its byte value is nonzero, so a byte 1 matches true.
        if (prim.isBoolean()) {
            return have instanceof NumericTag n
                    && (n.m_8103_().byteValue() != 0) == prim.getAsBoolean();
        }
        // Compares as doubles, so an int tag 20 matches both 20 and 20.0.
        if (prim.isNumber()) {
            return have instanceof NumericTag n
                    && Double.compare(n.m_7061_(), prim.getAsDouble()) == 0;
        }
        return matchString(have, prim.getAsString());
    }

    /**
     * Stops at the first list item that matches.
     */
    private static boolean listContains(ListTag list, JsonElement expected) {
        for (int i = 0; i < list.size(); i++) {
            Tag item = list.get(i);
            if (item != null && matchTag(item, expected)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Two-character operators are tried before ">" and "<", so ">=5" is not read as ">" with "=5".
     * The operand after an operator is trimmed. Text with no operator is compared exactly as
     * written.
     */
    private static boolean matchString(Tag have, String raw) {
        String want = raw;
        String op = null;
        for (String candidate : new String[]{">=", "<=", "!=", "==", ">", "<"}) {
            if (raw.startsWith(candidate)) {
                op = candidate;
                want = raw.substring(candidate.length()).trim();
                break;
            }
        }

        String actual = asString(have);
        if (op == null || op.equals("!=") || op.equals("==")) {
            Double actualNumber = parseDouble(actual);
            Double wantNumber = parseDouble(want);
            // Equality holds if the text matches or both sides parse to the same double, so "20"
            // matches an int tag 20 and a string tag "20.0".
            boolean equal = actual.equals(want)
                    || (actualNumber != null && wantNumber != null
                    && Double.compare(actualNumber, wantNumber) == 0);
            return op == null || op.equals("==") ? equal : !equal;
        }

        // Ordering operators need both sides to be numeric, otherwise they fail. For example,
        // ">=10" against a float tag 12.5 compares 12.5 with 10.0 and returns true.
        Double actualNumber = parseDouble(actual);
        Double wantNumber = parseDouble(want);
        if (actualNumber == null || wantNumber == null) {
            return false;
        }
        int compare = Double.compare(actualNumber, wantNumber);
        return switch (op) {
            case ">" -> compare > 0;
            case "<" -> compare < 0;
            case ">=" -> compare >= 0;
            case "<=" -> compare <= 0;
            default -> false;
        };
    }

    /**
     * A string tag yields its raw contents and a numeric tag yields its Number's toString, such as
     * "1" for byte 1. Any other tag uses its own string form.
     */
    private static String asString(Tag tag) {
        if (tag instanceof StringTag s) {
            return s.m_7916_();
        }
        if (tag instanceof NumericTag n) {
            return n.m_8103_().toString();
        }
        return tag.m_7916_();
    }

    /**
     * Null, empty or unparseable text gives null, which callers treat as "not a number".
     */
    private static Double parseDouble(String s) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
