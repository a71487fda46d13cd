package com.zenrimex.android.sdk.ads.api.baidu;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import java.io.IOException;

/**
 * Element of the repeated field 5 (stations) of NetworkInfo2. Nothing here reads any of its fields, so the message declares
 * none: it is written as an empty message, and every field met while parsing is skipped.
 */
public final class ScanResult extends GeneratedMessageLite {

    private static final ScanResult DEFAULT_INSTANCE = new ScanResult();

    private ScanResult() {
    }

    public static ScanResult getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public ScanResult getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    public final boolean isInitialized() {
        return true;
    }

    @Override
    public final void writeTo(CodedOutputStream output) throws IOException {
    }

    @Override
    public final int getSerializedSize() {
        return 0;
    }

    public static ScanResultBuilder newBuilder() {
        return ScanResultBuilder.create();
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

    public static final class ScanResultBuilder extends GeneratedMessageLite.Builder<ScanResult, ScanResultBuilder> {
        private ScanResult result;

        private ScanResultBuilder() {
        }

        private static ScanResultBuilder create() {
            ScanResultBuilder builder = new ScanResultBuilder();
            builder.result = new ScanResult();
            return builder;
        }

        @Override
        protected ScanResult internalGetResult() {
            return result;
        }

        @Override
        public ScanResultBuilder clear() {
            if (result == null) {
                throw new IllegalStateException("Cannot call clear() after build().");
            }
            result = new ScanResult();
            return this;
        }

        @Override
        public ScanResultBuilder clone() {
            return create().mergeFrom(result);
        }

        @Override
        public ScanResult getDefaultInstanceForType() {
            return ScanResult.getDefaultInstance();
        }

        @Override
        public boolean isInitialized() {
            return result.isInitialized();
        }

        public ScanResult build() {
            if (result != null && !isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return buildPartial();
        }

        public ScanResult buildPartial() {
            if (result == null) {
                throw new IllegalStateException("build() has already been called on this Builder.");
            }
            ScanResult returnMe = result;
            result = null;
            return returnMe;
        }

        @Override
        public ScanResultBuilder mergeFrom(ScanResult other) {
            return this;
        }

        @Override
        public ScanResultBuilder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws IOException {
            while (true) {
                int tag = input.readTag();
                if (tag == 0 || !input.skipField(tag)) {
                    return this;
                }
            }
        }
    }
}
