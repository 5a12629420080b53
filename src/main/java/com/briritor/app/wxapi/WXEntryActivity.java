/*
 * Empty subclass of the DCloud Weixin OAuth callback activity.
 */
package com.briritor.app.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
