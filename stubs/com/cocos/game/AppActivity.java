// Stand-in for the Cocos engine's game activity, which is not rebuilt here: a plain Activity.
package com.cocos.game;

import android.app.Activity;

public class AppActivity extends Activity {
}
