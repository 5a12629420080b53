// Stand-in for the uni-app runtime's launcher activity (not served): a plain Android Activity.
package io.dcloud;

import android.app.Activity;

public class PandoraEntry extends Activity {
}
