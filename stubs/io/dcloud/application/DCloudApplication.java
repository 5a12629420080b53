// Stand-in for the uni-app runtime's Application (not served): a plain Android Application.
package io.dcloud.application;

import android.app.Application;

public class DCloudApplication extends Application {
}
