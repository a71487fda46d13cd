package com.zenrimex.android.sdk.ads.api.baidu;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import java.io.IOException;

/**
 * Element of the repeated field 3 (items) of Report. Nothing here reads any of its fields, so the message declares
 * none: it is written as an empty message, and every field met while parsing is skipped.
 */
public final class CellInfo extends GeneratedMessageLite {

    private static final CellInfo DEFAULT_INSTANCE = new CellInfo();

    private CellInfo() {
    }

    public static CellInfo getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public CellInfo getDefaultInstanceForType() {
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

    public static CellInfoBuilder newBuilder() {
        return CellInfoBuilder.create();
    }

    public static CellInfoBuilder newBuilder(CellInfo prototype) {
        return newBuilder().mergeFrom(prototype);
    }

    public CellInfoBuilder newBuilderForType() {
        return newBuilder();
    }

    public CellInfoBuilder toBuilder() {
        return newBuilder(this);
    }

    public static final class CellInfoBuilder extends GeneratedMessageLite.Builder<CellInfo, CellInfoBuilder> {
        private CellInfo result;

        private CellInfoBuilder() {
        }

        private static CellInfoBuilder create() {
            CellInfoBuilder builder = new CellInfoBuilder();
            builder.result = new CellInfo();
            return builder;
        }

        @Override
        protected CellInfo internalGetResult() {
            return result;
        }

        @Override
        public CellInfoBuilder clear() {
            if (result == null) {
                throw new IllegalStateException("Cannot call clear() after build().");
            }
            result = new CellInfo();
            return this;
        }

        @Override
        public CellInfoBuilder clone() {
            return create().mergeFrom(result);
        }

        @Override
        public CellInfo getDefaultInstanceForType() {
            return CellInfo.getDefaultInstance();
        }

        @Override
        public boolean isInitialized() {
            return result.isInitialized();
        }

        public CellInfo build() {
            if (result != null && !isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return buildPartial();
        }

        public CellInfo buildPartial() {
            if (result == null) {
                throw new IllegalStateException("build() has already been called on this Builder.");
            }
            CellInfo returnMe = result;
            result = null;
            return returnMe;
        }

        @Override
        public CellInfoBuilder mergeFrom(CellInfo other) {
            return this;
        }

        @Override
        public CellInfoBuilder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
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
