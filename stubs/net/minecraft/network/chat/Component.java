// Stand-in for Minecraft 1.20.1 (the host, see STANDIN.md): only what the mod calls, under its SRG names.
// Translations come from assets/<modid>/lang/en_us.json of each mod that a META-INF/mods.toml on
// the class path names, as a Forge server loads them.
package net.minecraft.network.chat;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Map;

public final class Component {
    private static Map<String, String> language;

    private final String text;
    private final String key;
    private final Object[] args;

    private Component(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public static Component literal(String text) {
        return new Component(text, null, new Object[0]);
    }

    public static Component m_237115_(String key) {
        return new Component(null, key, new Object[0]);
    }

    public static Component m_237110_(String key, Object... args) {
        return new Component(null, key, args);
    }

    /** The text with the arguments filled in; the key itself when no lang file has it. */
    public String getString() {
        if (key == null) {
            return text;
        }
        String format = language().getOrDefault(key, key);
        Object[] shown = Arrays.stream(args)
                .map(arg -> arg instanceof Component c ? c.getString() : String.valueOf(arg)).toArray();
        try {
            // String.format here accepts every Java conversion, while Minecraft's translations
            // take only %s, %n$s and %%, and treat any other conversion as a format error.
            return String.format(format, shown);
        } catch (IllegalFormatException e) {
            return format;
        }
    }

    private static synchronized Map<String, String> language() {
        if (language == null) {
            Map<String, String> lang = new HashMap<>();
            ClassLoader loader = Component.class.getClassLoader();
            try {
                // Only the lang files of mods named in a mods.toml are read here, while the server
                // also loads the game's own en_us.json.
                for (URL url : Collections.list(loader.getResources("META-INF/mods.toml"))) {
                    try (InputStream in = url.openStream()) {
                        List<Config> mods = TomlFormat.instance().createParser()
                                .parse(new InputStreamReader(in, StandardCharsets.UTF_8)).get("mods");
                        for (Config mod : mods) {
                            InputStream json = loader.getResourceAsStream(
                                    "assets/" + mod.get("modId") + "/lang/en_us.json");
                            if (json != null) {
                                try (json) {
                                    lang.putAll(new Gson().<Map<String, String>>fromJson(
                                            new InputStreamReader(json, StandardCharsets.UTF_8),
                                            new TypeToken<Map<String, String>>() { }.getType()));
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            language = lang;
        }
        return language;
    }
}
