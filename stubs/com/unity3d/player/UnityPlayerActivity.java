// Stand-in for the activity Unity runs the game in, not Unity's code: a bare Activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
