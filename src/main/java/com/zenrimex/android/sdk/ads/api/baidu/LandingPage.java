/*
 * Gives LandingPage one shared default instance and a Builder. Every builder starts from
 * newBuilder, and the copying entry points (newBuilderFrom, toBuilder) then pass a prototype to
 * the inherited mergeFrom. The class and its builder report the same DEFAULT_INSTANCE as their
 * default.
 */
package com.zenrimex.android.sdk.ads.api.baidu;

/**
 * Field 6 (landing page) of AdInfo; nothing here reads its fields (see EmptyMessage).
 */
public final class LandingPage extends EmptyMessage {

    /**
     * Created once at class load through the private constructor; getDefaultInstance and both
     * getDefaultInstanceForType methods return this same object.
     */
    private static final LandingPage DEFAULT_INSTANCE = new LandingPage();

    private LandingPage() {
    }

    public static LandingPage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public LandingPage getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    public static Builder newBuilder() {
        return new Builder();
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

    public static final class Builder extends EmptyMessage.Builder<LandingPage, Builder> {
        private Builder() {
            super(new LandingPage());
        }

        @Override
        protected LandingPage newMessage() {
            return new LandingPage();
        }

        @Override
        public LandingPage getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        @Override
        public Builder clone() {
            return newBuilder();
        }
    }
}
