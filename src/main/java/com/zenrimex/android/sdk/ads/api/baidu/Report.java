/*
 * Carries a report: an optional name, a 64-bit timestamp and an int32 count, each with a has-flag,
 * plus a repeated list of CellInfo items. The static parseFrom reads a whole stream into a fresh
 * ReportBuilder and checks that input ended cleanly. It then builds through buildParsed, so any
 * failure surfaces as an InvalidProtocolBufferException. Fields are written in field-number order,
 * with each item as its own length-delimited field 3 entry between timestamp and count.
 * ReportBuilder owns one mutable result, grows the items list as entries arrive, and on build
 * freezes the list and releases the object.
 */
package com.zenrimex.android.sdk.ads.api.baidu;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.UninitializedMessageException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Report extends GeneratedMessageLite {

    /**
     * The items list starts as the shared Collections.emptyList() and is swapped for an ArrayList
     * on the first add.
     */
    private Report() {
        // field defaults:
        // string name = 1;
        this.name = "";
        // int64 timestamp = 2;
        this.timestamp = 0L;
        // repeated CellInfo items = 3;
        this.items = Collections.emptyList();
        // int32 count = 4;
        this.count = 0;
        this.memoizedSerializedSize = -1;
    }

    Report(char unused) {
        this();
    }

    private Report(byte dummy) {
        // field defaults:
        // string name = 1;
        this.name = "";
        // int64 timestamp = 2;
        this.timestamp = 0L;
        // repeated CellInfo items = 3;
        this.items = Collections.emptyList();
        // int32 count = 4;
        this.count = 0;
        this.memoizedSerializedSize = -1;
    }


    /**
     * Shared empty instance; mergeFrom compares against it by reference.
     */
    private static final Report DEFAULT_INSTANCE = new Report((byte) 0);

    public static Report getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public Report getDefaultInstanceForType() {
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

    // Property timestamp
    private boolean hasTimestamp;

    public boolean hasTimestamp() {
        return hasTimestamp;
    }

    private long timestamp;

    public long getTimestamp() {
        return timestamp;
    }

    // Property items

    private List<CellInfo> items;

    /**
     * Reads straight from the list, which is read-only after build. getItems throws
     * IndexOutOfBoundsException for an index outside 0 to getItemsCount() - 1.
     */
    public int getItemsCount() {
        return items.size();
    }

    public CellInfo getItems(int index) {
        return items.get(index);
    }

    // Property count
    private boolean hasCount;

    public boolean hasCount() {
        return hasCount;
    }

    private int count;

    public int getCount() {
        return count;
    }

    /**
     * No field is required, so this is always true and buildParsed never throws on a parsed
     * report.
     */
    public final boolean isInitialized() {
        return true;
    }

    @Override
    public final void writeTo(CodedOutputStream output) throws IOException,
            UnsupportedEncodingException {
        // Caches this message's size first; writeMessage also asks each CellInfo for its size to
        // write the length prefix.
        getSerializedSize();
        if (hasName) {
            output.writeString(1, name);
        }
        if (hasTimestamp) {
            output.writeInt64(2, timestamp);
        }
        for (CellInfo element : items) {
            output.writeMessage(3, element);
        }
        if (hasCount) {
            output.writeInt32(4, count);
        }
    }

    private int memoizedSerializedSize;

    @Override
    public final int getSerializedSize() {
        // Example: timestamp 1 and count 2 set with no name or items give computeInt64Size(2, 1) =
        // 1 + 1 = 2 and computeInt32Size(4, 2) = 2, for a total of 4. Larger timestamps take up to
        // ten varint bytes.
        int size = memoizedSerializedSize;
        if (size != -1) {
            return size;
        }

        size = 0;
        if (hasName) {
            size += CodedOutputStream.computeStringSize(1, name);
        }
        if (hasTimestamp) {
            size += CodedOutputStream.computeInt64Size(2, timestamp);
        }
        for (CellInfo element : items) {
            size += CodedOutputStream.computeMessageSize(3, element);
        }
        if (hasCount) {
            size += CodedOutputStream.computeInt32Size(4, count);
        }
        memoizedSerializedSize = size;
        return size;
    }

    public static Report parseFrom(InputStream input) throws IOException {
        ReportBuilder builder = ReportBuilder.newBuilderInstance();
        CodedInputStream codedInput = CodedInputStream.newInstance(input);
        builder.mergeFrom(codedInput, ExtensionRegistryLite.getEmptyRegistry());
        // Throws InvalidProtocolBufferException when parsing stopped on an end-group tag, where
        // skipField returned false, instead of at the end of the stream.
        codedInput.checkLastTagWas(0);
        // Goes through buildParsed rather than build, so any build error takes the same exception
        // type as other parse failures.
        return ReportBuilder.buildParsed((ReportBuilder) builder);
    }

    public ReportBuilder newBuilderForType() {
        return ReportBuilder.newBuilderInstance();
    }

    public ReportBuilder toBuilder() {
        // Copies set fields and appends existing items into a new ArrayList owned by the builder,
        // so editing the builder leaves this message untouched.
        return newBuilderForType().mergeFrom(this);
    }

    public static final class ReportBuilder extends GeneratedMessageLite.Builder<Report, ReportBuilder> {
        private Report result;

        private ReportBuilder() {
        }

        private static ReportBuilder newBuilderInstance() {
            ReportBuilder builder = new ReportBuilder();
            builder.result = new Report((char) 0);
            return builder;
        }

        @Override
        public final ReportBuilder clone() {
            return newBuilderInstance().mergeFrom(result);
        }

        @Override
        protected Report internalGetResult() {
            return result;
        }

        @Override
        public ReportBuilder clear() {
            if (result == null) {
                throw new IllegalStateException("Cannot call clear() after build().");
            }
            result = new Report((char) 0);
            return this;
        }

        @Override
        public Report getDefaultInstanceForType() {
            return Report.getDefaultInstance();
        }

        @Override
        public boolean isInitialized() {
            return result.isInitialized();
        }

        /**
         * Set fields of other overwrite this builder's values; items are appended.
         */
        public ReportBuilder mergeFrom(Report other) {
            ReportBuilder builder = this;
            // Writes fields directly on the result rather than through setters. other's name is
            // never null because constructors set "" and setName rejects null.
            Report thisMessage = result;
            if (other != getDefaultInstance()) {
                if (other.hasName()) {
                    thisMessage.hasName = true;
                    thisMessage.name = other.name;
                }
                if (other.hasTimestamp()) {
                    thisMessage.hasTimestamp = true;
                    thisMessage.timestamp = other.timestamp;
                }
                // Items from other are appended after any already present; a new ArrayList
                // replaces the shared empty list first.
                if (!other.items.isEmpty()) {
                    if (thisMessage.items.isEmpty()) {
                        thisMessage.items = new ArrayList<CellInfo>();
                    }
                    thisMessage.items.addAll(other.items);
                }
                if (other.hasCount()) {
                    thisMessage.hasCount = true;
                    thisMessage.count = other.count;
                }
            }
            return builder;
        }

        @Override
        public final ReportBuilder mergeFrom(CodedInputStream input,
                                       ExtensionRegistryLite extensionRegistry) throws IOException {
            return parseFrom(input, extensionRegistry);
        }

        // Builds the parsed message; the uninitialized check reports as a parse error.
        static Report buildParsed(ReportBuilder builder) throws InvalidProtocolBufferException {
            // Turns the uninitialized-message error into a parse error, so callers of parseFrom
            // only need to handle IOException types.
            if (!builder.isInitialized()) {
                UninitializedMessageException exception = newUninitializedMessageException(builder.result);
                throw new InvalidProtocolBufferException(exception.getMessage());
            }
            return builder.buildPartial();
        }

        public final Report build() {
            if (result != null && !isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return buildPartial();
        }

        public final Report buildPartial() {
            if (result == null) {
                throw new IllegalStateException("build() has already been called on this Builder.");
            }
            // Leaves the untouched shared empty list as is and wraps any builder-created list
            // read-only, so the returned report's items cannot be changed.
            if (result.items != Collections.EMPTY_LIST) {
                result.items = Collections.unmodifiableList(result.items);
            }
            Report returnMe = result;
            // After this the builder is spent: clear throws IllegalStateException and setters
            // would dereference null.
            result = null;
            return returnMe;
        }

        /**
         * Reads tags until tag 0 or until input.skipField returns false. Tags follow the protobuf layout,
         * field number << 3 | wire type: 10 = field 1 length-delimited, 16 = field 2 varint, 26 =
         * field 3 length-delimited, 32 = field 4 varint. A singular field seen twice keeps the
         * last value.
         */
        private ReportBuilder parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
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
                        setTimestamp(input.readInt64());
                        break;
                    }
                    case 26: {
                        // Each item is parsed by its own CellInfo builder and built before being
                        // appended, so the list keeps wire order.
                        CellInfo.CellInfoBuilder subBuilder = CellInfo.newBuilder();
                        input.readMessage(subBuilder, extensionRegistry);
                        CellInfo value = subBuilder.build();
                        if (value == null) {
                            throw new NullPointerException();
                        }
                        // Swaps the shared empty list for an ArrayList on the first item; the list
                        // never shrinks inside the builder, so this runs only once.
                        if (result.items.isEmpty()) {
                            result.items = new ArrayList<CellInfo>();
                        }
                        result.items.add(value);
                        break;
                    }
                    case 32: {
                        setCount(input.readInt32());
                        break;
                    }
                }
            }
        }

        // string name = 1;
        private ReportBuilder setName(String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            result.hasName = true;
            result.name = value;
            return this;
        }

        // int64 timestamp = 2;
        private ReportBuilder setTimestamp(long value) {
            // Any long is accepted. The flag is set even for 0, so the field is still written.
            result.hasTimestamp = true;
            result.timestamp = value;
            return this;
        }

        // int32 count = 4;
        private ReportBuilder setCount(int value) {
            // An explicit 0 count is still written because hasCount becomes true.
            result.hasCount = true;
            result.count = value;
            return this;
        }
    }
}
