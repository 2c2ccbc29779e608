/*
 * Builds and holds the protobuf file descriptor for the least-request load-balancing config
 * message, and the field accessor table that the message class uses for reflection. The static
 * initializer runs once at class load in a fixed order: it parses the embedded descriptor bytes
 * against six dependency descriptors, takes the first message type as the LeastRequest descriptor,
 * builds the accessor table from six field names, then re-resolves custom options through an
 * extension registry. No extensions are declared here, so both registerAllExtensions overloads
 * leave the registry unchanged.
 */
package com.misario.shaded.grpc.xds.shaded.io.envoyproxy.envoy.extensions.load_balancing_policies.least_request.v3;

public final class LeastRequestProto {
    /**
     * Only statics live here, so the private constructor keeps the holder from being instantiated.
     */
    private LeastRequestProto() {
    }

    public static void registerAllExtensions(
            com.misario.shaded.protobuf.ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(
            com.misario.shaded.protobuf.ExtensionRegistry registry) {
        // Widens the full registry to its lite supertype and delegates; since the lite overload
        // has an empty body, calling either overload adds nothing.
        registerAllExtensions((com.misario.shaded.protobuf.ExtensionRegistryLite) registry);
    }

    /**
     * Assigned once in the static block below; it stays null if read before class initialization
     * has finished.
     */
    static final com.misario.shaded.protobuf.Descriptors.Descriptor
            internal_static_envoy_extensions_load_balancing_policies_least_request_v3_LeastRequest_descriptor;
    /**
     * Built from the message descriptor plus the field names, so the two must describe the same
     * message.
     */
    static final
    com.misario.shaded.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_envoy_extensions_load_balancing_policies_least_request_v3_LeastRequest_fieldAccessorTable;

    public static com.misario.shaded.protobuf.Descriptors.FileDescriptor
    getDescriptor() {
        // Set by the static block, so it is non-null once this class has initialized.
        return descriptor;
    }
    private static  com.misario.shaded.protobuf.Descriptors.FileDescriptor
            descriptor;
    static {
        // The literals are joined at compile time into one serialized descriptor; its bytes carry
        // length prefixes, so an edit to any part must keep them consistent.
        String[] descriptorData = {
                "\nMenvoy/extensions/load_balancing_policies/least_request/v3/least_re" +
                        "quest.proto\0229envoy.extensions.load_balancing_policies.least_" +
                        "request.v3\032\037envoy/config/core/v3/base." +
                        "proto\032?envoy/extensions/load_balancing_p" +
                        "olicies/common/v3/common.proto\032\036google/" +
                        "protobuf/wrappers.proto\032#envoy/annotatio" +
                        "ns/deprecation.proto\032\035udpa/annotations/" +
                        "status.proto\032\027validate/validate.proto\"\300\004\n" +
                        "\014LeastRequest\022;\n" +
                        "\014choice_count\030\001 \001(\0132\034.goog" +
                        "le.protobuf.UInt32ValueB\007\372B\004*\002(\002\022@\n" +
                        "\023active_request_bias\030\002 \001(\0132#.envoy.conf" +
                        "ig.core.v3.RuntimeDouble\022^\n" +
                        "\021slow_start_config\030\003 \001(\0132C.envoy" +
                        ".extensions.load_balancing_policies.comm" +
                        "on.v3.SlowStartConfig\022`\n" +
                        "\022locality_lb_config\030\004 \001(\0132D.envoy" +
                        ".extensions.load_balancing_policies.comm" +
                        "on.v3.LocalityLbConfig\022A\n" +
                        "\020enable_full_scan\030\005 \001(\0132\032.google.protob" +
                        "uf.BoolValueB\013\030\001\222\307\206\330\004\0033.0\022{\n" +
                        "\020selection_method\030\006 \001(\0162W.envoy.e" +
                        "xtensions.load_balancing_policies.least_" +
                        "request.v3.LeastRequest.SelectionMethodB" +
                        "\010\372B\005\202\001\002\020\001\"/\n" +
                        "\017SelectionMethod\022\r\n" +
                        "\tN_CHOICES\020\000\022\r\n" +
                        "\tFULL_SCAN\020\001B\330\001\n" +
                        "Gio.envoyproxy.envoy.extensions.load_balancing_policies.least_request.v3B\021LeastRequestProtoP\001Zpgithub.com/envoyproxy/go-control-plane/envoy/extensions/load_balancing_policies/least_request/v3;least_requestv3\272\200\310\321\006\002\020\002b\006proto3"
        };
        // Type names used by the fields, such as RuntimeDouble, SlowStartConfig and the wrapper
        // types, are resolved against these dependency descriptors, so each one is fetched before
        // this descriptor is built.
        descriptor = com.misario.shaded.protobuf.Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new com.misario.shaded.protobuf.Descriptors.FileDescriptor[]{
                                com.misario.shaded.grpc.xds.shaded.io.envoyproxy.envoy.config.core.v3.BaseProto.getDescriptor(),
                                com.misario.shaded.grpc.xds.shaded.io.envoyproxy.envoy.extensions.load_balancing_policies.common.v3.CommonProto.getDescriptor(),
                                com.misario.shaded.protobuf.WrappersProto.getDescriptor(),
                                com.misario.shaded.grpc.xds.shaded.envoy.annotations.Deprecation.getDescriptor(),
                                com.misario.shaded.grpc.xds.shaded.udpa.annotations.Status.getDescriptor(),
                                com.misario.shaded.grpc.xds.shaded.io.envoyproxy.pgv.validate.Validate.getDescriptor(),
                        });
        // Index 0 is the first top-level message, LeastRequest; SelectionMethod is an enum nested
        // inside it, so it does not shift this index.
        internal_static_envoy_extensions_load_balancing_policies_least_request_v3_LeastRequest_descriptor =
                getDescriptor().getMessageTypes().get(0);
        // The names are the camel-case stems of the has/get/set accessors, one for each of fields
        // 1 to 6 in order, and are used to find those methods reflectively.
        internal_static_envoy_extensions_load_balancing_policies_least_request_v3_LeastRequest_fieldAccessorTable = new
                com.misario.shaded.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_envoy_extensions_load_balancing_policies_least_request_v3_LeastRequest_descriptor,
                new String[]{"ChoiceCount", "ActiveRequestBias", "SlowStartConfig", "LocalityLbConfig", "EnableFullScan", "SelectionMethod",});
        // Registering the deprecation, file-status and validation-rule extensions lets
        // internalUpdateFileDescriptor re-read the option bytes as typed extension values, which
        // can then be read from the descriptor.
        com.misario.shaded.protobuf.ExtensionRegistry registry =
                com.misario.shaded.protobuf.ExtensionRegistry.newInstance();
        registry.add(com.misario.shaded.grpc.xds.shaded.envoy.annotations.Deprecation.deprecatedAtMinorVersion);
        registry.add(com.misario.shaded.grpc.xds.shaded.udpa.annotations.Status.fileStatus);
        registry.add(com.misario.shaded.grpc.xds.shaded.io.envoyproxy.pgv.validate.Validate.rules);
        com.misario.shaded.protobuf.Descriptors.FileDescriptor
                .internalUpdateFileDescriptor(descriptor, registry);
        // The return values are discarded; the calls only make sure each dependency class has
        // initialized.
        com.misario.shaded.grpc.xds.shaded.io.envoyproxy.envoy.config.core.v3.BaseProto.getDescriptor();
        com.misario.shaded.grpc.xds.shaded.io.envoyproxy.envoy.extensions.load_balancing_policies.common.v3.CommonProto.getDescriptor();
        com.misario.shaded.protobuf.WrappersProto.getDescriptor();
        com.misario.shaded.grpc.xds.shaded.envoy.annotations.Deprecation.getDescriptor();
        com.misario.shaded.grpc.xds.shaded.udpa.annotations.Status.getDescriptor();
        com.misario.shaded.grpc.xds.shaded.io.envoyproxy.pgv.validate.Validate.getDescriptor();
    }
}
