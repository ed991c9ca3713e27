/*
 * Stand-in for the DCloud runtime's entry activity, which the app's launcher activity extends.
 * The runtime's own start (loading the web app) is not here: it is a plain Activity.
 */
package io.dcloud;

import android.app.Activity;

public class PandoraEntry extends Activity {
}
