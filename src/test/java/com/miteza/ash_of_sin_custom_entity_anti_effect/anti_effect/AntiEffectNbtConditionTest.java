/*
 * Matches JSON conditions against one fixed compound: Health 20 as a float, Invulnerable byte 1,
 * Id the string "12", Owner with Name Bob and Level 5, and Tags [boss, red]. Each test lists
 * conditions that must hold and ones that must fail.
 */
package com.miteza.ash_of_sin_custom_entity_anti_effect.anti_effect;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

import org.junit.jupiter.api.Test;

class AntiEffectNbtConditionTest {

    private static final CompoundTag ENTITY = new CompoundTag();

    static {
        CompoundTag owner = new CompoundTag();
        owner.put("Name", new StringTag("Bob"));
        owner.put("Level", new IntTag(5));
        ListTag tags = new ListTag();
        tags.add(new StringTag("boss"));
        tags.add(new StringTag("red"));
        ENTITY.put("Health", new FloatTag(20));
        ENTITY.put("Invulnerable", new ByteTag((byte) 1));
        ENTITY.put("Id", new StringTag("12"));
        ENTITY.put("Owner", owner);
        ENTITY.put("Tags", tags);
    }

    private static boolean matches(String condition) {
        return new AntiEffectNbtCondition(JsonParser.parseString(condition.replace('\'', '"')).getAsJsonObject())
                .matches(ENTITY);
    }

    @Test
    void nullWantsTheKeyAbsentAndObjectsAndListsMatchInside() {
        // Objects match on the listed keys only, and list order does not matter; a value missing
        // from the tag's list fails, as does an object or list set against the wrong kind of tag.
        assertTrue(matches("{'Missing': null, 'Owner': {'Name': 'Bob'}, 'Tags': ['red', 'boss']}"));
        assertFalse(matches("{'Health': null}"));
        assertFalse(matches("{'Missing': 1}"));
        assertFalse(matches("{'Owner': {'Name': 'Ann'}}"));
        assertFalse(matches("{'Tags': ['red', 'blue']}"));
        assertFalse(matches("{'Health': {'Max': 20}}"));
        assertFalse(matches("{'Owner': ['Bob']}"));
    }

    @Test
    void booleansAndNumbersCompareByValue() {
        // true matches byte 1 and 5.0 equals the int 5, but the number 12 does not match the
        // string "12" in Id, nor does true match the Name text.
        assertTrue(matches("{'Invulnerable': true, 'Health': 20, 'Owner': {'Level': 5.0}}"));
        assertFalse(matches("{'Invulnerable': false}"));
        assertFalse(matches("{'Health': 19.5}"));
        assertFalse(matches("{'Owner': {'Name': true}}"));
        assertFalse(matches("{'Id': 12}"));
    }

    @Test
    void stringOperatorsCompareNumbersAndText() {
        // A string with an operator compares numbers by value, even the text "12" in Id. '>=A'
        // fails on the text Bob though Bob sorts after A, and '!=5.0' fails since Level equals 5.
        assertTrue(matches("{'Health': '>=20', 'Id': '<13', 'Owner': {'Name': '!=Ann', 'Level': '5'}}"));
        assertFalse(matches("{'Health': '<20'}"));
        assertFalse(matches("{'Owner': {'Name': '>=A'}}"));
        assertFalse(matches("{'Owner': {'Name': '!=Bob'}}"));
        assertFalse(matches("{'Owner': {'Level': '!=5.0'}}"));
    }
}
