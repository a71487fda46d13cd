// Stand-in for the InMobi SDK 6.x (com.inmobi.ads.InMobiAdRequestStatus): why an ad request
// failed.
package com.inmobi.ads;

public class InMobiAdRequestStatus {

    public enum StatusCode { NO_FILL, NETWORK_UNREACHABLE }

    private final StatusCode statusCode;

    public InMobiAdRequestStatus(StatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return statusCode == StatusCode.NO_FILL ? "No ad available" : "Network unreachable";
    }
}
