package com.zenrimex.android.sdk.ads.api.baidu;

import java.io.IOException;

/**
 * Width and height pair. An unset side and an explicit 0 differ only in the has-flag, which
 * decides whether the side is written.
 */
public final class Dimension extends com.a.a.f {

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


    private static final Dimension DEFAULT_INSTANCE = new Dimension((byte) 0);

    public static Dimension getDefaultInstance() {
        return DEFAULT_INSTANCE;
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

    public static boolean isInitialized() {
        return true;
    }

    /**
     * Writes only flagged sides, so setWidth(0) still produces a width entry.
     */
    @Override
    public final void a(com.a.a.d output) throws com.a.a.d.a_2 {
        b();
        if (hasWidth) {
            output.b(1, width);
        }
        if (hasHeight) {
            output.b(2, height);
        }
    }

    private int memoizedSerializedSize;

    /**
     * Computed once and cached, with -1 meaning not yet computed.
     */
    @Override
    public final int b() {
        int size = memoizedSerializedSize;
        if (size != -1) {
            return size;
        }

        size = 0;
        if (hasWidth) {
            size += com.a.a.d.e(1, width);
        }
        if (hasHeight) {
            size += com.a.a.d.e(2, height);
        }
        memoizedSerializedSize = size;
        return size;
    }

    public static DimensionBuilder newBuilder() {
        return DimensionBuilder.newBuilderInstance();
    }

    /**
     * Copies only the sides the prototype has set. The rest stay unset.
     */
    public static DimensionBuilder newBuilder(Dimension prototype) {
        return DimensionBuilder.newBuilderInstance().mergeFrom(prototype);
    }

    public static final class DimensionBuilder extends com.a.a.f.a_2 {
        private Dimension result;

        private DimensionBuilder() {
        }

        private static DimensionBuilder newBuilderInstance() {
            DimensionBuilder builder = new DimensionBuilder();
            builder.result = new Dimension((char) 0);
            return builder;
        }

        @Override
        public final com.a.a.f.a_2 b() {
            return newBuilderInstance().mergeFrom(result);
        }

        @Override
        public final com.a.a.a_2.a_3 a(com.a.a.c input,
                                       com.a.a.e extensionRegistry) throws IOException {
            return parseFrom(input, extensionRegistry);
        }

        @Override
        public final com.a.a.i.a_2 b(com.a.a.c input,
                                     com.a.a.e extensionRegistry) throws IOException {
            return parseFrom(input, extensionRegistry);
        }

        /**
         * isInitialized always returns true, so the only failure is a second build, which throws
         * IllegalStateException from buildPartial.
         */
        public final Dimension build() {
            if (result != null && !Dimension.isInitialized()) {
                throw new com.a.a.j();
            }
            return buildPartial();
        }

        public final Dimension buildPartial() {
            if (result == null) {
                throw new IllegalStateException("build() has already been called on this Builder.");
            }
            Dimension returnMe = result;
            // Dropping the reference prevents the same message from being handed out twice or
            // changed after build.
            result = null;
            return returnMe;
        }

        /**
         * Set sides of other overwrite this builder's values. Unset sides keep their current
         * values. other must not be null.
         */
        public DimensionBuilder mergeFrom(Dimension other) {
            if (other == getDefaultInstance()) {
                return this;
            }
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
         * height. Tag 0 or a false return from input.b ends parsing, and a repeated tag keeps the
         * last value.
         */
        private DimensionBuilder parseFrom(com.a.a.c input, com.a.a.e extensionRegistry)
                throws IOException {
            while (true) {
                int tag = input.a();
                switch (tag) {
                    case 0:
                        return this;
                    default: {
                        if (!input.b(tag)) {
                            return this;
                        }
                        break;
                    }
                    case 8: {
                        setWidth(input.h());
                        break;
                    }
                    case 16: {
                        setHeight(input.h());
                        break;
                    }
                }
            }
        }

        // int32 width = 1;
        public DimensionBuilder setWidth(int value) {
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
