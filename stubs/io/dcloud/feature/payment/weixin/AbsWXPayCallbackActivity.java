// Stand-in for the uni-app runtime's WeChat Pay callback base (not served): a plain Android Activity.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;

public class AbsWXPayCallbackActivity extends Activity {
}
