/*
 * Describes a network connection: an optional name and description, a connection type and an
 * operator from two enums, and a repeated list of ScanResult messages. Scalar fields carry
 * has-flags and are written only when set; the list is written one entry per element under field
 * 5, in insertion order. NetworkInfo2Builder owns one mutable result and appends to the list from
 * parsing, merging or addStations. On build it freezes the list and hands the object over. Enum
 * values travel by their wire numbers, and numbers with no matching constant are dropped while
 * parsing.
 */
package com.zenrimex.android.sdk.ads.api.baidu;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NetworkInfo2 extends GeneratedMessageLite {

    /**
     * Declared before the static block so it is already constructed when that block runs; below
     * it, getDefaultInstance would return null there.
     */
    private static final NetworkInfo2 DEFAULT_INSTANCE = new NetworkInfo2((byte) 0);

    static {
        // Reassigns the two enum fields of the shared instance to the same constants its
        // constructor set; no has-flag changes, so the instance still reads as empty.
        getDefaultInstance().setDefaults();
    }

    private void setDefaults() {
        // NetworkType network_type = 2;
        this.networkType = NetworkType.CONNCTION_UNKNOWN;
        // OperatorType operator = 3;
        this.operator = OperatorType.UNKNOWN_OPERATOR;
    }

    /**
     * Enum fields default to the constants numbered 0. The list starts as the shared
     * Collections.emptyList(), which builders replace before adding.
     */
    private NetworkInfo2() {
        // field defaults:
        // string name = 1;
        this.name = "";
        // NetworkType network_type = 2;
        this.networkType = NetworkType.CONNCTION_UNKNOWN;
        // OperatorType operator = 3;
        this.operator = OperatorType.UNKNOWN_OPERATOR;
        // string description = 4;
        this.description = "";
        // repeated ScanResult stations = 5;
        this.stations = Collections.emptyList();
        this.memoizedSerializedSize = -1;
    }

    NetworkInfo2(char unused) {
        this();
    }

    private NetworkInfo2(byte dummy) {
        // field defaults:
        // string name = 1;
        this.name = "";
        // NetworkType network_type = 2;
        this.networkType = NetworkType.CONNCTION_UNKNOWN;
        // OperatorType operator = 3;
        this.operator = OperatorType.UNKNOWN_OPERATOR;
        // string description = 4;
        this.description = "";
        // repeated ScanResult stations = 5;
        this.stations = Collections.emptyList();
        this.memoizedSerializedSize = -1;
    }

    public static NetworkInfo2 getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public NetworkInfo2 getDefaultInstanceForType() {
        return getDefaultInstance();
    }

    // Property name
    private boolean hasName;

    public boolean hasName() {
        return hasName;
    }

    private String name;

    public String getName() {
        return name;
    }

    // Property network_type
    private boolean hasNetworkType;

    public boolean hasNetworkType() {
        return hasNetworkType;
    }

    private NetworkType networkType;

    public NetworkType getNetworkType() {
        return networkType;
    }

    // Property operator
    private boolean hasOperator;

    public boolean hasOperator() {
        return hasOperator;
    }

    private NetworkInfo2.OperatorType operator;

    public NetworkInfo2.OperatorType getOperator() {
        return operator;
    }

    // Property description
    private boolean hasDescription;

    public boolean hasDescription() {
        return hasDescription;
    }

    private String description;

    public String getDescription() {
        return description;
    }

    // Property stations

    private List<ScanResult> stations;

    /**
     * No field is required, so this is always true and build never fails on missing data.
     */
    public final boolean isInitialized() {
        return true;
    }

    @Override
    public final void writeTo(CodedOutputStream output) throws IOException,
            UnsupportedEncodingException {
        // Caches the total size first; writeMessage also asks each station for its own size to
        // write the length prefix.
        getSerializedSize();
        if (hasName) {
            output.writeString(1, name);
        }
        if (hasNetworkType) {
            // Writes the enum's wire number, not its ordinal: WIFI goes out as 100 and ETHERNET as
            // 101.
            output.writeEnum(2, networkType.getNumber());
        }
        if (hasOperator) {
            output.writeEnum(3, operator.getNumber());
        }
        if (hasDescription) {
            output.writeString(4, description);
        }
        // An empty list writes nothing. Each element becomes its own length-delimited field 5
        // entry, so wire order matches list order.
        for (ScanResult element : stations) {
            output.writeMessage(5, element);
        }
    }

    private int memoizedSerializedSize;

    @Override
    public final int getSerializedSize() {
        // Example: name "ap" and network_type WIFI set give computeStringSize(1, "ap") = 1 + 1 + 2
        // = 4 and computeEnumSize(2, 100) = 1 + 1 = 2, for a total of 6. NEW_TYPE (999) needs a
        // two-byte varint, making that field 3 bytes.
        int size = memoizedSerializedSize;
        if (size != -1) {
            return size;
        }

        size = 0;
        if (hasName) {
            size += CodedOutputStream.computeStringSize(1, name);
        }
        if (hasNetworkType) {
            size += CodedOutputStream.computeEnumSize(2, networkType.getNumber());
        }
        if (hasOperator) {
            size += CodedOutputStream.computeEnumSize(3, operator.getNumber());
        }
        if (hasDescription) {
            size += CodedOutputStream.computeStringSize(4, description);
        }
        for (ScanResult element : stations) {
            size += CodedOutputStream.computeMessageSize(5, element);
        }
        memoizedSerializedSize = size;
        return size;
    }

    public static NetworkInfo2Builder newBuilder() {
        return NetworkInfo2Builder.newBuilderInstance();
    }

    public NetworkInfo2Builder newBuilderForType() {
        return newBuilder();
    }

    public NetworkInfo2Builder toBuilder() {
        return newBuilder(this);
    }

    public static NetworkInfo2Builder newBuilder(NetworkInfo2 prototype) {
        return NetworkInfo2Builder.newBuilderInstance().mergeFrom(prototype);
    }

    public static final class NetworkInfo2Builder extends GeneratedMessageLite.Builder<NetworkInfo2, NetworkInfo2Builder> {
        private NetworkInfo2 result;

        private NetworkInfo2Builder() {
        }

        private static NetworkInfo2Builder newBuilderInstance() {
            NetworkInfo2Builder builder = new NetworkInfo2Builder();
            // Every builder starts from a fresh instance whose stations list is the shared empty
            // list.
            builder.result = new NetworkInfo2((char) 0);
            return builder;
        }

        @Override
        public final NetworkInfo2Builder clone() {
            // Copies set fields and appends the stations into a new ArrayList, so the clone has
            // its own list while the ScanResult objects are shared. result must not be null here.
            return newBuilderInstance().mergeFrom(result);
        }

        @Override
        protected NetworkInfo2 internalGetResult() {
            return result;
        }

        @Override
        public NetworkInfo2Builder clear() {
            if (result == null) {
                throw new IllegalStateException("Cannot call clear() after build().");
            }
            result = new NetworkInfo2((char) 0);
            return this;
        }

        @Override
        public NetworkInfo2 getDefaultInstanceForType() {
            return NetworkInfo2.getDefaultInstance();
        }

        @Override
        public boolean isInitialized() {
            return result.isInitialized();
        }

        @Override
        public final NetworkInfo2Builder mergeFrom(CodedInputStream input,
                                       ExtensionRegistryLite extensionRegistry) throws IOException {
            return parseFrom(input, extensionRegistry);
        }

        public final NetworkInfo2 build() {
            if (result != null && !isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return buildPartial();
        }

        public final NetworkInfo2 buildPartial() {
            if (result == null) {
                throw new IllegalStateException("build() has already been called on this Builder.");
            }
            // An untouched list is still the shared Collections.EMPTY_LIST, the same object
            // emptyList returns, and is left as is. Any list the builder created is wrapped
            // read-only, so the returned message cannot be changed through it.
            if (result.stations != Collections.EMPTY_LIST) {
                result.stations = Collections.unmodifiableList(result.stations);
            }
            NetworkInfo2 returnMe = result;
            // Nulling result stops the builder from appending to the list or changing fields of
            // the returned object.
            result = null;
            return returnMe;
        }

        /**
         * Tags are field << 3 | wire type: 10 name, 16 network_type varint, 24 operator varint, 34
         * description, 42 stations length-delimited. Tag 0 or a false return from input.skipField ends
         * parsing.
         */
        private NetworkInfo2Builder parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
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
                    case 10: {
                        setName(input.readString());
                        break;
                    }
                    case 16: {
                        // readEnum consumes the varint whether or not it is known. forNumber
                        // returns null for a number without a constant, such as 7, and the field
                        // then stays unset instead of failing the parse.
                        int rawValue = input.readEnum();
                        NetworkType value = NetworkType.forNumber(rawValue);
                        if (value != null) {
                            setNetworkType(value);
                        }
                        break;
                    }
                    case 24: {
                        int rawValue = input.readEnum();
                        OperatorType value = OperatorType.forNumber(rawValue);
                        if (value != null) {
                            setOperator(value);
                        }
                        break;
                    }
                    case 34: {
                        setDescription(input.readString());
                        break;
                    }
                    case 42: {
                        // Each entry is parsed into its own builder, so its fields are read in
                        // isolation before being appended.
                        ScanResult.ScanResultBuilder subBuilder = ScanResult.newBuilder();
                        input.readMessage(subBuilder, extensionRegistry);
                        ScanResult value = subBuilder.buildPartial();
                        if (value == null) {
                            throw new NullPointerException();
                        }
                        // Replaces the shared empty list with a private ArrayList before the first
                        // add. The builder never removes entries, so later adds reuse that same
                        // ArrayList.
                        if (result.stations.isEmpty()) {
                            result.stations = new ArrayList<ScanResult>();
                        }
                        result.stations.add(value);
                        break;
                    }
                }
            }
        }

        public NetworkInfo2Builder mergeFrom(NetworkInfo2 other) {
            if (other == getDefaultInstance()) {
                return this;
            }
            if (other.hasName()) {
                setName(other.getName());
            }
            if (other.hasNetworkType()) {
                setNetworkType(other.getNetworkType());
            }
            if (other.hasOperator()) {
                setOperator(other.getOperator());
            }
            if (other.hasDescription()) {
                setDescription(other.getDescription());
            }
            // Stations accumulate: merging appends other's entries after existing ones instead of
            // replacing them, while set scalar fields overwrite.
            if (!other.stations.isEmpty()) {
                if (result.stations.isEmpty()) {
                    result.stations = new ArrayList<ScanResult>();
                }
                result.stations.addAll(other.stations);
            }
            return this;
        }

        // string name = 1;
        public NetworkInfo2Builder setName(String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            result.hasName = true;
            result.name = value;
            return this;
        }

        // NetworkType network_type = 2;
        public NetworkInfo2Builder setNetworkType(NetworkType value) {
            if (value == null) {
                throw new NullPointerException();
            }
            result.hasNetworkType = true;
            result.networkType = value;
            return this;
        }

        // OperatorType operator = 3;
        public NetworkInfo2Builder setOperator(OperatorType value) {
            if (value == null) {
                throw new NullPointerException();
            }
            result.hasOperator = true;
            result.operator = value;
            return this;
        }

        // string description = 4;
        private NetworkInfo2Builder setDescription(String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            result.hasDescription = true;
            result.description = value;
            return this;
        }

        // repeated ScanResult stations = 5;
        public NetworkInfo2Builder addStations(
                ScanResult.ScanResultBuilder builderForValue) {
            if (result.stations.isEmpty()) {
                result.stations = new ArrayList<ScanResult>();
            }
            // Takes a builder rather than a message and stores what its build() returns; the list
            // grows in call order.
            result.stations.add(builderForValue.build());
            return this;
        }
    }

    /**
     * Connection types keyed by the wire number in the second constructor argument. Cellular
     * values sit at 1 to 5, while WIFI, ETHERNET and NEW_TYPE use 100, 101 and 999, leaving gaps
     * that forNumber maps to null.
     */
    public static enum NetworkType {
        CONNCTION_UNKNOWN(0, 0),
        // CELL_* represent cellular networks of various generations.
        CELL_UNKNOWN(1, 1),
        CELL_2G(2, 2),
        CELL_3G(3, 3),
        CELL_4G(4, 4),
        CELL_5G(5, 5),
        // WIFI represents WIFI connections.
        WIFI(6, 100),
        // ETHERNET represents wired connections.
        ETHERNET(7, 101),
        // NEW_TYPE represents a new network type.
        NEW_TYPE(8, 999),
        ;

        static {
            new Object() {
            };
        }

        public final int getNumber() {
            return value;
        }

        /**
         * Inverse of getNumber. Any number not listed, including gap values such as 6 or 102,
         * returns null, which the parser treats as unknown and skips.
         */
        public static NetworkType forNumber(int value) {
            switch (value) {
                case 0:
                    return CONNCTION_UNKNOWN;
                case 1:
                    return CELL_UNKNOWN;
                case 2:
                    return CELL_2G;
                case 3:
                    return CELL_3G;
                case 4:
                    return CELL_4G;
                case 5:
                    return CELL_5G;
                case 100:
                    return WIFI;
                case 101:
                    return ETHERNET;
                case 999:
                    return NEW_TYPE;
                default:
                    return null;
            }
        }

        private final int value;

        /**
         * Only the second argument is stored, and both getNumber and forNumber rely on it.
         */
        private NetworkType(int index, int value) {
            this.value = value;
        }
    }

    /**
     * Operator codes are sent by their second constructor argument, so OTHER_OPERATOR goes out as
     * 99, not 4.
     */
    public static enum OperatorType {
        UNKNOWN_OPERATOR(0, 0),
        CHINA_MOBILE(1, 1),
        CHINA_TELECOM(2, 2),
        CHINA_UNICOM(3, 3),
        OTHER_OPERATOR(4, 99),
        ;

        static {
            new Object() {
            };
        }

        public final int getNumber() {
            return value;
        }

        /**
         * Returns null for any number other than 0 to 3 and 99, so a parsed operator outside that
         * set is dropped.
         */
        public static OperatorType forNumber(int value) {
            switch (value) {
                case 0:
                    return UNKNOWN_OPERATOR;
                case 1:
                    return CHINA_MOBILE;
                case 2:
                    return CHINA_TELECOM;
                case 3:
                    return CHINA_UNICOM;
                case 99:
                    return OTHER_OPERATOR;
                default:
                    return null;
            }
        }

        private final int value;

        private OperatorType(int index, int value) {
            this.value = value;
        }
    }
}
