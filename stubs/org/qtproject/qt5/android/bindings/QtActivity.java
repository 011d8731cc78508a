// Stand-in for Qt's QtActivity, which no registry serves: the real one loads the app's native Qt
// part, a host that is not rebuilt here. This is a plain Activity, all that MyActivity needs.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity
{
}
