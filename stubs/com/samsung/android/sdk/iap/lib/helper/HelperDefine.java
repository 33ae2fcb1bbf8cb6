// Stand-in for the Samsung IAP SDK, which no registry serves: see helper.IapHelper.
package com.samsung.android.sdk.iap.lib.helper;

public final class HelperDefine {
    public enum OperationMode {
        OPERATION_MODE_PRODUCTION,
        OPERATION_MODE_TEST,
        OPERATION_MODE_TEST_FAILURE
    }

    private HelperDefine() {
    }
}
