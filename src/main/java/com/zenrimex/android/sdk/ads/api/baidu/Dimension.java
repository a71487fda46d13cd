/*
 * Carries an optional width and height as int32 values, each with a has-flag, and encodes them as
 * protobuf varints. DimensionBuilder fills a single private result and releases it on build, after
 * which the builder can no longer be used. A shared default instance with both flags false marks
 * the empty message. Only fields whose flag is set are written, width before height.
 */
package com.zenrimex.android.sdk.ads.api.baidu;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import java.io.IOException;

public final class Dimension extends GeneratedMessageLite {

    /**
     * Zero defaults mean an unset field reads 0, so hasWidth or hasHeight is the only way to tell
     * unset from an explicit 0.
     */
    private Dimension() {
        // field defaults:
        // int32 width = 1;
        this.width = 0;
        // int32 height = 2;
        this.height = 0;
        this.memoizedSerializedSize = -1;
    }

    Dimension(char unused) {
        this();
    }

    private Dimension(byte dummy) {
        // field defaults:
        // int32 width = 1;
        this.width = 0;
        // int32 height = 2;
        this.height = 0;
        this.memoizedSerializedSize = -1;
    }


    /**
     * Compared by reference in mergeFrom to skip empty input; it is never given to a builder, so
     * its flags stay false.
     */
    private static final Dimension DEFAULT_INSTANCE = new Dimension((byte) 0);

    public static Dimension getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public Dimension getDefaultInstanceForType() {
        return getDefaultInstance();
    }

    // Property width
    private boolean hasWidth;

    public boolean hasWidth() {
        return hasWidth;
    }

    private int width;

    public int getWidth() {
        return width;
    }

    // Property height
    private boolean hasHeight;

    public boolean hasHeight() {
        return hasHeight;
    }

    private int height;

    public int getHeight() {
        return height;
    }

    public final boolean isInitialized() {
        return true;
    }

    @Override
    public final void writeTo(CodedOutputStream output) throws IOException {
        // Fills the size cache before writing so later size queries, such as when this message is
        // nested and length-prefixed, reuse it.
        getSerializedSize();
        if (hasWidth) {
            output.writeInt32(1, width);
        }
        if (hasHeight) {
            output.writeInt32(2, height);
        }
    }

    private int memoizedSerializedSize;

    @Override
    public final int getSerializedSize() {
        // Worked example: width 300 and height 250 each take a one-byte tag plus a two-byte
        // varint, so 3 + 3 = 6. A negative int32 is sign-extended and costs ten varint bytes plus
        // the tag.
        int size = memoizedSerializedSize;
        if (size != -1) {
            return size;
        }

        size = 0;
        if (hasWidth) {
            size += CodedOutputStream.computeInt32Size(1, width);
        }
        if (hasHeight) {
            size += CodedOutputStream.computeInt32Size(2, height);
        }
        memoizedSerializedSize = size;
        return size;
    }

    public static DimensionBuilder newBuilder() {
        return DimensionBuilder.newBuilderInstance();
    }

    public DimensionBuilder newBuilderForType() {
        return newBuilder();
    }

    public DimensionBuilder toBuilder() {
        return newBuilder(this);
    }

    public static DimensionBuilder newBuilder(Dimension prototype) {
        return DimensionBuilder.newBuilderInstance().mergeFrom(prototype);
    }

    public static final class DimensionBuilder extends GeneratedMessageLite.Builder<Dimension, DimensionBuilder> {
        private Dimension result;

        private DimensionBuilder() {
        }

        private static DimensionBuilder newBuilderInstance() {
            DimensionBuilder builder = new DimensionBuilder();
            // Each builder owns a fresh Dimension, and its setters write straight into it.
            builder.result = new Dimension((char) 0);
            return builder;
        }

        @Override
        public final DimensionBuilder clone() {
            // Copies only fields whose flag is set into a new builder with its own result. It
            // needs result to be non-null, so it cannot follow build.
            return newBuilderInstance().mergeFrom(result);
        }

        @Override
        protected Dimension internalGetResult() {
            return result;
        }

        @Override
        public DimensionBuilder clear() {
            if (result == null) {
                throw new IllegalStateException("Cannot call clear() after build().");
            }
            result = new Dimension((char) 0);
            return this;
        }

        @Override
        public Dimension getDefaultInstanceForType() {
            return Dimension.getDefaultInstance();
        }

        @Override
        public boolean isInitialized() {
            return result.isInitialized();
        }

        @Override
        public final DimensionBuilder mergeFrom(CodedInputStream input,
                                       ExtensionRegistryLite extensionRegistry) throws IOException {
            return parseFrom(input, extensionRegistry);
        }

        public final Dimension build() {
            // isInitialized is always true, so this goes straight to buildPartial, which throws if
            // build already ran.
            if (result != null && !isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return buildPartial();
        }

        public final Dimension buildPartial() {
            if (result == null) {
                throw new IllegalStateException("build() has already been called on this Builder.");
            }
            Dimension returnMe = result;
            // Clearing result hands ownership of the object to the caller; later setter calls
            // would dereference null.
            result = null;
            return returnMe;
        }

        public DimensionBuilder mergeFrom(Dimension other) {
            // Identity check against the shared empty instance, which has nothing to copy.
            if (other == getDefaultInstance()) {
                return this;
            }
            // A set field in other replaces this builder's value, including an explicit 0; unset
            // fields are left alone.
            if (other.hasWidth()) {
                setWidth(other.getWidth());
            }
            if (other.hasHeight()) {
                setHeight(other.getHeight());
            }
            return this;
        }

        /**
         * Both fields are varints: tag 8 = (1 << 3) | 0 for width and 16 = (2 << 3) | 0 for
         * height. Tag 0 or a false return from input.skipField ends parsing, and a repeated tag keeps the
         * last value.
         */
        private DimensionBuilder parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    default: {
                        if (!input.skipField(tag)) {
                            return this;
                        }
                        break;
                    }
                    case 8: {
                        setWidth(input.readInt32());
                        break;
                    }
                    case 16: {
                        setHeight(input.readInt32());
                        break;
                    }
                }
            }
        }

        // int32 width = 1;
        public DimensionBuilder setWidth(int value) {
            // There is no range check, so any int is stored. The flag is set even for 0, so that
            // value will still be written.
            result.hasWidth = true;
            result.width = value;
            return this;
        }

        // int32 height = 2;
        public DimensionBuilder setHeight(int value) {
            result.hasHeight = true;
            result.height = value;
            return this;
        }
    }
}
