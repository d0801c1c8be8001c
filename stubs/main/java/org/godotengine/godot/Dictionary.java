package org.godotengine.godot;

import java.util.HashMap;

/** Stand-in for the Godot engine (not rebuilt here): a script Dictionary as Java sees it. */
public class Dictionary extends HashMap<String, Object> {
}
