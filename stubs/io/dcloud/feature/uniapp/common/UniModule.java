// Stand-in for the uni-app runtime's module base (not served): the runtime sets mUniSDKInstance
// to the page that created the module.
package io.dcloud.feature.uniapp.common;

public class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
