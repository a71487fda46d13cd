/*
 * Defines a fieldless message on top of EmptyMessage, so serialization yields no bytes and parsing
 * discards every field it meets. A single static instance serves as the default. Builders each
 * wrap a new instance until build() releases it.
 */
package com.zenrimex.android.sdk.ads.api.baidu;

/**
 * Field 2 (header) of AdInfo; nothing here reads its fields (see EmptyMessage).
 */
public final class AdHeader extends EmptyMessage {

    /**
     * Returned by getDefaultInstance and both getDefaultInstanceForType methods; the class has no
     * fields to set.
     */
    private static final AdHeader DEFAULT_INSTANCE = new AdHeader();

    private AdHeader() {
    }

    public static AdHeader getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public AdHeader getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * The prototype contributes nothing, because merging a message into an EmptyMessage builder
     * does nothing.
     */
    public static Builder newBuilderFrom(AdHeader prototype) {
        return newBuilder().mergeFrom(prototype);
    }

    public Builder newBuilderForType() {
        return newBuilder();
    }

    public Builder toBuilder() {
        return newBuilderFrom(this);
    }

    public static final class Builder extends EmptyMessage.Builder<AdHeader, Builder> {
        private Builder() {
            super(new AdHeader());
        }

        @Override
        protected AdHeader newMessage() {
            return new AdHeader();
        }

        @Override
        public AdHeader getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        @Override
        public Builder clone() {
            // Returns a new builder, which is usable even if build() has already run on this one.
            return newBuilder();
        }
    }
}
