/*
 * Main Godot activity that applies GodotAppMainTheme before super.onCreate, so the theme is in
 * place when the base activity is created.
 */
package com.solvaro.word.search.pro;

import android.os.Bundle;

import org.godotengine.godot.FullScreenGodotApp;

public class GodotApp extends FullScreenGodotApp
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setTheme(R.style.GodotAppMainTheme);
		super.onCreate(savedInstanceState);
	}
}
