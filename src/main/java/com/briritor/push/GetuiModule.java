/*
 * Offers two JS-callable methods, run off the UI thread, that report a JSON object with a success
 * flag. agreeToPush hands off to the running BriritorApplication, which stores consent and starts
 * push and AGConnect. getClientId returns the Getui client id. Any exception becomes success false
 * with errMsg.
 */
package com.briritor.push;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.igexin.sdk.PushManager;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * 个推模块 - 供UniApp页面调用
 */
public class GetuiModule extends UniModule {
    
    private static final String TAG = "GetuiModule";
    
    /**
     * 用户同意隐私协议后初始化推送
     * 在UniApp页面调用此方法
     */
    @UniJSMethod(uiThread = false)
    public void agreeToPush(UniJSCallback callback) {
        Log.d(TAG, "agreeToPush 被调用");
        try {
            // Null only when the application has not yet set its static instance in
            // attachBaseContext.
            BriritorApplication app = BriritorApplication.getInstance();
            if (app != null) {
                app.agreeToPush();
                
                JSONObject result = new JSONObject();
                result.put("success", true);
                result.put("message", "推送初始化成功");
                // Success is reported once app.agreeToPush returns; that method does not return
                // the AGConnect initialization result, so it is not reflected here.
                callback.invoke(result);
                Log.d(TAG, "推送初始化成功");
            } else {
                JSONObject result = new JSONObject();
                result.put("success", false);
                result.put("errMsg", "Application 实例为空");
                callback.invoke(result);
                Log.e(TAG, "Application 实例为空");
            }
        } catch (Exception e) {
            JSONObject result = new JSONObject();
            result.put("success", false);
            result.put("errMsg", e.getMessage());
            callback.invoke(result);
            Log.e(TAG, "agreeToPush 失败: " + e.getMessage());
        }
    }
    
    /**
     * 获取个推ClientId
     * 在UniApp页面调用此方法
     */
    @UniJSMethod(uiThread = false)
    public void getClientId(UniJSCallback callback) {
        try {
            // Uses the uni-app instance's context; an exception here, such as from a null
            // instance, is reported through the catch below.
            String clientId = PushManager.getInstance()
                    .getClientid(mUniSDKInstance.getContext());
            JSONObject result = new JSONObject();
            result.put("success", true);
            // A null client id is sent as "" with success still true.
            result.put("clientId", clientId != null ? clientId : "");
            callback.invoke(result);
            Log.d(TAG, "getClientId: " + clientId);
        } catch (Exception e) {
            JSONObject result = new JSONObject();
            result.put("success", false);
            result.put("errMsg", e.getMessage());
            callback.invoke(result);
            Log.e(TAG, "getClientId 失败: " + e.getMessage());
        }
    }
}
