package com.zenrimex.android.sdk.ads.api.baidu;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import java.io.IOException;

/**
 * Field 6 (landing page) of AdInfo. Nothing here reads any of its fields, so the message declares
 * none: it is written as an empty message, and every field met while parsing is skipped.
 */
public final class LandingPage extends GeneratedMessageLite {

    private static final LandingPage DEFAULT_INSTANCE = new LandingPage();

    private LandingPage() {
    }

    public static LandingPage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public LandingPage getDefaultInstanceForType() {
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

    public static Builder newBuilderFrom(LandingPage prototype) {
        return newBuilder().mergeFrom(prototype);
    }

    public Builder newBuilderForType() {
        return newBuilder();
    }

    public Builder toBuilder() {
        return newBuilderFrom(this);
    }

    public static final class Builder extends GeneratedMessageLite.Builder<LandingPage, Builder> {
        private LandingPage result;

        private Builder() {
        }

        private static Builder create() {
            Builder builder = new Builder();
            builder.result = new LandingPage();
            return builder;
        }

        @Override
        protected LandingPage internalGetResult() {
            return result;
        }

        @Override
        public Builder clear() {
            if (result == null) {
                throw new IllegalStateException("Cannot call clear() after build().");
            }
            result = new LandingPage();
            return this;
        }

        @Override
        public Builder clone() {
            return create().mergeFrom(result);
        }

        @Override
        public LandingPage getDefaultInstanceForType() {
            return LandingPage.getDefaultInstance();
        }

        @Override
        public boolean isInitialized() {
            return result.isInitialized();
        }

        public LandingPage build() {
            if (result != null && !isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return buildPartial();
        }

        public LandingPage buildPartial() {
            if (result == null) {
                throw new IllegalStateException("build() has already been called on this Builder.");
            }
            LandingPage returnMe = result;
            result = null;
            return returnMe;
        }

        @Override
        public Builder mergeFrom(LandingPage other) {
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
