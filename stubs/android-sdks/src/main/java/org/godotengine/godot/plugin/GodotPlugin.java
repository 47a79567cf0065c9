/* Stand-in for the Godot engine's GodotPlugin: the base of the Android plugins that the engine creates with its Godot instance. */
package org.godotengine.godot.plugin;

import android.app.Activity;
import android.view.View;

import org.godotengine.godot.Godot;

public abstract class GodotPlugin {
    /**
     * Ignores godot; the real class keeps it.
     */
    public GodotPlugin(Godot godot) {
    }

    public abstract String getPluginName();

    /** Called once the engine's activity is created; a returned view is added to the activity's content. */
    public View onMainCreate(Activity activity) {
        return null;
    }
}
