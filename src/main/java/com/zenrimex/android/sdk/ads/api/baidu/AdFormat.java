/*
 * Declares a message type with no fields, built on EmptyMessage. It writes as zero bytes, and its
 * builder skips whatever field data it is given. One shared instance is the default value. Each
 * builder starts from its own fresh instance, which build() hands over once.
 */
package com.zenrimex.android.sdk.ads.api.baidu;

/**
 * Field 7 (format) of AdInfo; nothing here reads its fields (see EmptyMessage).
 */
public final class AdFormat extends EmptyMessage {

    /**
     * Shared empty value given by both default-instance getters; with no fields it has no state to
     * change.
     */
    private static final AdFormat DEFAULT_INSTANCE = new AdFormat();

    private AdFormat() {
    }

    public static AdFormat getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public AdFormat getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * mergeFrom is a no-op in EmptyMessage, so this builder equals newBuilder() whatever the
     * prototype.
     */
    public static Builder newBuilderFrom(AdFormat prototype) {
        return newBuilder().mergeFrom(prototype);
    }

    public Builder newBuilderForType() {
        return newBuilder();
    }

    public Builder toBuilder() {
        return newBuilderFrom(this);
    }

    public static final class Builder extends EmptyMessage.Builder<AdFormat, Builder> {
        private Builder() {
            super(new AdFormat());
        }

        @Override
        protected AdFormat newMessage() {
            return new AdFormat();
        }

        @Override
        public AdFormat getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        @Override
        public Builder clone() {
            // A fresh builder holds the same (empty) content, and unlike this one it can still
            // build after this one has built.
            return newBuilder();
        }
    }
}
