/*
 * Base for protocol messages that carry no data. isInitialized is always true, writeTo emits
 * nothing and getSerializedSize is 0, so serialization agrees with the stored size. Its Builder
 * owns one message until buildPartial hands it out and nulls the reference. After that, clear,
 * build and buildPartial throw IllegalStateException. Merging from a message is a no-op, and
 * merging from a stream reads and skips fields until the input ends or an end-group tag stops
 * skipField.
 */
package com.zenrimex.android.sdk.ads.api.baidu;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import java.io.IOException;

/**
 * A message of the ad protocol whose fields nothing here reads, so it declares none: it is written
 * as an empty message, and every field met while parsing is skipped.
 */
abstract class EmptyMessage extends GeneratedMessageLite {

    /**
     * No required fields exist, so any instance is complete.
     */
    public final boolean isInitialized() {
        return true;
    }

    @Override
    public final void writeTo(CodedOutputStream output) throws IOException {
    }

    /**
     * Must stay 0 to match writeTo, which writes no bytes.
     */
    @Override
    public final int getSerializedSize() {
        return 0;
    }

    abstract static class Builder<M extends EmptyMessage, B extends Builder<M, B>>
            extends GeneratedMessageLite.Builder<M, B> {
        /**
         * The message under construction; null once buildPartial has handed it out, which marks
         * the builder as spent.
         */
        private M result;

        protected Builder(M result) {
            this.result = result;
        }

        /** A new, empty message of this builder's type. */
        protected abstract M newMessage();

        @SuppressWarnings("unchecked")
        private B self() {
            return (B) this;
        }

        @Override
        protected M internalGetResult() {
            return result;
        }

        @Override
        public B clear() {
            // A spent builder cannot be reset, because its message already belongs to the caller.
            if (result == null) {
                throw new IllegalStateException("Cannot call clear() after build().");
            }
            result = newMessage();
            return self();
        }

        @Override
        public boolean isInitialized() {
            return true;
        }

        public M build() {
            return buildPartial();
        }

        /**
         * Gives away the message and nulls the field, so a second call throws instead of returning
         * a shared instance.
         */
        public M buildPartial() {
            if (result == null) {
                throw new IllegalStateException("build() has already been called on this Builder.");
            }
            M returnMe = result;
            result = null;
            return returnMe;
        }

        @Override
        public B mergeFrom(M other) {
            return self();
        }

        @Override
        public B mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws IOException {
            // readTag gives 0 at end of input, and skipField returns false on an end-group tag.
            // Either stops the loop. For example, input holding field 1 as a varint and then the
            // end of the input gives one skip, then tag 0, then a return.
            while (true) {
                int tag = input.readTag();
                if (tag == 0 || !input.skipField(tag)) {
                    return self();
                }
            }
        }
    }
}
