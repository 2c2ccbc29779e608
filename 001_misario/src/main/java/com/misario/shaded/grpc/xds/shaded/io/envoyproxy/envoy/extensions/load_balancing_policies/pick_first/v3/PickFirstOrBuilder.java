/*
 * Read-only view of the shuffle_address_list flag shared by PickFirst and its Builder.
 */
package com.misario.shaded.grpc.xds.shaded.io.envoyproxy.envoy.extensions.load_balancing_policies.pick_first.v3;

public interface PickFirstOrBuilder extends com.misario.shaded.protobuf.MessageOrBuilder {

    /**
     * <code>bool shuffle_address_list = 1;</code>
     *
     * @return The shuffleAddressList.
     */
    boolean getShuffleAddressList();
}
