/*
 * Models a message that carries no fields, using EmptyMessage. Writing produces nothing, and
 * reading skips every field until the end of the input or an end-group tag. A static default
 * instance represents the empty value. Builders wrap a fresh instance that build() returns exactly
 * once.
 */
package com.zenrimex.android.sdk.ads.api.baidu;

/**
 * Field 3 (click action) of AdInfo; nothing here reads its fields (see EmptyMessage).
 */
public final class ClickAction extends EmptyMessage {

    /**
     * Single empty value shared by the static and instance default getters.
     */
    private static final ClickAction DEFAULT_INSTANCE = new ClickAction();

    private ClickAction() {
    }

    public static ClickAction getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public ClickAction getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * EmptyMessage.Builder.mergeFrom(M) returns the builder unchanged, so the prototype has no
     * effect here.
     */
    public static Builder newBuilderFrom(ClickAction prototype) {
        return newBuilder().mergeFrom(prototype);
    }

    public Builder newBuilderForType() {
        return newBuilder();
    }

    public Builder toBuilder() {
        return newBuilderFrom(this);
    }

    public static final class Builder extends EmptyMessage.Builder<ClickAction, Builder> {
        private Builder() {
            super(new ClickAction());
        }

        @Override
        protected ClickAction newMessage() {
            return new ClickAction();
        }

        @Override
        public ClickAction getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        @Override
        public Builder clone() {
            // Returns a brand-new builder; this stays valid even after this builder's build() has
            // consumed its message.
            return newBuilder();
        }
    }
}
