/*
 * Holds five optional string fields about a client app and device, each paired with a has-flag,
 * and encodes them in protobuf wire format. Instances are filled only through ClientInfoBuilder.
 * The builder mutates one private result object and hands it out on build, after which the builder
 * is spent. Serialization writes only fields whose flag is true, in field-number order, and caches
 * the byte size the first time it is computed. One shared default instance, with every flag false
 * and every string empty, stands for the empty message and lets merges skip it by identity.
 */
package com.zenrimex.android.sdk.ads.api.baidu;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public final class ClientInfo extends GeneratedMessageLite {

    /**
     * Sets every string to "" so getters never return null for unset fields, and uses -1 to mark
     * the serialized size as not yet computed.
     */
    private ClientInfo() {
        // field defaults:
        // string app_name = 1;
        this.appName = "";
        // string app_version = 2;
        this.appVersion = "";
        // string os_version = 3;
        this.osVersion = "";
        // string device_model = 4;
        this.deviceModel = "";
        // string carrier_code = 5;
        this.carrierCode = "";
        this.memoizedSerializedSize = -1;
    }

    /**
     * Package-private entry that the builder uses to get a fresh mutable instance; the char
     * argument only picks this overload over the private ones.
     */
    ClientInfo(char unused) {
        this();
    }

    /**
     * Creates the shared default instance with the same state as the no-argument constructor; the
     * byte parameter only keeps the overload distinct.
     */
    private ClientInfo(byte dummy) {
        // field defaults:
        // string app_name = 1;
        this.appName = "";
        // string app_version = 2;
        this.appVersion = "";
        // string os_version = 3;
        this.osVersion = "";
        // string device_model = 4;
        this.deviceModel = "";
        // string carrier_code = 5;
        this.carrierCode = "";
        this.memoizedSerializedSize = -1;
    }

    /**
     * Shared by all callers and never given to a builder, so its has-flags stay false; mergeFrom
     * compares against it by reference.
     */
    private static final ClientInfo DEFAULT_INSTANCE = new ClientInfo((byte) 0);

    public static ClientInfo getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public ClientInfo getDefaultInstanceForType() {
        return getDefaultInstance();
    }

    // Property app_name
    private boolean hasAppName;

    /**
     * Only the builder's setAppName sets this flag. An empty string passed there still counts as
     * set and is written, while an unset field also reads "" from getAppName, so only this flag
     * tells the two apart.
     */
    public boolean hasAppName() {
        return hasAppName;
    }

    private String appName;

    public String getAppName() {
        return appName;
    }

    // Property app_version
    private boolean hasAppVersion;

    public boolean hasAppVersion() {
        return hasAppVersion;
    }

    private String appVersion;

    public String getAppVersion() {
        return appVersion;
    }

    // Property os_version
    private boolean hasOsVersion;

    public boolean hasOsVersion() {
        return hasOsVersion;
    }

    private String osVersion;

    public String getOsVersion() {
        return osVersion;
    }

    // Property device_model
    private boolean hasDeviceModel;

    public boolean hasDeviceModel() {
        return hasDeviceModel;
    }

    private String deviceModel;

    public String getDeviceModel() {
        return deviceModel;
    }

    // Property carrier_code
    private boolean hasCarrierCode;

    public boolean hasCarrierCode() {
        return hasCarrierCode;
    }

    private String carrierCode;

    public String getCarrierCode() {
        return carrierCode;
    }

    /**
     * No field is required, so this always returns true and build never throws for missing data.
     */
    public final boolean isInitialized() {
        return true;
    }

    @Override
    public final void writeTo(CodedOutputStream output) throws IOException,
            UnsupportedEncodingException {
        // Computes and caches the size first so later getSerializedSize calls, such as when this
        // message is written as a length-prefixed nested field, return the stored value.
        getSerializedSize();
        if (hasAppName) {
            output.writeString(1, appName);
        }
        if (hasAppVersion) {
            output.writeString(2, appVersion);
        }
        if (hasOsVersion) {
            output.writeString(3, osVersion);
        }
        if (hasDeviceModel) {
            output.writeString(4, deviceModel);
        }
        if (hasCarrierCode) {
            output.writeString(5, carrierCode);
        }
    }

    private int memoizedSerializedSize;

    @Override
    public final int getSerializedSize() {
        // -1 means not yet computed; once stored, the value is returned without recounting.
        // Example: with only app_name "abc" set, computeStringSize(1, "abc") counts one tag byte,
        // one length byte and three data bytes, giving 5.
        int size = memoizedSerializedSize;
        if (size != -1) {
            return size;
        }

        size = 0;
        if (hasAppName) {
            size += CodedOutputStream.computeStringSize(1, appName);
        }
        if (hasAppVersion) {
            size += CodedOutputStream.computeStringSize(2, appVersion);
        }
        if (hasOsVersion) {
            size += CodedOutputStream.computeStringSize(3, osVersion);
        }
        if (hasDeviceModel) {
            size += CodedOutputStream.computeStringSize(4, deviceModel);
        }
        if (hasCarrierCode) {
            size += CodedOutputStream.computeStringSize(5, carrierCode);
        }
        memoizedSerializedSize = size;
        return size;
    }

    public static ClientInfoBuilder newBuilder() {
        return ClientInfoBuilder.newBuilderInstance();
    }

    public ClientInfoBuilder newBuilderForType() {
        return newBuilder();
    }

    public ClientInfoBuilder toBuilder() {
        return newBuilder(this);
    }

    /**
     * Copies only the fields the prototype has set; passing the default instance yields an empty
     * builder because mergeFrom returns early.
     */
    public static ClientInfoBuilder newBuilder(ClientInfo prototype) {
        return ClientInfoBuilder.newBuilderInstance().mergeFrom(prototype);
    }

    public static final class ClientInfoBuilder extends GeneratedMessageLite.Builder<ClientInfo, ClientInfoBuilder> {
        /**
         * The message being filled. It is null after buildPartial, so setters, clone and
         * isInitialized must not be called on a spent builder, and clear reports that case with an
         * IllegalStateException.
         */
        private ClientInfo result;

        private ClientInfoBuilder() {
        }

        private static ClientInfoBuilder newBuilderInstance() {
            ClientInfoBuilder builder = new ClientInfoBuilder();
            builder.result = new ClientInfo((char) 0);
            return builder;
        }

        @Override
        public final ClientInfoBuilder clone() {
            // The copy gets its own result object, so later changes to either builder do not
            // affect the other; only set fields are carried over.
            return newBuilderInstance().mergeFrom(result);
        }

        @Override
        protected ClientInfo internalGetResult() {
            return result;
        }

        @Override
        public ClientInfoBuilder clear() {
            if (result == null) {
                throw new IllegalStateException("Cannot call clear() after build().");
            }
            // Swaps in a fresh instance, dropping every has-flag and value at once.
            result = new ClientInfo((char) 0);
            return this;
        }

        @Override
        public ClientInfo getDefaultInstanceForType() {
            return ClientInfo.getDefaultInstance();
        }

        @Override
        public boolean isInitialized() {
            return result.isInitialized();
        }

        @Override
        public final ClientInfoBuilder mergeFrom(CodedInputStream input,
                                       ExtensionRegistryLite extensionRegistry) throws IOException {
            return parseFrom(input, extensionRegistry);
        }

        public final ClientInfo build() {
            // Because isInitialized is always true here, this only differs from buildPartial when
            // result is null, which buildPartial turns into an IllegalStateException.
            if (result != null && !isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return buildPartial();
        }

        public final ClientInfo buildPartial() {
            if (result == null) {
                throw new IllegalStateException("build() has already been called on this Builder.");
            }
            // Hands over the builder's own object without copying and nulls the field, so the
            // builder cannot change a message once it has been returned.
            ClientInfo returnMe = result;
            result = null;
            return returnMe;
        }

        /**
         * All five fields are length-delimited strings, so each tag is (field << 3) | 2: 10, 18,
         * 26, 34, 42. Tag 0 or a false return from input.skipField ends parsing. A repeated tag keeps its
         * last value.
         */
        private ClientInfoBuilder parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    default: {
                        // skipField consumes an unknown field so later known fields still parse;
                        // it returns false on an end-group tag, which ends this message.
                        if (!input.skipField(tag)) {
                            return this;
                        }
                        break;
                    }
                    case 10: {
                        setAppName(input.readString());
                        break;
                    }
                    case 18: {
                        setAppVersion(input.readString());
                        break;
                    }
                    case 26: {
                        setOsVersion(input.readString());
                        break;
                    }
                    case 34: {
                        setDeviceModel(input.readString());
                        break;
                    }
                    case 42: {
                        setCarrierCode(input.readString());
                        break;
                    }
                }
            }
        }

        public ClientInfoBuilder mergeFrom(ClientInfo other) {
            // Returns at once for the shared default instance, whose flags are all false, so
            // nothing would be copied anyway.
            if (other == ClientInfo.getDefaultInstance())
                return this;
            // Only set fields overwrite; an unset field in other leaves this builder's value
            // alone, even though other reads "" there.
            if (other.hasAppName()) {
                setAppName(other.getAppName());
            }
            if (other.hasAppVersion()) {
                setAppVersion(other.getAppVersion());
            }
            if (other.hasOsVersion()) {
                setOsVersion(other.getOsVersion());
            }
            if (other.hasDeviceModel()) {
                setDeviceModel(other.getDeviceModel());
            }
            if (other.hasCarrierCode()) {
                setCarrierCode(other.getCarrierCode());
            }
            return this;
        }

        // string app_name = 1;
        private ClientInfoBuilder setAppName(String value) {
            // Null is rejected before any flag changes, so a failed call leaves result as it was.
            if (value == null) {
                throw new NullPointerException();
            }
            result.hasAppName = true;
            result.appName = value;
            return this;
        }

        // string app_version = 2;
        public ClientInfoBuilder setAppVersion(String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            result.hasAppVersion = true;
            result.appVersion = value;
            return this;
        }

        // string os_version = 3;
        public ClientInfoBuilder setOsVersion(String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            result.hasOsVersion = true;
            result.osVersion = value;
            return this;
        }

        // string device_model = 4;
        private ClientInfoBuilder setDeviceModel(String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            result.hasDeviceModel = true;
            result.deviceModel = value;
            return this;
        }

        // string carrier_code = 5;
        public ClientInfoBuilder setCarrierCode(String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            result.hasCarrierCode = true;
            result.carrierCode = value;
            return this;
        }
    }
}
