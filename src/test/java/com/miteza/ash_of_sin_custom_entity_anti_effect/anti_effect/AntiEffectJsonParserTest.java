/*
 * Tests how parseRules turns a config or datapack JSON object into raw rules, one per selector,
 * and how AntiEffectRules.build drops and orders them. describe flattens a rule to kind, value,
 * the all-effects flag and the effect list for compact comparison.
 */
package com.miteza.ash_of_sin_custom_entity_anti_effect.anti_effect;

import static com.miteza.ash_of_sin_custom_entity_anti_effect.anti_effect.AntiEffectJsonParser.SelectorKind.ENTITY;
import static com.miteza.ash_of_sin_custom_entity_anti_effect.anti_effect.AntiEffectJsonParser.SelectorKind.NAME;
import static com.miteza.ash_of_sin_custom_entity_anti_effect.anti_effect.AntiEffectJsonParser.SelectorKind.TAG;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;
import com.miteza.ash_of_sin_custom_entity_anti_effect.anti_effect.AntiEffectJsonParser.RawRule;
import com.miteza.ash_of_sin_custom_entity_anti_effect.anti_effect.AntiEffectJsonParser.Selector;
import com.miteza.ash_of_sin_custom_entity_anti_effect.config.AntiEffectSettings;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

class AntiEffectJsonParserTest {

    static List<RawRule> parse(String source, String json) {
        return AntiEffectJsonParser.parseRules(JsonParser.parseString(json.replace('\'', '"')).getAsJsonObject(), source);
    }

    private static String describe(RawRule rule) {
        return rule.selector().kind() + " " + rule.selector().value() + " " + rule.allEffects() + " " + rule.effects();
    }

    @Test
    void shorthandKeysGiveTheirSelectorsAndStarCoversAllEffects() {
        // The dot in entity.mymod.boss becomes a colon, # and tag. give tags, name. keeps spaces,
        // a bare id gets the minecraft namespace, and '*' sets the all-effects flag with an empty
        // list. The _note key is skipped, and effects keep their ids as written.
        List<RawRule> rules = parse("config", "{'entity.mymod.boss': 'poison', '#minecraft:undead': 'wither',"
                + " 'tag.skeletons': 'slowness', 'name.Bob Ross': '*', 'zombie': 'poison', '_note': 'x'}");
        assertEquals(List.of("ENTITY mymod:boss false [poison]", "TAG minecraft:undead false [wither]",
                "TAG minecraft:skeletons false [slowness]", "NAME Bob Ross true []",
                "ENTITY minecraft:zombie false [poison]"), rules.stream().map(AntiEffectJsonParserTest::describe).toList());
    }

    @Test
    void ruleObjectGivesOneRuleForEachSelectorWithItsOptions() {
        List<RawRule> rules = parse("config", "{'rules': [{'entity': ['zombie', 'creeper'], 'name': 'Bob',"
                + " 'tag': ['undead', '#minecraft:skeletons'], 'effects': ['poison', '*', 3], 'nbt': {'Health': 20}, 'heal': false,"
                + " 'cancel_damage': true, 'priority': 3}]}");
        // Five selectors give five rules, entities first, then the name, then tags, all sharing
        // the key rules[0].
        assertEquals(List.of(new Selector(ENTITY, "minecraft:zombie"), new Selector(ENTITY, "minecraft:creeper"),
                new Selector(NAME, "Bob"), new Selector(TAG, "minecraft:undead"), new Selector(TAG, "minecraft:skeletons")),
                rules.stream().map(RawRule::selector).toList());
        // rules.get(3), the undead tag, carries the NBT, allEffects true from '*', effects
        // [poison] with the 3 dropped, heal false, cancel_damage true and priority 3.
        assertEquals(new RawRule("config", "rules[0]", new Selector(TAG, "minecraft:undead"),
                JsonParser.parseString("{\"Health\": 20}").getAsJsonObject(), true, List.of("poison"), false, true, 3),
                rules.get(3));
    }

    @Test
    void rulesWithoutSelectorOrUsableEffectOrWithABadEntityIdAreRejected() {
        // Each entry fails on one point: no selector, no effects, only an empty string and a
        // number, an id with a space and '!', a rule that is not an object, a bad shorthand id, a
        // blank effect and a number value.
        assertEquals(List.of(), parse("config", "{'rules': [{'effects': 'poison'}, {'entity': 'zombie'},"
                + " {'entity': 'zombie', 'effects': ['', 3]}, {'entity': 'Bad Id!', 'effects': 'poison'}, 'x'],"
                + " 'entity.Bad!': 'poison', 'pig': ' ', 'cow': 5}"));
        // rules must be an array; an object there gives nothing.
        assertEquals(List.of(), parse("config", "{'rules': {'entity': 'zombie', 'effects': 'poison'}}"));
    }

    @Test
    void buildDropsUnknownEntitiesAndRulesLeftWithoutAKnownEffect() {
        AntiEffectRules.Rules rules = AntiEffectRules.build(AntiEffectSettings.DEFAULT, List.of(), parse("config",
                "{'mymod:boss': 'poison', 'zombie': 'mymod:rot', 'pig': '*',"
                        + " 'rules': [{'entity': 'creeper', 'effects': ['poison', 'mymod:rot']}]}"));
        // The mymod:boss rule names an unknown entity and the zombie rule's only effect is
        // unknown, so both go; pig and creeper remain, the creeper keeping poison.
        assertEquals(2, rules.ruleCount());
    }

    @Test
    void findAndCollectTakeNbtGroupsFirstThenPriorityThenLoadOrderWithDatapacksFirst() {
        AntiEffectRules.Rules rules = AntiEffectRules.build(AntiEffectSettings.DEFAULT,
                parse("datapack", "{'zombie': 'poison'}"),
                parse("config", "{'rules': [{'entity': 'zombie', 'effects': 'poison'},"
                        + " {'entity': 'zombie', 'effects': 'poison', 'priority': 5},"
                        + " {'name': 'Zombie', 'effects': 'wither', 'nbt': {'Health': 20}, 'priority': -1}]}"));
        LivingEntity zombie = new LivingEntity(ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.m_135820_("zombie")));
        new ServerLevel(null).addFreshEntity(zombie);
        // The NBT rule on the zombie's name comes first despite priority -1, then priority 5, then
        // the two priority 0 rules with the datapack's before the config's.
        assertEquals(List.of("config rules[2]", "config rules[1]", "datapack zombie", "config rules[0]"),
                rules.collect(zombie).stream().map(rule -> rule.source() + " " + rule.key()).toList());
        // find returns the first rule in that order that covers poison: the NBT rule covers only
        // wither, so the result is rules[1].
        assertEquals("rules[1]", rules.find(zombie,
                ForgeRegistries.MOB_EFFECTS.getValue(ResourceLocation.m_135820_("poison"))).key());
    }
}
