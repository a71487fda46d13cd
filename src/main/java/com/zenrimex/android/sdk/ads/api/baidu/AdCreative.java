/*
 * Holds one ad creative as an immutable protobuf-lite message and converts it to and from the wire
 * format. It stores six optional singular values, each paired with a has-flag: two enums, a title,
 * icon bytes, a description and a sequence number. It also stores four repeated lists of strings
 * or bytes. The nested Builder owns a mutable instance, which its private setters,
 * mergeFrom(AdCreative) and the tag-driven stream parser fill in, and buildPartial() freezes the
 * lists and hands that instance out. writeTo() and getSerializedSize() walk the fields in
 * field-number order, emitting only the singular fields that are set and every list entry.
 */
package com.zenrimex.android.sdk.ads.api.baidu;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class AdCreative extends GeneratedMessageLite
{
    /**
     * Shared empty message built once in the static initializer; mergeFrom(AdCreative) compares
     * against it by identity to skip merging.
     */
    private static final AdCreative defaultInstance;
    /**
     * Each hasX flag records whether its field was explicitly set. The value alone cannot tell,
     * because an unset field still holds its default (NO_TYPE, empty string, EMPTY bytes, 0). Only
     * the Builder setters flip these flags to true.
     */
    private boolean hasType;
    private AdType2 type;
    private boolean hasInteraction;
    private InteractionType interaction;
    /**
     * Repeated fields start as the shared immutable empty list. The Builder swaps in an ArrayList
     * on the first add, and buildPartial() wraps non-empty lists as unmodifiable, so any code that
     * adds must check isEmpty() first rather than add directly.
     */
    private List<String> imageUrls = Collections.emptyList();
    private boolean hasTitle;
    private String title = "";
    private boolean hasIcon;
    private ByteString icon = ByteString.EMPTY;
    private List<ByteString> thumbnails = Collections.emptyList();
    private List<String> clickUrls = Collections.emptyList();
    private List<String> impressionUrls = Collections.emptyList();
    private boolean hasDescription;
    private String description = "";
    private boolean hasSequence;
    private int sequence = 0;
    /**
     * -1 means the size has not been computed yet. Only getSerializedSize() sets this field and
     * nothing resets it.
     */
    private int memoizedSize = -1;
    
    /**
     * Constructor for builder-owned instances; through initFields() it sets the two enum fields to
     * their zero constants.
     */
    private AdCreative() {
        super();
        this.initFields();
    }
    
    /**
     * Package-visible route to the private no-arg constructor; the char value is ignored and only
     * selects this overload.
     */
    AdCreative(final char c) {
        this();
    }
    
    /**
     * Skips initFields(); only the static initializer uses it, and it calls initFields() itself
     * right after.
     */
    private AdCreative(final byte b) {
    }
    
    public static AdCreative getDefaultInstance() {
        return AdCreative.defaultInstance;
    }

    public AdCreative getDefaultInstanceForType() {
        return getDefaultInstance();
    }
    
    public final boolean hasType() {
        return this.hasType;
    }
    
    /**
     * Returns NO_TYPE when unset, so hasType() is needed to tell an unset type from an explicit
     * NO_TYPE.
     */
    public final AdType2 getType() {
        return this.type;
    }
    
    public final boolean hasInteraction() {
        return this.hasInteraction;
    }
    
    public final InteractionType getInteraction() {
        return this.interaction;
    }
    
    public final List<String> getImageUrlsList() {
        return this.imageUrls;
    }
    
    public final boolean hasTitle() {
        return this.hasTitle;
    }
    
    public final String getTitle() {
        return this.title;
    }
    
    public final boolean hasIcon() {
        return this.hasIcon;
    }
    
    public final ByteString getIcon() {
        return this.icon;
    }
    
    // Returns the entry at the given index.
    public final ByteString getThumbnail(final int n) {
        // Throws IndexOutOfBoundsException for n outside 0..size-1, including any n on an empty
        // list; the same holds for getClickUrl and getImpressionUrl.
        return this.thumbnails.get(n);
    }
    
    // Returns the entry at the given index.
    public final String getClickUrl(final int n) {
        return this.clickUrls.get(n);
    }
    
    public final int getImpressionUrlCount() {
        return this.impressionUrls.size();
    }
    
    // Returns the entry at the given index.
    public final String getImpressionUrl(final int n) {
        return this.impressionUrls.get(n);
    }
    
    public final boolean hasDescription() {
        return this.hasDescription;
    }
    
    public final String getDescription() {
        return this.description;
    }
    
    public final boolean hasSequence() {
        return this.hasSequence;
    }
    
    public final int getSequence() {
        return this.sequence;
    }
    
    // No required fields, so a message is always complete.
    public final boolean isInitialized() {
        return true;
    }
    
    /**
     * Sets only the enum defaults; the string, bytes, int and list fields get theirs from their
     * field initializers, which run even in the byte constructor.
     */
    private void initFields() {
        this.type = AdType2.NO_TYPE;
        this.interaction = InteractionType.NO_INTERACTION;
    }
    
    @Override
    public final void writeTo(final CodedOutputStream output) throws IOException, UnsupportedEncodingException {
        // Computes and caches memoizedSize before any bytes are written; the returned value is
        // discarded.
        this.getSerializedSize();
        if (this.hasType) {
            output.writeEnum(1, this.type.getNumber());
        }
        if (this.hasInteraction) {
            output.writeEnum(2, this.interaction.getNumber());
        }
        // Repeated fields carry no has-flag: one tagged entry is written per element, in list
        // order, and an empty list writes nothing.
        final Iterator<String> iterator = this.imageUrls.iterator();
        while (iterator.hasNext()) {
            output.writeString(3, iterator.next());
        }
        if (this.hasTitle) {
            output.writeString(4, this.title);
        }
        if (this.hasIcon) {
            output.writeBytes(5, this.icon);
        }
        final Iterator<ByteString> iterator2 = this.thumbnails.iterator();
        while (iterator2.hasNext()) {
            output.writeBytes(6, iterator2.next());
        }
        final Iterator<String> iterator3 = this.clickUrls.iterator();
        while (iterator3.hasNext()) {
            output.writeString(7, iterator3.next());
        }
        final Iterator<String> iterator4 = this.impressionUrls.iterator();
        while (iterator4.hasNext()) {
            output.writeString(8, iterator4.next());
        }
        if (this.hasDescription) {
            output.writeString(9, this.description);
        }
        if (this.hasSequence) {
            // A negative sequence is written as a ten-byte varint, because int32 encoding
            // sign-extends it to 64 bits.
            output.writeInt32(10, this.sequence);
        }
    }
    
    @Override
    public final int getSerializedSize() {
        // A cached value is never recomputed, so the size should be requested only once the
        // message is built and no longer changing.
        if (this.memoizedSize != -1) {
            return this.memoizedSize;
        }
        int n = 0;
        if (this.hasType) {
            n += CodedOutputStream.computeEnumSize(1, this.type.getNumber());
        }
        if (this.hasInteraction) {
            n += CodedOutputStream.computeEnumSize(2, this.interaction.getNumber());
        }
        // For each repeated field, payload sizes are summed without tags and one byte per element
        // is added for the tag, since the tags of fields 3 to 8 stay below 128 and fit in a single
        // varint byte. Example: image URLs "ab" and "c" give (1+2)+(1+1) = 5 payload bytes, plus 2
        // tag bytes = 7.
        int n2 = 0;
        final Iterator<String> iterator = this.imageUrls.iterator();
        while (iterator.hasNext()) {
            n2 += CodedOutputStream.computeStringSizeNoTag(iterator.next());
        }
        int n3 = n + n2 + this.imageUrls.size() * 1;
        if (this.hasTitle) {
            n3 += CodedOutputStream.computeStringSize(4, this.title);
        }
        if (this.hasIcon) {
            n3 += CodedOutputStream.computeBytesSize(5, this.icon);
        }
        int n4 = 0;
        final Iterator<ByteString> iterator2 = this.thumbnails.iterator();
        while (iterator2.hasNext()) {
            n4 += CodedOutputStream.computeBytesSizeNoTag(iterator2.next());
        }
        int n5 = n3 + n4 + this.thumbnails.size() * 1;
        int n6 = 0;
        final Iterator<String> iterator3 = this.clickUrls.iterator();
        while (iterator3.hasNext()) {
            n6 += CodedOutputStream.computeStringSizeNoTag(iterator3.next());
        }
        int n7 = n5 + n6 + this.clickUrls.size() * 1;
        int n8 = 0;
        final Iterator<String> iterator4 = this.impressionUrls.iterator();
        while (iterator4.hasNext()) {
            n8 += CodedOutputStream.computeStringSizeNoTag(iterator4.next());
        }
        int n9 = n7 + n8 + this.impressionUrls.size() * 1;
        if (this.hasDescription) {
            n9 += CodedOutputStream.computeStringSize(9, this.description);
        }
        if (this.hasSequence) {
            n9 += CodedOutputStream.computeInt32Size(10, this.sequence);
        }
        // The assignment caches the total and returns it in one step.
        return this.memoizedSize = n9;
    }
    
    /**
     * Each builder starts with its own fresh instance, so builders never share state.
     */
    public static Builder newBuilder() {
        return Builder.create();
    }

    public Builder newBuilderForType() {
        return newBuilder();
    }

    public Builder toBuilder() {
        return newBuilderFrom(this);
    }
    
    /**
     * Copies every set field and appends each list into the new builder; the source message is
     * left unchanged.
     */
    public static Builder newBuilderFrom(final AdCreative adCreative) {
        return Builder.create().mergeFrom(adCreative);
    }
    
    static {
        // Built through the byte constructor and then given its enum defaults; all has-flags stay
        // false and every list is empty, so it serializes to zero bytes.
        defaultInstance = new AdCreative((byte) 0);
        AdCreative.defaultInstance.initFields();
    }
    
    public static final class Builder extends GeneratedMessageLite.Builder<AdCreative, Builder>
    {
        /**
         * The message under construction. Setters write straight into it, and it becomes null once
         * buildPartial() hands it out, after which clear() and buildPartial() throw
         * IllegalStateException.
         */
        private AdCreative result;
        
        @Override
        public final Builder mergeFrom(final CodedInputStream input, final ExtensionRegistryLite extensionRegistry) throws IOException {
            return this.mergeFromStream(input, extensionRegistry);
        }
        
        @Override
        public final Builder clone() {
            // Copies into a fresh builder through mergeFrom(AdCreative), so list contents land in
            // new ArrayLists rather than being shared between the two builders.
            return create().mergeFrom(this.result);
        }

        @Override
        protected AdCreative internalGetResult() {
            return result;
        }

        @Override
        public Builder clear() {
            if (result == null) {
                throw new IllegalStateException("Cannot call clear() after build().");
            }
            // Replaces the instance wholesale, so every has-flag and list returns to its default.
            result = new AdCreative((char) 0);
            return this;
        }

        @Override
        public AdCreative getDefaultInstanceForType() {
            return AdCreative.getDefaultInstance();
        }

        @Override
        public boolean isInitialized() {
            return result.isInitialized();
        }
        
        
        private Builder() {
        }
        
        private static Builder create() {
            final Builder builder = new Builder();
            builder.result = new AdCreative('\0');
            return builder;
        }
        
        public final AdCreative build() {
            // After buildPartial() has run, result is null, so this check is skipped and
            // buildPartial() reports the misuse; isInitialized() always returns true in any case.
            if (this.result != null && !isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return buildPartial();
        }

        public final AdCreative buildPartial() {
            if (this.result == null) {
                throw new IllegalStateException("build() has already been called on this Builder.");
            }
            // Lists are compared by identity with the shared empty list, and any list the builder
            // created gets wrapped, so the built message cannot be changed through its getters.
            if (this.result.imageUrls != Collections.<String>emptyList()) {
                this.result.imageUrls = Collections.unmodifiableList(this.result.imageUrls);
            }
            if (this.result.thumbnails != Collections.<ByteString>emptyList()) {
                this.result.thumbnails = Collections.unmodifiableList(this.result.thumbnails);
            }
            if (this.result.clickUrls != Collections.<String>emptyList()) {
                this.result.clickUrls = Collections.unmodifiableList(this.result.clickUrls);
            }
            if (this.result.impressionUrls != Collections.<String>emptyList()) {
                this.result.impressionUrls = Collections.unmodifiableList(this.result.impressionUrls);
            }
            final AdCreative result = this.result;
            // Dropping the reference means the builder can no longer mutate the message it handed
            // out.
            this.result = null;
            return result;
        }
        
        public final Builder mergeFrom(final AdCreative adCreative) {
            // Merging the default instance changes nothing, because none of its has-flags are set.
            if (adCreative == AdCreative.getDefaultInstance()) {
                return this;
            }
            // A singular field from the argument overwrites this builder's value only when it is
            // set there; unset fields leave the builder untouched.
            if (adCreative.hasType()) {
                this.setType(adCreative.getType());
            }
            if (adCreative.hasInteraction()) {
                this.setInteraction(adCreative.getInteraction());
            }
            // Repeated fields are concatenated with this builder's entries first. Example: the
            // builder holds [a] and the argument holds [b, c], giving [a, b, c].
            if (!adCreative.imageUrls.isEmpty()) {
                // An empty list may be the immutable shared one, so it is swapped for an ArrayList
                // before addAll().
                if (this.result.imageUrls.isEmpty()) {
                    this.result.imageUrls = new ArrayList<String>();
                }
                this.result.imageUrls.addAll(adCreative.imageUrls);
            }
            if (adCreative.hasTitle()) {
                this.setTitle(adCreative.getTitle());
            }
            if (adCreative.hasIcon()) {
                this.setIcon(adCreative.getIcon());
            }
            if (!adCreative.thumbnails.isEmpty()) {
                if (this.result.thumbnails.isEmpty()) {
                    this.result.thumbnails = new ArrayList<ByteString>();
                }
                this.result.thumbnails.addAll(adCreative.thumbnails);
            }
            if (!adCreative.clickUrls.isEmpty()) {
                if (this.result.clickUrls.isEmpty()) {
                    this.result.clickUrls = new ArrayList<String>();
                }
                this.result.clickUrls.addAll(adCreative.clickUrls);
            }
            if (!adCreative.impressionUrls.isEmpty()) {
                if (this.result.impressionUrls.isEmpty()) {
                    this.result.impressionUrls = new ArrayList<String>();
                }
                this.result.impressionUrls.addAll(adCreative.impressionUrls);
            }
            if (adCreative.hasDescription()) {
                this.setDescription(adCreative.getDescription());
            }
            if (adCreative.hasSequence()) {
                this.setSequence(adCreative.getSequence());
            }
            return this;
        }
        
        private Builder mergeFromStream(final CodedInputStream input, final ExtensionRegistryLite extensionRegistry) throws IOException {
            while (true) {
                // readTag() returns 0 at end of input; any other value packs the field number and
                // wire type as number*8+type.
                final int tag = input.readTag();
                switch (tag) {
                    // Tag 0 breaks out of the switch and then out of the loop below, ending the
                    // parse.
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
                    // Tag 8 is field 1 with wire type 0 (varint): 1*8+0. If forNumber() does not
                    // know the enum number, it returns null and the value is dropped, leaving any
                    // earlier type unchanged.
                    case 8: {
                        final AdType2 type = AdType2.forNumber(input.readEnum());
                        if (type != null) {
                            this.setType(type);
                            continue;
                        }
                        continue;
                    }
                    case 16: {
                        final InteractionType interaction = InteractionType.forNumber(input.readEnum());
                        if (interaction != null) {
                            this.setInteraction(interaction);
                            continue;
                        }
                        continue;
                    }
                    // Tag 26 is field 3, length-delimited (3*8+2). Each occurrence appends one
                    // URL, so repeated tags build up in stream order.
                    case 26: {
                        final String imageUrl = input.readString();
                        if (imageUrl == null) {
                            throw new NullPointerException();
                        }
                        if (this.result.imageUrls.isEmpty()) {
                            this.result.imageUrls = new ArrayList<String>();
                        }
                        this.result.imageUrls.add(imageUrl);
                        continue;
                    }
                    // A singular field read again later overwrites the earlier value, so the last
                    // one in the stream wins.
                    case 34: {
                        this.setTitle(input.readString());
                        continue;
                    }
                    case 42: {
                        this.setIcon(input.readBytes());
                        continue;
                    }
                    case 50: {
                        final ByteString thumbnail = input.readBytes();
                        if (thumbnail == null) {
                            throw new NullPointerException();
                        }
                        if (this.result.thumbnails.isEmpty()) {
                            this.result.thumbnails = new ArrayList<ByteString>();
                        }
                        this.result.thumbnails.add(thumbnail);
                        continue;
                    }
                    case 58: {
                        final String clickUrl = input.readString();
                        if (clickUrl == null) {
                            throw new NullPointerException();
                        }
                        if (this.result.clickUrls.isEmpty()) {
                            this.result.clickUrls = new ArrayList<String>();
                        }
                        this.result.clickUrls.add(clickUrl);
                        continue;
                    }
                    case 66: {
                        final String impressionUrl = input.readString();
                        if (impressionUrl == null) {
                            throw new NullPointerException();
                        }
                        if (this.result.impressionUrls.isEmpty()) {
                            this.result.impressionUrls = new ArrayList<String>();
                        }
                        this.result.impressionUrls.add(impressionUrl);
                        continue;
                    }
                    case 74: {
                        this.setDescription(input.readString());
                        continue;
                    }
                    // Tag 80 is field 10 as a varint (10*8+0).
                    case 80: {
                        this.setSequence(input.readInt32());
                        continue;
                    }
                }
                // Reached only from tag 0 or when skipField() returns false.
                break;
            }
            return this;
        }
        
        /**
         * The setters are private, so only merging and parsing can fill a builder; each sets the
         * has-flag together with the value.
         */
        private Builder setType(final AdType2 type) {
            if (type == null) {
                throw new NullPointerException();
            }
            this.result.hasType = true;
            this.result.type = type;
            return this;
        }
        
        private Builder setInteraction(final InteractionType interaction) {
            if (interaction == null) {
                throw new NullPointerException();
            }
            this.result.hasInteraction = true;
            this.result.interaction = interaction;
            return this;
        }
        
        private Builder setTitle(final String title) {
            if (title == null) {
                throw new NullPointerException();
            }
            this.result.hasTitle = true;
            this.result.title = title;
            return this;
        }
        
        private Builder setIcon(final ByteString icon) {
            if (icon == null) {
                throw new NullPointerException();
            }
            this.result.hasIcon = true;
            this.result.icon = icon;
            return this;
        }
        
        private Builder setDescription(final String description) {
            if (description == null) {
                throw new NullPointerException();
            }
            this.result.hasDescription = true;
            this.result.description = description;
            return this;
        }
        
        /**
         * No null check is needed because an int cannot be null, and a zero sequence still counts
         * as set.
         */
        private Builder setSequence(final int sequence) {
            this.result.hasSequence = true;
            this.result.sequence = sequence;
            return this;
        }
    }
    
    /**
     * Each constant carries an index and a wire number, but only the number is stored; writeTo()
     * emits it and forNumber() maps it back.
     */
    public enum AdType2
    {
        NO_TYPE(0, 0), 
        TEXT(1, 1), 
        IMAGE(2, 2), 
        TEXT_ICON(3, 3);
        
        private final int number;
        
        public final int getNumber() {
            return this.number;
        }
        
        /**
         * Returns null for any number outside 0..3, which the parser treats as a value to skip.
         */
        public static AdType2 forNumber(final int n) {
            switch (n) {
                case 0: {
                    return AdType2.NO_TYPE;
                }
                case 1: {
                    return AdType2.TEXT;
                }
                case 2: {
                    return AdType2.IMAGE;
                }
                case 3: {
                    return AdType2.TEXT_ICON;
                }
                default: {
                    return null;
                }
            }
        }
        
        static {
            new Object() {};
        }
        
        private AdType2(final int index, final int number) {
            this.number = number;
        }
    }
    
    public enum InteractionType
    {
        NO_INTERACTION(0, 0), 
        SURFING(1, 1), 
        DOWNLOAD(2, 2);
        
        private final int number;
        
        public final int getNumber() {
            return this.number;
        }
        
        /**
         * Returns null for any number outside 0..2; the parser then leaves interaction unchanged.
         */
        public static InteractionType forNumber(final int n) {
            switch (n) {
                case 0: {
                    return InteractionType.NO_INTERACTION;
                }
                case 1: {
                    return InteractionType.SURFING;
                }
                case 2: {
                    return InteractionType.DOWNLOAD;
                }
                default: {
                    return null;
                }
            }
        }
        
        static {
            new Object() {};
        }
        
        private InteractionType(final int index, final int number) {
            this.number = number;
        }
    }
}
