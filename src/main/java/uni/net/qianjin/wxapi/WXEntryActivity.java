/*
 * Adds no code of its own; every callback behaviour is inherited from AbsWXCallbackActivity.
 */
package uni.net.qianjin.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
