// Stand-in for the host app's entry activity (no registry serves it).
package io.dcloud;

import android.app.Activity;

public class PandoraEntry extends Activity {
}
