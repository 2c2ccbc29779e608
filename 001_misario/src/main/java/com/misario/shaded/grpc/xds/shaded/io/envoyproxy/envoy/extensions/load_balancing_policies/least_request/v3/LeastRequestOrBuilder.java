package com.misario.shaded.grpc.xds.shaded.io.envoyproxy.envoy.extensions.load_balancing_policies.least_request.v3;

import com.misario.shaded.grpc.xds.shaded.io.envoyproxy.envoy.config.core.v3.RuntimeDouble;
import com.misario.shaded.grpc.xds.shaded.io.envoyproxy.envoy.config.core.v3.RuntimeDoubleOrBuilder;
import com.misario.shaded.grpc.xds.shaded.io.envoyproxy.envoy.extensions.load_balancing_policies.common.v3.LocalityLbConfig;
import com.misario.shaded.grpc.xds.shaded.io.envoyproxy.envoy.extensions.load_balancing_policies.common.v3.LocalityLbConfigOrBuilder;
import com.misario.shaded.grpc.xds.shaded.io.envoyproxy.envoy.extensions.load_balancing_policies.common.v3.SlowStartConfig;
import com.misario.shaded.grpc.xds.shaded.io.envoyproxy.envoy.extensions.load_balancing_policies.common.v3.SlowStartConfigOrBuilder;
import com.misario.shaded.protobuf.MessageOrBuilder;

/**
 * Read-only view shared by the LeastRequest message and its Builder, so code can inspect either
 * one without building. Each message-typed field has a has-method because an unset field and a
 * field holding an empty value are different states; the plain getter returns the field type's
 * default instance when unset, never null.
 */
public interface LeastRequestOrBuilder extends MessageOrBuilder {

    /**
     * <code>.google.protobuf.UInt32Value choice_count = 1;</code>
     *
     * @return Whether the choiceCount field is set.
     */
    boolean hasChoiceCount();

    /**
     * <code>.google.protobuf.UInt32Value choice_count = 1;</code>
     *
     * @return The choiceCount.
     */
    com.misario.shaded.protobuf.UInt32Value getChoiceCount();

    /**
     * <code>.google.protobuf.UInt32Value choice_count = 1;</code>
     */
    com.misario.shaded.protobuf.UInt32ValueOrBuilder getChoiceCountOrBuilder();

    /**
     * <code>.envoy.config.core.v3.RuntimeDouble active_request_bias = 2;</code>
     *
     * @return Whether the activeRequestBias field is set.
     */
    boolean hasActiveRequestBias();

    /**
     * <code>.envoy.config.core.v3.RuntimeDouble active_request_bias = 2;</code>
     *
     * @return The activeRequestBias.
     */
    RuntimeDouble getActiveRequestBias();

    /**
     * <code>.envoy.config.core.v3.RuntimeDouble active_request_bias = 2;</code>
     */
    RuntimeDoubleOrBuilder getActiveRequestBiasOrBuilder();

    /**
     * <code>.envoy.extensions.load_balancing_policies.common.v3.SlowStartConfig slow_start_config = 3;</code>
     *
     * @return Whether the slowStartConfig field is set.
     */
    boolean hasSlowStartConfig();

    /**
     * <code>.envoy.extensions.load_balancing_policies.common.v3.SlowStartConfig slow_start_config = 3;</code>
     *
     * @return The slowStartConfig.
     */
    SlowStartConfig getSlowStartConfig();

    /**
     * <code>.envoy.extensions.load_balancing_policies.common.v3.SlowStartConfig slow_start_config = 3;</code>
     */
    SlowStartConfigOrBuilder getSlowStartConfigOrBuilder();

    /**
     * <code>.envoy.extensions.load_balancing_policies.common.v3.LocalityLbConfig locality_lb_config = 4;</code>
     *
     * @return Whether the localityLbConfig field is set.
     */
    boolean hasLocalityLbConfig();

    /**
     * <code>.envoy.extensions.load_balancing_policies.common.v3.LocalityLbConfig locality_lb_config = 4;</code>
     *
     * @return The localityLbConfig.
     */
    LocalityLbConfig getLocalityLbConfig();

    /**
     * <code>.envoy.extensions.load_balancing_policies.common.v3.LocalityLbConfig locality_lb_config = 4;</code>
     */
    LocalityLbConfigOrBuilder getLocalityLbConfigOrBuilder();

    /**
     * <code>.google.protobuf.BoolValue enable_full_scan = 5 [deprecated = true];</code>
     *
     * @return Whether the enableFullScan field is set.
     * @deprecated envoy.extensions.load_balancing_policies.least_request.v3.LeastRequest.enable_full_scan is deprecated.
     */
    @java.lang.Deprecated
    boolean hasEnableFullScan();

    /**
     * <code>.google.protobuf.BoolValue enable_full_scan = 5 [deprecated = true];</code>
     *
     * @return The enableFullScan.
     * @deprecated envoy.extensions.load_balancing_policies.least_request.v3.LeastRequest.enable_full_scan is deprecated.
     */
    @java.lang.Deprecated
    com.misario.shaded.protobuf.BoolValue getEnableFullScan();

    /**
     * <code>.google.protobuf.BoolValue enable_full_scan = 5 [deprecated = true];</code>
     */
    @java.lang.Deprecated
    com.misario.shaded.protobuf.BoolValueOrBuilder getEnableFullScanOrBuilder();

    /**
     * <code>.envoy.extensions.load_balancing_policies.least_request.v3.LeastRequest.SelectionMethod selection_method = 6;</code>
     *
     * @return The enum numeric value on the wire for selectionMethod.
     */
    int getSelectionMethodValue();

    /**
     * <code>.envoy.extensions.load_balancing_policies.least_request.v3.LeastRequest.SelectionMethod selection_method = 6;</code>
     *
     * @return The selectionMethod.
     */
    LeastRequest.SelectionMethod getSelectionMethod();
}
