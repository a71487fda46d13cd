/*
 * Supplies a message class without fields through EmptyMessage. It serializes to nothing, and
 * parsing consumes and drops any fields present. getDefaultInstance returns one shared empty
 * instance. A builder wraps a new instance that build() gives out once.
 */
package com.zenrimex.android.sdk.ads.api.baidu;

/**
 * Field 4 (device) of AdInfo; nothing here reads its fields (see EmptyMessage).
 */
public final class DeviceInfo extends EmptyMessage {

    /**
     * The shared empty instance, returned wherever a default DeviceInfo is asked for.
     */
    private static final DeviceInfo DEFAULT_INSTANCE = new DeviceInfo();

    private DeviceInfo() {
    }

    public static DeviceInfo getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public DeviceInfo getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Same as newBuilder(): merging a message into this builder does nothing.
     */
    public static Builder newBuilderFrom(DeviceInfo prototype) {
        return newBuilder().mergeFrom(prototype);
    }

    public Builder newBuilderForType() {
        return newBuilder();
    }

    public Builder toBuilder() {
        return newBuilderFrom(this);
    }

    public static final class Builder extends EmptyMessage.Builder<DeviceInfo, Builder> {
        private Builder() {
            super(new DeviceInfo());
        }

        @Override
        protected DeviceInfo newMessage() {
            return new DeviceInfo();
        }

        @Override
        public DeviceInfo getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        @Override
        public Builder clone() {
            // Yields a fresh builder, which is equivalent because there is nothing to copy and is
            // still usable after build().
            return newBuilder();
        }
    }
}
