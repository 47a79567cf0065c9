/*
 * Godot Android plugin registered under the name HelloGodot. Its two @UsedByGodot methods return
 * fixed strings, and hello also logs a verbose message.
 */
package com.solvaro.hello_godot_plugin;

import android.util.Log;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;

public class HelloGodot extends GodotPlugin
{
	public HelloGodot(Godot godot)
	{
		super(godot);
	}

	@Override
	public String getPluginName()
	{
		return "HelloGodot";
	}

	@UsedByGodot
	public String hello()
	{
		Log.v("ISCOOL_HELLOGODOT", "hello called");
		return "Godot !";
	}

	@UsedByGodot
	public String bip()
	{
		return "boop !";
	}
}
