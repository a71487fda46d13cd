/*
 * Holds one ad record as an immutable protobuf-lite message: an id string, six nested messages
 * (header, click action, device, geo, landing page, format) and an enabled flag, each with a
 * has-flag saying whether it was set. The Builder owns a mutable instance, which its setters,
 * mergeFrom(AdInfo) and the stream parser fill in, and buildPartial() hands that instance out and
 * detaches it. Nested fields are merged rather than replaced, both when merging another AdInfo and
 * when the same field appears more than once in the input. writeTo() and getSerializedSize() emit
 * only fields whose has-flag is set, in field-number order.
 */
package com.zenrimex.android.sdk.ads.api.baidu;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public final class AdInfo extends GeneratedMessageLite
{
    /**
     * Shared empty instance whose nested fields point at their types' default instances;
     * mergeFrom(AdInfo) compares against it by identity to skip work.
     */
    private static final AdInfo defaultInstance;
    private boolean hasId;
    private String id = "";
    /**
     * After construction a nested field is never null, because it starts at its type's default
     * instance; only hasHeader tells whether it was actually set.
     */
    private boolean hasHeader;
    private AdHeader header;
    private boolean hasClickAction;
    private ClickAction clickAction;
    private boolean hasDevice;
    private DeviceInfo device;
    private boolean hasGeo;
    private NetworkInfo2 geo;
    private boolean hasLanding;
    private LandingPage landing;
    private boolean hasFormat;
    private AdFormat format;
    /**
     * enabled defaults to false, so getEnabled() alone cannot tell an unset flag from an explicit
     * false; hasEnabled() can.
     */
    private boolean hasEnabled;
    private boolean enabled = false;
    /**
     * -1 means the size has not been computed yet. Only getSerializedSize() sets this field and
     * nothing resets it.
     */
    private int memoizedSize = -1;
    
    /**
     * Runs initFields() so builder-owned instances never hold null nested fields.
     */
    private AdInfo() {
        super();
        this.initFields();
    }
    
    /**
     * Package-visible route to the private constructor; the char value only selects this overload.
     */
    AdInfo(final char c) {
        this();
    }
    
    /**
     * Leaves the nested fields null until the static initializer calls initFields() on the result.
     */
    private AdInfo(final byte b) {
    }
    
    public static AdInfo getDefaultInstance() {
        return AdInfo.defaultInstance;
    }

    public AdInfo getDefaultInstanceForType() {
        return getDefaultInstance();
    }
    
    public final boolean hasId() {
        return this.hasId;
    }
    
    public final String getId() {
        return this.id;
    }
    
    public final boolean hasHeader() {
        return this.hasHeader;
    }
    
    /**
     * Returns AdHeader's default instance when unset, never null; the other nested getters behave
     * the same way.
     */
    public final AdHeader getHeader() {
        return this.header;
    }
    
    public final boolean hasClickAction() {
        return this.hasClickAction;
    }
    
    public final ClickAction getClickAction() {
        return this.clickAction;
    }
    
    public final boolean hasDevice() {
        return this.hasDevice;
    }
    
    public final DeviceInfo getDevice() {
        return this.device;
    }
    
    public final boolean hasGeo() {
        return this.hasGeo;
    }
    
    public final NetworkInfo2 getGeo() {
        return this.geo;
    }
    
    public final boolean hasLanding() {
        return this.hasLanding;
    }
    
    public final LandingPage getLanding() {
        return this.landing;
    }
    
    public final boolean hasFormat() {
        return this.hasFormat;
    }
    
    public final AdFormat getFormat() {
        return this.format;
    }
    
    public final boolean hasEnabled() {
        return this.hasEnabled;
    }
    
    public final boolean getEnabled() {
        return this.enabled;
    }
    
    // No required fields, so a message is always complete.
    public final boolean isInitialized() {
        return true;
    }
    
    /**
     * Each nested field points at its own type's shared default instance, not at a copy.
     */
    private void initFields() {
        this.header = AdHeader.getDefaultInstance();
        this.clickAction = ClickAction.getDefaultInstance();
        this.device = DeviceInfo.getDefaultInstance();
        this.geo = NetworkInfo2.getDefaultInstance();
        this.landing = LandingPage.getDefaultInstance();
        this.format = AdFormat.getDefaultInstance();
    }
    
    @Override
    public final void writeTo(final CodedOutputStream output) throws IOException, UnsupportedEncodingException {
        // Fills memoizedSize before writing; the return value is not used.
        this.getSerializedSize();
        if (this.hasId) {
            output.writeString(1, this.id);
        }
        if (this.hasHeader) {
            // Nested messages are written length-delimited: the tag, then the sub-message's byte
            // size, then its bytes.
            output.writeMessage(2, this.header);
        }
        if (this.hasClickAction) {
            output.writeMessage(3, this.clickAction);
        }
        if (this.hasDevice) {
            output.writeMessage(4, this.device);
        }
        if (this.hasGeo) {
            output.writeMessage(5, this.geo);
        }
        if (this.hasLanding) {
            output.writeMessage(6, this.landing);
        }
        if (this.hasFormat) {
            output.writeMessage(7, this.format);
        }
        // A false value is still written whenever hasEnabled is set, costing two bytes.
        if (this.hasEnabled) {
            output.writeBool(8, this.enabled);
        }
    }
    
    @Override
    public final int getSerializedSize() {
        // The size is cached after the first call and never recomputed, so it should be taken only
        // on a built message.
        if (this.memoizedSize != -1) {
            return this.memoizedSize;
        }
        // Example: with only id "x" and enabled true set, computeStringSize gives 1 tag + 1 length
        // + 1 byte = 3 and computeBoolSize gives 1 tag + 1 value = 2, for a total of 5.
        int n = 0;
        if (this.hasId) {
            n += CodedOutputStream.computeStringSize(1, this.id);
        }
        if (this.hasHeader) {
            // Each nested field adds its tag byte, a varint length and the sub-message's own
            // serialized size.
            n += CodedOutputStream.computeMessageSize(2, this.header);
        }
        if (this.hasClickAction) {
            n += CodedOutputStream.computeMessageSize(3, this.clickAction);
        }
        if (this.hasDevice) {
            n += CodedOutputStream.computeMessageSize(4, this.device);
        }
        if (this.hasGeo) {
            n += CodedOutputStream.computeMessageSize(5, this.geo);
        }
        if (this.hasLanding) {
            n += CodedOutputStream.computeMessageSize(6, this.landing);
        }
        if (this.hasFormat) {
            n += CodedOutputStream.computeMessageSize(7, this.format);
        }
        if (this.hasEnabled) {
            n += CodedOutputStream.computeBoolSize(8, this.enabled);
        }
        return this.memoizedSize = n;
    }
    
    public static Builder newBuilder() {
        return Builder.create();
    }

    public Builder newBuilderForType() {
        return newBuilder();
    }

    public Builder toBuilder() {
        // Copies the set fields into a fresh builder. Because that builder starts with every
        // has-flag false, nested messages are taken by reference rather than copied.
        return newBuilder().mergeFrom(this);
    }
    
    static {
        // Built without initFields() and initialized here, so the default instance's nested fields
        // are the other types' default instances.
        defaultInstance = new AdInfo((byte) 0);
        AdInfo.defaultInstance.initFields();
    }
    
    public static final class Builder extends GeneratedMessageLite.Builder<AdInfo, Builder>
    {
        /**
         * Becomes null once buildPartial() returns it, and any later setter, merge, clear() or
         * build on this builder then fails.
         */
        private AdInfo result;
        
        @Override
        public final Builder mergeFrom(final CodedInputStream input, final ExtensionRegistryLite extensionRegistry) throws IOException {
            return this.mergeFromStream(input, extensionRegistry);
        }
        
        @Override
        public final Builder clone() {
            // Creates a separate builder by merging the current state into it; nested messages are
            // shared by reference, not copied.
            return create().mergeFrom(this.result);
        }

        public final Builder mergeFrom(final AdInfo other) {
            final Builder create = this;
            final AdInfo result = other;
            // Merging the default instance is a no-op.
            if (result != AdInfo.getDefaultInstance()) {
                if (result.hasId()) {
                    create.setId(result.getId());
                }
                if (result.hasHeader()) {
                    final AdHeader header = result.getHeader();
                    // When this builder already holds a non-default header, the two headers are
                    // merged field by field through a header builder seeded with the current
                    // value; otherwise the incoming header is taken by reference. Example: if the
                    // current header sets only field A and the other sets only B, the result has
                    // both. The five nested fields below follow the same pattern.
                    if (create.result.hasHeader() && create.result.header != AdHeader.getDefaultInstance()) {
                        create.result.header = AdHeader.newBuilderFrom(create.result.header).mergeFrom(header).buildPartial();
                    }
                    else {
                        create.result.header = header;
                    }
                    // Set even when the incoming header is the default instance, because
                    // other.hasHeader() was true.
                    create.result.hasHeader = true;
                }
                if (result.hasClickAction()) {
                    final ClickAction clickAction = result.getClickAction();
                    if (create.result.hasClickAction() && create.result.clickAction != ClickAction.getDefaultInstance()) {
                        create.result.clickAction = ClickAction.newBuilderFrom(create.result.clickAction).mergeFrom(clickAction).buildPartial();
                    }
                    else {
                        create.result.clickAction = clickAction;
                    }
                    create.result.hasClickAction = true;
                }
                if (result.hasDevice()) {
                    final DeviceInfo device = result.getDevice();
                    if (create.result.hasDevice() && create.result.device != DeviceInfo.getDefaultInstance()) {
                        create.result.device = DeviceInfo.newBuilderFrom(create.result.device).mergeFrom(device).buildPartial();
                    }
                    else {
                        create.result.device = device;
                    }
                    create.result.hasDevice = true;
                }
                if (result.hasGeo()) {
                    final NetworkInfo2 geo = result.getGeo();
                    if (create.result.hasGeo() && create.result.geo != NetworkInfo2.getDefaultInstance()) {
                        create.result.geo = NetworkInfo2.newBuilder(create.result.geo).mergeFrom(geo).buildPartial();
                    }
                    else {
                        create.result.geo = geo;
                    }
                    create.result.hasGeo = true;
                }
                if (result.hasLanding()) {
                    final LandingPage landing = result.getLanding();
                    if (create.result.hasLanding() && create.result.landing != LandingPage.getDefaultInstance()) {
                        create.result.landing = LandingPage.newBuilderFrom(create.result.landing).mergeFrom(landing).buildPartial();
                    }
                    else {
                        create.result.landing = landing;
                    }
                    create.result.hasLanding = true;
                }
                if (result.hasFormat()) {
                    final AdFormat format = result.getFormat();
                    if (create.result.hasFormat() && create.result.format != AdFormat.getDefaultInstance()) {
                        create.result.format = AdFormat.newBuilderFrom(create.result.format).mergeFrom(format).buildPartial();
                    }
                    else {
                        create.result.format = format;
                    }
                    create.result.hasFormat = true;
                }
                // A scalar overwrites this builder's value only when it is set in the other
                // message.
                if (result.hasEnabled()) {
                    create.setEnabled(result.getEnabled());
                }
            }
            return create;
        }

        @Override
        protected AdInfo internalGetResult() {
            return result;
        }

        @Override
        public Builder clear() {
            if (result == null) {
                throw new IllegalStateException("Cannot call clear() after build().");
            }
            result = new AdInfo((char) 0);
            return this;
        }

        @Override
        public AdInfo getDefaultInstanceForType() {
            return AdInfo.getDefaultInstance();
        }

        @Override
        public boolean isInitialized() {
            return result.isInitialized();
        }
        
        
        private Builder() {
        }
        
        private static Builder create() {
            final Builder builder = new Builder();
            builder.result = new AdInfo('\0');
            return builder;
        }
        
        public final AdInfo build() {
            // isInitialized() always returns true, so this branch never throws. Only the null
            // check in buildPartial() can fail.
            if (this.result != null && !isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return buildPartial();
        }

        public final AdInfo buildPartial() {
            if (this.result == null) {
                throw new IllegalStateException("build() has already been called on this Builder.");
            }
            final AdInfo result = this.result;
            this.result = null;
            return result;
        }
        
        private Builder mergeFromStream(final CodedInputStream input, final ExtensionRegistryLite extensionRegistry) throws IOException {
            while (true) {
                // A tag is field number*8 + wire type, and 0 means end of input.
                final int tag = input.readTag();
                switch (tag) {
                    case 0: {
                        break;
                    }
                    default: {
                        // For any other tag, reading goes on when input.skipField(tag) returns
                        // true and stops otherwise.
                        if (input.skipField(tag)) {
                            continue;
                        }
                        break;
                    }
                    // Tag 10 is field 1, length-delimited (1*8+2).
                    case 10: {
                        this.setId(input.readString());
                        continue;
                    }
                    // Tag 18 is field 2 (2*8+2). A header read earlier seeds the builder, so
                    // readMessage() merges the new bytes into it instead of replacing it, and two
                    // header entries in the stream therefore combine their fields. Tags 26 to 58
                    // handle the other nested fields the same way.
                    case 18: {
                        final AdHeader.Builder headerBuilder = AdHeader.newBuilder();
                        if (this.result.hasHeader()) {
                            headerBuilder.mergeFrom(this.result.getHeader());
                        }
                        input.readMessage(headerBuilder, extensionRegistry);
                        final AdHeader header = headerBuilder.buildPartial();
                        if (header == null) {
                            throw new NullPointerException();
                        }
                        this.result.hasHeader = true;
                        this.result.header = header;
                        continue;
                    }
                    case 26: {
                        final ClickAction.Builder clickActionBuilder = ClickAction.newBuilder();
                        if (this.result.hasClickAction()) {
                            clickActionBuilder.mergeFrom(this.result.getClickAction());
                        }
                        input.readMessage(clickActionBuilder, extensionRegistry);
                        final ClickAction clickAction = clickActionBuilder.buildPartial();
                        if (clickAction == null) {
                            throw new NullPointerException();
                        }
                        this.result.hasClickAction = true;
                        this.result.clickAction = clickAction;
                        continue;
                    }
                    case 34: {
                        final DeviceInfo.Builder deviceBuilder = DeviceInfo.newBuilder();
                        if (this.result.hasDevice()) {
                            deviceBuilder.mergeFrom(this.result.getDevice());
                        }
                        input.readMessage(deviceBuilder, extensionRegistry);
                        final DeviceInfo device = deviceBuilder.buildPartial();
                        if (device == null) {
                            throw new NullPointerException();
                        }
                        this.result.hasDevice = true;
                        this.result.device = device;
                        continue;
                    }
                    case 42: {
                        final NetworkInfo2.NetworkInfo2Builder geoBuilder = NetworkInfo2.newBuilder();
                        if (this.result.hasGeo()) {
                            geoBuilder.mergeFrom(this.result.getGeo());
                        }
                        input.readMessage(geoBuilder, extensionRegistry);
                        final NetworkInfo2 geo = geoBuilder.buildPartial();
                        if (geo == null) {
                            throw new NullPointerException();
                        }
                        this.result.hasGeo = true;
                        this.result.geo = geo;
                        continue;
                    }
                    case 50: {
                        final LandingPage.Builder landingBuilder = LandingPage.newBuilder();
                        if (this.result.hasLanding()) {
                            landingBuilder.mergeFrom(this.result.getLanding());
                        }
                        input.readMessage(landingBuilder, extensionRegistry);
                        final LandingPage landing = landingBuilder.buildPartial();
                        if (landing == null) {
                            throw new NullPointerException();
                        }
                        this.result.hasLanding = true;
                        this.result.landing = landing;
                        continue;
                    }
                    case 58: {
                        final AdFormat.Builder formatBuilder = AdFormat.newBuilder();
                        if (this.result.hasFormat()) {
                            formatBuilder.mergeFrom(this.result.getFormat());
                        }
                        input.readMessage(formatBuilder, extensionRegistry);
                        final AdFormat format = formatBuilder.buildPartial();
                        if (format == null) {
                            throw new NullPointerException();
                        }
                        this.result.hasFormat = true;
                        this.result.format = format;
                        continue;
                    }
                    // Tag 64 is field 8 as a varint (8*8+0).
                    case 64: {
                        this.setEnabled(input.readBool());
                        continue;
                    }
                }
                // Reached on tag 0 or when skipField() returns false.
                break;
            }
            return this;
        }
        
        /**
         * Rejects null, so hasId never pairs with a null id.
         */
        public final Builder setId(final String id) {
            if (id == null) {
                throw new NullPointerException();
            }
            this.result.hasId = true;
            this.result.id = id;
            return this;
        }
        
        /**
         * Replaces any current header outright instead of merging, and sets hasHeader even if the
         * built header is empty; the other builder-taking setters below behave the same way.
         */
        public final Builder setHeader(final AdHeader.Builder builder) {
            this.result.hasHeader = true;
            this.result.header = builder.build();
            return this;
        }
        
        public final Builder setClickAction(final ClickAction.Builder builder) {
            this.result.hasClickAction = true;
            this.result.clickAction = builder.build();
            return this;
        }
        
        public final Builder setDevice(final DeviceInfo.Builder builder) {
            this.result.hasDevice = true;
            this.result.device = builder.build();
            return this;
        }
        
        public final Builder setGeo(final NetworkInfo2.NetworkInfo2Builder builder) {
            this.result.hasGeo = true;
            this.result.geo = builder.build();
            return this;
        }
        
        public final Builder setLanding(final LandingPage.Builder builder) {
            this.result.hasLanding = true;
            this.result.landing = builder.build();
            return this;
        }
        
        public final Builder setFormat(final AdFormat.Builder builder) {
            this.result.hasFormat = true;
            this.result.format = builder.build();
            return this;
        }
        
        /**
         * Private, so only the parser and the merge in mergeFrom(AdInfo) set enabled.
         */
        private Builder setEnabled(final boolean enabled) {
            // Sets the flag even when the value is false, so a false read from the stream still
            // counts as present.
            this.result.hasEnabled = true;
            this.result.enabled = enabled;
            return this;
        }
    }
}
