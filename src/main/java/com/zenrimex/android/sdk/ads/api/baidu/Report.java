package com.zenrimex.android.sdk.ads.api.baidu;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Message with a name, a timestamp, a repeated list of CellInfo and a count. Each singular field
 * has its own has-flag. Only flagged fields are written or counted, so a field explicitly set to
 * its default value is still sent.
 */
public final class Report extends com.a.a.f {

    /**
     * Fresh message: every field at its default, no has-flag set, and -1 marking the size as not
     * yet computed.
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

    /**
     * Gives the builder a new empty message to fill, separate from the shared default instance.
     */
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
     * Shared empty instance. Builders compare against it by identity to skip copying when nothing
     * is set.
     */
    private static final Report DEFAULT_INSTANCE = new Report((byte) 0);

    public static Report getDefaultInstance() {
        return DEFAULT_INSTANCE;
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

    public int getItemsCount() {
        return items.size();
    }

    public CellInfo getItems(int index) {
        return items.get(0);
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

    public static boolean isInitialized() {
        return true;
    }

    /**
     * Writes set fields in field-number order, one entry per list element. The size is computed
     * first so its cache is filled before any output.
     */
    @Override
    public final void a(com.a.a.d output) throws com.a.a.d.a_2,
            UnsupportedEncodingException {
        b();
        if (hasName) {
            output.a(1, name);
        }
        if (hasTimestamp) {
            output.a(2, timestamp);
        }
        for (CellInfo element : items) {
            output.a(3, element);
        }
        if (hasCount) {
            output.b(4, count);
        }
    }

    private int memoizedSerializedSize;

    /**
     * Computes the encoded size once and caches it, with -1 meaning not computed. The message has
     * no setters and the builder drops its reference at build, so the cached value stays valid.
     */
    @Override
    public final int b() {
        int size = memoizedSerializedSize;
        if (size != -1) {
            return size;
        }

        size = 0;
        if (hasName) {
            size += com.a.a.d.b(1, name);
        }
        if (hasTimestamp) {
            size += com.a.a.d.b(2, timestamp);
        }
        for (CellInfo element : items) {
            size += com.a.a.d.b(3, element);
        }
        if (hasCount) {
            size += com.a.a.d.e(4, count);
        }
        memoizedSerializedSize = size;
        return size;
    }

    /**
     * Parses a whole message from the stream. Fields missing from the input keep their defaults,
     * with has-flags false.
     */
    public static Report parseFrom(InputStream input) throws IOException {
        com.a.a.a_2.a_3 builder = ReportBuilder.newBuilderInstance();
        com.a.a.c codedInput = com.a.a.c.a(input);
        builder.a(codedInput, com.a.a.e.a());
        codedInput.a(0);
        return ReportBuilder.buildParsed((ReportBuilder) builder);
    }

    /**
     * Fills one Report and hands it over once. After buildParsed the builder holds null and cannot
     * be reused.
     */
    public static final class ReportBuilder extends com.a.a.f.a_2 {
        private Report result;

        private ReportBuilder() {
        }

        private static ReportBuilder newBuilderInstance() {
            ReportBuilder builder = new ReportBuilder();
            builder.result = new Report((char) 0);
            return builder;
        }

        /**
         * Copies the current contents into a new builder. Items go into a new ArrayList, so the
         * two builders don't share list storage. This only works before building, because result
         * is null afterwards.
         */
        @Override
        public final com.a.a.f.a_2 b() {
            ReportBuilder builder = newBuilderInstance();
            Report other = result;
            Report thisMessage = builder.result;
            if (other != getDefaultInstance()) {
                if (other.hasName()) {
                    thisMessage.hasName = true;
                    thisMessage.name = other.name;
                }
                if (other.hasTimestamp()) {
                    thisMessage.hasTimestamp = true;
                    thisMessage.timestamp = other.timestamp;
                }
                // The shared empty list from the constructor rejects add, so a mutable list is
                // swapped in before copying.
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
        public final com.a.a.a_2.a_3 a(com.a.a.c input,
                                       com.a.a.e extensionRegistry) throws IOException {
            return parseFrom(input, extensionRegistry);
        }

        @Override
        public final com.a.a.i.a_2 b(com.a.a.c input,
                                     com.a.a.e extensionRegistry) throws IOException {
            return parseFrom(input, extensionRegistry);
        }

        // Builds the parsed message; the uninitialized check reports as a parse error.
        static Report buildParsed(ReportBuilder builder) throws com.a.a.h {
            if (!Report.isInitialized()) {
                com.a.a.j exception = new com.a.a.j();
                throw new com.a.a.h(exception.getMessage());
            }
            if (builder.result == null) {
                throw new IllegalStateException("build() has already been called on this Builder.");
            }
            // Identity test: a list that is still the shared empty list is left alone. A list
            // filled during parsing is wrapped read-only so the built message can't be changed
            // through it.
            if (builder.result.items != Collections.EMPTY_LIST) {
                builder.result.items = Collections.unmodifiableList(builder.result.items);
            }
            Report returnMe = builder.result;
            // Clearing the reference makes a second build throw IllegalStateException instead of
            // returning the same object twice.
            builder.result = null;
            return returnMe;
        }

        /**
         * Reads tags until tag 0 or until input.b returns false. Tags follow the protobuf layout,
         * field number << 3 | wire type: 10 = field 1 length-delimited, 16 = field 2 varint, 26 =
         * field 3 length-delimited, 32 = field 4 varint. A singular field seen twice keeps the
         * last value.
         */
        private ReportBuilder parseFrom(com.a.a.c input, com.a.a.e extensionRegistry)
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
                    case 10: {
                        setName(input.f());
                        break;
                    }
                    case 16: {
                        setTimestamp(input.c());
                        break;
                    }
                    // Each tag-26 entry is one CellInfo, appended in input order.
                    case 26: {
                        CellInfo.CellInfoBuilder subBuilder = CellInfo.newBuilder();
                        input.a(subBuilder, extensionRegistry);
                        CellInfo value = subBuilder.build();
                        if (value == null) {
                            throw new NullPointerException();
                        }
                        // The first element replaces the immutable shared empty list with an
                        // ArrayList.
                        if (result.items.isEmpty()) {
                            result.items = new ArrayList<CellInfo>();
                        }
                        result.items.add(value);
                        break;
                    }
                    case 32: {
                        setCount(input.h());
                        break;
                    }
                }
            }
        }

        // string name = 1;
        private ReportBuilder setName(String value) {
            // Null is rejected. An empty string is accepted and still marks the field present.
            if (value == null) {
                throw new NullPointerException();
            }
            result.hasName = true;
            result.name = value;
            return this;
        }

        // int64 timestamp = 2;
        private ReportBuilder setTimestamp(long value) {
            result.hasTimestamp = true;
            result.timestamp = value;
            return this;
        }

        // int32 count = 4;
        private ReportBuilder setCount(int value) {
            result.hasCount = true;
            result.count = value;
            return this;
        }
    }
}
