/*
 * Stand-in for the Alipay SDK's com.alipay.sdk.app.PayTask (payment): there is no Alipay app or cashier here, so
 * no payment is ever made. payV2 answers "6001" (the user left the cashier, unpaid) unless a test itself calls
 * answerForTest; the order's state is still what the server's alipay-order-status says.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PayTask {
    private static volatile String answer = "6001";

    /** For tests only: the resultStatus the next payV2 calls answer ("9000": the cashier reports paid). */
    public static void answerForTest(String resultStatus) {
        answer = resultStatus;
    }

    public PayTask(Activity activity) {
    }

    /** orderInfo: the signed order string (key=value&..., biz_content holds out_trade_no). */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        String status = answer;
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status);
        if ("9000".equals(status)) {
            String tradeNo = "";
            try {
                String biz = Uri.parse("?" + orderInfo).getQueryParameter("biz_content");
                tradeNo = new JSONObject(biz).optString("out_trade_no");
            } catch (Exception ignored) {
            }
            result.put("memo", "");
            result.put("result", "{\"alipay_trade_app_pay_response\":{\"out_trade_no\":\"" + tradeNo + "\"}}");
        } else {
            result.put("memo", "用户中途取消");
            result.put("result", "");
        }
        return result;
    }
}
