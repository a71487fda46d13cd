package com.zenrimex.android.sdk.ads.api.baidu;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import java.io.IOException;

/**
 * Field 2 (header) of AdInfo. Nothing here reads any of its fields, so the message declares
 * none: it is written as an empty message, and every field met while parsing is skipped.
 */
public final class AdHeader extends GeneratedMessageLite {

    private static final AdHeader DEFAULT_INSTANCE = new AdHeader();

    private AdHeader() {
    }

    public static AdHeader getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public AdHeader getDefaultInstanceForType() {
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

    public static Builder newBuilder() {
        return Builder.create();
    }

    public static Builder newBuilderFrom(AdHeader prototype) {
        return newBuilder().mergeFrom(prototype);
    }

    public Builder newBuilderForType() {
        return newBuilder();
    }

    public Builder toBuilder() {
        return newBuilderFrom(this);
    }

    public static final class Builder extends GeneratedMessageLite.Builder<AdHeader, Builder> {
        private AdHeader result;

        private Builder() {
        }

        private static Builder create() {
            Builder builder = new Builder();
            builder.result = new AdHeader();
            return builder;
        }

        @Override
        protected AdHeader internalGetResult() {
            return result;
        }

        @Override
        public Builder clear() {
            if (result == null) {
                throw new IllegalStateException("Cannot call clear() after build().");
            }
            result = new AdHeader();
            return this;
        }

        @Override
        public Builder clone() {
            return create().mergeFrom(result);
        }

        @Override
        public AdHeader getDefaultInstanceForType() {
            return AdHeader.getDefaultInstance();
        }

        @Override
        public boolean isInitialized() {
            return result.isInitialized();
        }

        public AdHeader build() {
            if (result != null && !isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return buildPartial();
        }

        public AdHeader buildPartial() {
            if (result == null) {
                throw new IllegalStateException("build() has already been called on this Builder.");
            }
            AdHeader returnMe = result;
            result = null;
            return returnMe;
        }

        @Override
        public Builder mergeFrom(AdHeader other) {
            return this;
        }

        @Override
        public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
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
