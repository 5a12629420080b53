/*
 * Empty subclass of the DCloud Weixin payment callback activity.
 */
package com.briritor.app.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
