package io.dcloud.feature.payment.weixin;

/** Stand-in for DCloud's WeChat module, a host that no registry serves: takes WeChat's payment intent and finishes. */
public class AbsWXPayCallbackActivity extends AbsWXCallbackActivity {
}
