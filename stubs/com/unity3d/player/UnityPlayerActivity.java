// Stand-in for Unity's player Activity: the engine is not rebuilt, so this is a plain Activity.
package com.unity3d.player;

import android.app.Activity;

/**
 * Unity's class creates the player view and passes lifecycle calls to it; this empty body does
 * neither, so the bridge's lifecycle overrides run on a plain Activity.
 */
public class UnityPlayerActivity extends Activity {
}
