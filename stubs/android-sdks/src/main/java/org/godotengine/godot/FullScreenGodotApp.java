/* Stand-in for the Godot engine's org.godotengine.godot.FullScreenGodotApp: the activity that starts the engine. It creates the
   Godot v2 plugins that the manifest's "org.godotengine.plugin.v2.<name>" meta-data name, with the Godot instance, calls their
   onMainCreate and adds a returned view to its content. */
package org.godotengine.godot;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import org.godotengine.godot.plugin.GodotPlugin;

import java.util.TreeSet;

public abstract class FullScreenGodotApp extends Activity {
    private static final String PLUGIN_PREFIX = "org.godotengine.plugin.v2.";
    private final Godot godot = new Godot();

    public Godot getGodot() {
        return godot;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(this);
        setContentView(layout);
        try {
            Bundle meta = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            for (String key : meta == null ? new TreeSet<String>() : new TreeSet<>(meta.keySet())) {
                if (!key.startsWith(PLUGIN_PREFIX))
                    continue;
                GodotPlugin plugin = (GodotPlugin) Class.forName(meta.getString(key)).getConstructor(Godot.class).newInstance(godot);
                godot.plugins.put(plugin.getPluginName(), plugin);
                Log.i("godot", "Plugin " + plugin.getPluginName() + " created (" + plugin.getClass().getName() + ")");
                View view = plugin.onMainCreate(this);
                if (view != null)
                    layout.addView(view);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            // Any plugin that fails to load stops onCreate here, while the real engine logs the
            // failure and loads the rest.
            throw new IllegalStateException("Cannot create the Godot plugins", e);
        }
    }
}
