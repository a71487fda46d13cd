/*
 * Gives ScanResult one shared default instance and a ScanResultBuilder. newBuilder(prototype) and
 * toBuilder start from an empty builder and pass the prototype to the inherited mergeFrom.
 */
package com.zenrimex.android.sdk.ads.api.baidu;

/**
 * Element of the repeated field 5 (stations) of NetworkInfo2; nothing here reads its fields (see EmptyMessage).
 */
public final class ScanResult extends EmptyMessage {

    /**
     * The one default that the message and its builder both hand back; it is built at class load
     * by the private constructor.
     */
    private static final ScanResult DEFAULT_INSTANCE = new ScanResult();

    private ScanResult() {
    }

    public static ScanResult getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public ScanResult getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    public static ScanResultBuilder newBuilder() {
        return new ScanResultBuilder();
    }

    public static ScanResultBuilder newBuilder(ScanResult prototype) {
        return newBuilder().mergeFrom(prototype);
    }

    public ScanResultBuilder newBuilderForType() {
        return newBuilder();
    }

    public ScanResultBuilder toBuilder() {
        return newBuilder(this);
    }

    public static final class ScanResultBuilder extends EmptyMessage.Builder<ScanResult, ScanResultBuilder> {
        private ScanResultBuilder() {
            // The builder starts with its own fresh ScanResult, never the shared DEFAULT_INSTANCE,
            // so building does not touch the default.
            super(new ScanResult());
        }

        @Override
        protected ScanResult newMessage() {
            return new ScanResult();
        }

        @Override
        public ScanResult getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        @Override
        public ScanResultBuilder clone() {
            return newBuilder();
        }
    }
}
