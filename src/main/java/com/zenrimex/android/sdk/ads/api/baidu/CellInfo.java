/*
 * Provides a message with no declared fields through EmptyMessage: its serialized size is zero and
 * parsing skips all input fields. The static DEFAULT_INSTANCE is the empty value. Its builder type
 * is CellInfoBuilder, and newBuilder is overloaded, taking either nothing or a prototype.
 */
package com.zenrimex.android.sdk.ads.api.baidu;

/**
 * Element of the repeated field 3 (items) of Report; nothing here reads its fields (see EmptyMessage).
 */
public final class CellInfo extends EmptyMessage {

    /**
     * The one shared empty value; getDefaultInstance and both getDefaultInstanceForType methods
     * return it.
     */
    private static final CellInfo DEFAULT_INSTANCE = new CellInfo();

    private CellInfo() {
    }

    public static CellInfo getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public CellInfo getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    public static CellInfoBuilder newBuilder() {
        return new CellInfoBuilder();
    }

    /**
     * Merging a prototype is a no-op in EmptyMessage.Builder, so the result is an empty builder
     * either way.
     */
    public static CellInfoBuilder newBuilder(CellInfo prototype) {
        return newBuilder().mergeFrom(prototype);
    }

    public CellInfoBuilder newBuilderForType() {
        return newBuilder();
    }

    public CellInfoBuilder toBuilder() {
        return newBuilder(this);
    }

    public static final class CellInfoBuilder extends EmptyMessage.Builder<CellInfo, CellInfoBuilder> {
        private CellInfoBuilder() {
            // Each builder owns a new instance, which buildPartial hands out once and then
            // forgets.
            super(new CellInfo());
        }

        @Override
        protected CellInfo newMessage() {
            return new CellInfo();
        }

        @Override
        public CellInfo getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        @Override
        public CellInfoBuilder clone() {
            // A new empty builder stands in for a copy, since no field state exists to clone.
            return newBuilder();
        }
    }
}
