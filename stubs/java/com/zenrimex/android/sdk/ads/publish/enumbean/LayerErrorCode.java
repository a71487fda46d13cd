// Stand-in for the error codes of the Yumi mediation SDK that the app carries renamed
// (com.zenrimex.android.sdk.ads.publish.enumbean): why a banner failed.
package com.zenrimex.android.sdk.ads.publish.enumbean;

public enum LayerErrorCode {
    ERROR_NO_FILL
}
