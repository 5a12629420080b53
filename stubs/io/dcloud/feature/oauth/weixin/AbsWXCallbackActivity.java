// Stand-in for the uni-app runtime's WeChat OAuth callback base (not served): a plain Android Activity.
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;

public class AbsWXCallbackActivity extends Activity {
}
