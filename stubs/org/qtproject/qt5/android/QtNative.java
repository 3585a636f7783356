/*
 * Stand-in for Qt 5's org.qtproject.qt5.android.QtNative, which Qt's Android loader provides in the
 * app. Only what this project calls: the activity that the loader hands over, and its setter.
 */
package org.qtproject.qt5.android;

import android.app.Activity;

public class QtNative {
    private static Activity m_activity = null;

    public static Activity activity() {
        return m_activity;
    }

    // Called by the loader (here, the host part) once the activity exists.
    public static void setActivity(Activity activity) {
        m_activity = activity;
    }
}
