/*
 * Holds the pick-first load-balancing configuration, a single boolean saying whether to shuffle
 * the address list, as an immutable protobuf message with a mutable Builder. Data comes in through
 * PARSER or the static parseFrom overloads, which fill a Builder by reading tags from the stream
 * and then call buildPartial; it goes out through writeTo and getSerializedSize. The Builder
 * records in bitField0_ which fields were set, and buildPartial copies only those into the new
 * message. Size, hash code and initialization state are cached in memo fields, which holds because
 * a built message is never changed afterwards.
 */
package com.misario.shaded.grpc.xds.shaded.io.envoyproxy.envoy.extensions.load_balancing_policies.pick_first.v3;

public final class PickFirst extends com.misario.shaded.protobuf.GeneratedMessageV3 implements
        PickFirstOrBuilder {
    private static final long serialVersionUID = 0L;

    private PickFirst(com.misario.shaded.protobuf.GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }
    private PickFirst() {
    }

    @java.lang.Override
    @SuppressWarnings({"unused"})
    protected java.lang.Object newInstance(
            UnusedPrivateParameter unused) {
        // The runtime uses this hook to create blank instances; the field starts at its default
        // false.
        return new PickFirst();
    }

    public static final com.misario.shaded.protobuf.Descriptors.Descriptor
    getDescriptor() {
        return PickFirstProto.internal_static_envoy_extensions_load_balancing_policies_pick_first_v3_PickFirst_descriptor;
    }

    @java.lang.Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        return PickFirstProto.internal_static_envoy_extensions_load_balancing_policies_pick_first_v3_PickFirst_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        PickFirst.class, PickFirst.Builder.class);
    }

    public static final int SHUFFLE_ADDRESS_LIST_FIELD_NUMBER = 1;
    /**
     * With proto3 semantics false is both the default and the unset state, so the message cannot
     * tell an explicit false from an absent field.
     */
    private boolean shuffleAddressList_ = false;

    /**
     * <code>bool shuffle_address_list = 1;</code>
     *
     * @return The shuffleAddressList.
     */
    @java.lang.Override
    public boolean getShuffleAddressList() {
        return shuffleAddressList_;
    }

    /**
     * -1 means not yet checked, 1 initialized, 0 not initialized; nothing in this class stores 0.
     */
    private byte memoizedIsInitialized = -1;

    @java.lang.Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) {
            return true;
        }
        if (isInitialized == 0) {
            return false;
        }

        // The message has no required fields, so the first check always succeeds and caches 1.
        memoizedIsInitialized = 1;
        return true;
    }

    @java.lang.Override
    public void writeTo(com.misario.shaded.protobuf.CodedOutputStream output)
            throws java.io.IOException {
        // Only true is written, so a message left at its default serializes to just its unknown
        // fields, or to zero bytes if there are none.
        if (shuffleAddressList_ != false) {
            output.writeBool(1, shuffleAddressList_);
        }
        getUnknownFields().writeTo(output);
    }

    @java.lang.Override
    public int getSerializedSize() {
        // -1 means the size has not been computed; after the first call the cached value is
        // returned, since the contents cannot change.
        int size = memoizedSize;
        if (size != -1) {
            return size;
        }

        size = 0;
        if (shuffleAddressList_ != false) {
            // For true this adds 2 bytes: 1 for the tag of field 1 and 1 for the varint value.
            size += com.misario.shaded.protobuf.CodedOutputStream
                    .computeBoolSize(1, shuffleAddressList_);
        }
        size += getUnknownFields().getSerializedSize();
        memoizedSize = size;
        return size;
    }

    @java.lang.Override
    public boolean equals(final java.lang.Object obj) {
        if (obj == this) {
            return true;
        }
        // Objects of other types fall back to the superclass comparison instead of returning false
        // outright.
        if (!(obj instanceof PickFirst)) {
            return super.equals(obj);
        }
        PickFirst other = (PickFirst) obj;

        // Equal messages must agree both on the flag and on any preserved unknown fields.
        if (getShuffleAddressList()
                != other.getShuffleAddressList()) {
            return false;
        }
        if (!getUnknownFields().equals(other.getUnknownFields())) {
            return false;
        }
        return true;
    }

    @java.lang.Override
    public int hashCode() {
        // 0 marks the hash as not yet computed; if a computed hash is itself 0, it is recalculated
        // on each call, which gives the same result.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // Mixes in the descriptor, the field number, the flag and the unknown fields, each
        // multiplied by a different prime, so messages that differ in any of them are likely to
        // hash apart.
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        hash = (37 * hash) + SHUFFLE_ADDRESS_LIST_FIELD_NUMBER;
        hash = (53 * hash) + com.misario.shaded.protobuf.Internal.hashBoolean(
                getShuffleAddressList());
        hash = (29 * hash) + getUnknownFields().hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * Every parseFrom overload goes through PARSER, so buffers, byte strings and arrays all follow
     * the same tag loop in Builder.mergeFrom.
     */
    public static PickFirst parseFrom(
            java.nio.ByteBuffer data)
            throws com.misario.shaded.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static PickFirst parseFrom(
            java.nio.ByteBuffer data,
            com.misario.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.misario.shaded.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static PickFirst parseFrom(
            com.misario.shaded.protobuf.ByteString data)
            throws com.misario.shaded.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static PickFirst parseFrom(
            com.misario.shaded.protobuf.ByteString data,
            com.misario.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.misario.shaded.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static PickFirst parseFrom(byte[] data)
            throws com.misario.shaded.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static PickFirst parseFrom(
            byte[] data,
            com.misario.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.misario.shaded.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static PickFirst parseFrom(java.io.InputStream input)
            throws java.io.IOException {
        // Stream variants route through parseWithIOException so that I/O failures surface as
        // IOException and are not wrapped as protocol errors.
        return com.misario.shaded.protobuf.GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static PickFirst parseFrom(
            java.io.InputStream input,
            com.misario.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return com.misario.shaded.protobuf.GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static PickFirst parseDelimitedFrom(java.io.InputStream input)
            throws java.io.IOException {
        // The delimited form first reads a varint length and then parses only that many bytes, so
        // several messages can share one stream.
        return com.misario.shaded.protobuf.GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }

    public static PickFirst parseDelimitedFrom(
            java.io.InputStream input,
            com.misario.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return com.misario.shaded.protobuf.GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static PickFirst parseFrom(
            com.misario.shaded.protobuf.CodedInputStream input)
            throws java.io.IOException {
        return com.misario.shaded.protobuf.GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static PickFirst parseFrom(
            com.misario.shaded.protobuf.CodedInputStream input,
            com.misario.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return com.misario.shaded.protobuf.GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @java.lang.Override
    public Builder newBuilderForType() {
        return newBuilder();
    }

    public static Builder newBuilder() {
        // A fresh Builder starts at the default values, so toBuilder on the default instance skips
        // the merge.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static Builder newBuilder(PickFirst prototype) {
        // Merging into a fresh builder copies only non-default values, which for this message
        // means the flag when it is true, plus unknown fields.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    @java.lang.Override
    public Builder toBuilder() {
        // The default instance holds nothing to copy, so a bare Builder is returned instead of
        // merging it.
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    @java.lang.Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
        // The parent is told of changes so that an enclosing builder can refresh its cached copy
        // of this message.
        Builder builder = new Builder(parent);
        return builder;
    }

    /**
     * Protobuf type {@code envoy.extensions.load_balancing_policies.pick_first.v3.PickFirst}
     */
    public static final class Builder extends
            com.misario.shaded.protobuf.GeneratedMessageV3.Builder<Builder> implements
            PickFirstOrBuilder {
        public static final com.misario.shaded.protobuf.Descriptors.Descriptor
        getDescriptor() {
            return PickFirstProto.internal_static_envoy_extensions_load_balancing_policies_pick_first_v3_PickFirst_descriptor;
        }

        @java.lang.Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return PickFirstProto.internal_static_envoy_extensions_load_balancing_policies_pick_first_v3_PickFirst_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            PickFirst.class, PickFirst.Builder.class);
        }

        // Construct using com.misario.shaded.grpc.xds.shaded.io.envoyproxy
        // .envoy.extensions.load_balancing_policies.pick_first.v3.PickFirst.newBuilder()
        private Builder() {

        }

        private Builder(
                BuilderParent parent) {
            super(parent);

        }

        @java.lang.Override
        public Builder clear() {
            super.clear();
            // Clearing the presence bits makes the next buildPartial skip copying, so the built
            // message keeps its default false.
            bitField0_ = 0;
            shuffleAddressList_ = false;
            return this;
        }

        @java.lang.Override
        public com.misario.shaded.protobuf.Descriptors.Descriptor
        getDescriptorForType() {
            return PickFirstProto.internal_static_envoy_extensions_load_balancing_policies_pick_first_v3_PickFirst_descriptor;
        }

        @java.lang.Override
        public PickFirst getDefaultInstanceForType() {
            return PickFirst.getDefaultInstance();
        }

        @java.lang.Override
        public PickFirst build() {
            // isInitialized always returns true here, so build never throws and behaves like
            // buildPartial.
            PickFirst result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @java.lang.Override
        public PickFirst buildPartial() {
            PickFirst result = new PickFirst(this);
            // When no bit is set the copy step is skipped, since the new message already holds the
            // defaults.
            if (bitField0_ != 0) {
                buildPartial0(result);
            }
            onBuilt();
            return result;
        }

        private void buildPartial0(PickFirst result) {
            int from_bitField0_ = bitField0_;
            // Bit 0x1 belongs to shuffle_address_list; it is set by the setter and by parsing, and
            // removed by clear and clearShuffleAddressList.
            if (((from_bitField0_ & 0x00000001) != 0)) {
                result.shuffleAddressList_ = shuffleAddressList_;
            }
        }

        @java.lang.Override
        public Builder clone() {
            return super.clone();
        }

        @java.lang.Override
        public Builder setField(
                com.misario.shaded.protobuf.Descriptors.FieldDescriptor field,
                Object value) {
            return super.setField(field, value);
        }

        @java.lang.Override
        public Builder clearField(
                com.misario.shaded.protobuf.Descriptors.FieldDescriptor field) {
            return super.clearField(field);
        }

        @java.lang.Override
        public Builder clearOneof(
                com.misario.shaded.protobuf.Descriptors.OneofDescriptor oneof) {
            return super.clearOneof(oneof);
        }

        @java.lang.Override
        public Builder setRepeatedField(
                com.misario.shaded.protobuf.Descriptors.FieldDescriptor field,
                int index, Object value) {
            return super.setRepeatedField(field, index, value);
        }

        @java.lang.Override
        public Builder addRepeatedField(
                com.misario.shaded.protobuf.Descriptors.FieldDescriptor field,
                Object value) {
            return super.addRepeatedField(field, value);
        }

        @java.lang.Override
        public Builder mergeFrom(com.misario.shaded.protobuf.Message other) {
            // Another PickFirst uses the typed merge below; any other message falls back to the
            // reflective merge, which matches fields by descriptor.
            if (other instanceof PickFirst) {
                return mergeFrom((PickFirst) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(PickFirst other) {
            // Compares by identity, not equals, as a fast path; a different instance equal to the
            // default still runs the merge below, which changes nothing.
            if (other == PickFirst.getDefaultInstance()) {
                return this;
            }
            // Only true is copied, so merging a message whose flag is false never resets a flag
            // this builder already set to true.
            if (other.getShuffleAddressList()
                    != false) {
                setShuffleAddressList(other.getShuffleAddressList());
            }
            // Unknown fields from the other message are merged in, so data from newer fields
            // survives a round trip.
            this.mergeUnknownFields(other.getUnknownFields());
            onChanged();
            return this;
        }

        @java.lang.Override
        public final boolean isInitialized() {
            return true;
        }

        @java.lang.Override
        public Builder mergeFrom(
                com.misario.shaded.protobuf.CodedInputStream input,
                com.misario.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            // The registry is checked eagerly so that a null one fails before any bytes are
            // consumed.
            if (extensionRegistry == null) {
                throw new java.lang.NullPointerException();
            }
            try {
                boolean done = false;
                while (!done) {
                    // Each tag packs field number and wire type as (number << 3) | type, and
                    // readTag returns 0 at end of input.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        // 8 is (1 << 3) | 0, field 1 as a varint; the same field arriving with
                        // another wire type goes to the default branch.
                        case 8: {
                            shuffleAddressList_ = input.readBool();
                            bitField0_ |= 0x00000001;
                            break;
                        } // case 8
                        default: {
                            // parseUnknownField keeps unrecognised fields in the unknown set and
                            // returns false only on an end-group tag, which ends this message.
                            if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                done = true; // was an endgroup tag
                            }
                            break;
                        } // default:
                    } // switch (tag)
                } // while (!done)
            } catch (com.misario.shaded.protobuf.InvalidProtocolBufferException e) {
                // Protocol errors that wrap an I/O failure are rethrown as that underlying
                // IOException.
                throw e.unwrapIOException();
            } finally {
                // Runs on failure too, so the parent is notified even after a partial read that
                // left some fields set.
                onChanged();
            } // finally
            return this;
        }

        /**
         * Holds one presence bit per field that buildPartial must copy; only bit 0x1 is used.
         */
        private int bitField0_;

        private boolean shuffleAddressList_;

        /**
         * <code>bool shuffle_address_list = 1;</code>
         *
         * @return The shuffleAddressList.
         */
        @java.lang.Override
        public boolean getShuffleAddressList() {
            return shuffleAddressList_;
        }

        /**
         * <code>bool shuffle_address_list = 1;</code>
         *
         * @param value The shuffleAddressList to set.
         * @return This builder for chaining.
         */
        public Builder setShuffleAddressList(boolean value) {

            shuffleAddressList_ = value;
            // The bit is set even for false, so buildPartial copies the value; with false this
            // matches the default anyway.
            bitField0_ |= 0x00000001;
            onChanged();
            return this;
        }

        /**
         * <code>bool shuffle_address_list = 1;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearShuffleAddressList() {
            // Removing the bit and restoring false together make the builder look as if the field
            // was never set.
            bitField0_ = (bitField0_ & ~0x00000001);
            shuffleAddressList_ = false;
            onChanged();
            return this;
        }

        @java.lang.Override
        public final Builder setUnknownFields(
                final com.misario.shaded.protobuf.UnknownFieldSet unknownFields) {
            return super.setUnknownFields(unknownFields);
        }

        @java.lang.Override
        public final Builder mergeUnknownFields(
                final com.misario.shaded.protobuf.UnknownFieldSet unknownFields) {
            return super.mergeUnknownFields(unknownFields);
        }
    }

    private static final PickFirst DEFAULT_INSTANCE;

    static {
        // Built with no fields set; newBuilder, toBuilder and the merge shortcut all compare
        // against this single instance.
        DEFAULT_INSTANCE = new PickFirst();
    }

    public static PickFirst getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static final com.misario.shaded.protobuf.Parser<PickFirst>
            PARSER = new com.misario.shaded.protobuf.AbstractParser<PickFirst>() {
        @java.lang.Override
        public PickFirst parsePartialFrom(
                com.misario.shaded.protobuf.CodedInputStream input,
                com.misario.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.misario.shaded.protobuf.InvalidProtocolBufferException {
            // The builder is created outside the try block so that each catch can still attach
            // what was read so far.
            Builder builder = newBuilder();
            try {
                builder.mergeFrom(input, extensionRegistry);
            } catch (com.misario.shaded.protobuf.InvalidProtocolBufferException e) {
                // Attaches the partly read message to the exception so that a caller can inspect
                // the fields decoded before the failure.
                throw e.setUnfinishedMessage(builder.buildPartial());
            } catch (com.misario.shaded.protobuf.UninitializedMessageException e) {
                throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
            } catch (java.io.IOException e) {
                // Any other I/O error is wrapped as a protocol error, keeping the Parser's
                // declared exception type.
                throw new com.misario.shaded.protobuf.InvalidProtocolBufferException(e)
                        .setUnfinishedMessage(builder.buildPartial());
            }
            // buildPartial skips the initialization check; here that makes no difference, because
            // this message always reports initialized.
            return builder.buildPartial();
        }
    };

    public static com.misario.shaded.protobuf.Parser<PickFirst> parser() {
        return PARSER;
    }

    @java.lang.Override
    public com.misario.shaded.protobuf.Parser<PickFirst> getParserForType() {
        return PARSER;
    }

    @java.lang.Override
    public PickFirst getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
