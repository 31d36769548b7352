/*
 * Empty subclass; all payment callback handling comes from AbsWXPayCallbackActivity unchanged.
 */
package uni.net.qianjin.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
