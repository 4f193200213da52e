// Stand-in for the Unity engine's UnityPlayerActivity, which the game that loads this plug-in
// provides: a plain activity where the engine would run the game.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
