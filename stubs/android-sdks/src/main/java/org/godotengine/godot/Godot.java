/* Stand-in for the Godot engine's org.godotengine.godot.Godot: the engine instance, holding the plugins it created by name. */
package org.godotengine.godot;

import org.godotengine.godot.plugin.GodotPlugin;

import java.util.TreeMap;

public class Godot {
    final TreeMap<String, GodotPlugin> plugins = new TreeMap<>();

    public GodotPlugin getPlugin(String name) {
        return plugins.get(name);
    }
}
