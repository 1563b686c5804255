/*
 * Checks the request signature under Robolectric. Signing the same map is repeatable, and changing
 * any one parameter or the app key changes the sign.
 */
package com.evdelix.core.common.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.evdelix.core.UnionSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class ServiceInfoTest {

    @Test
    public void signCoversEveryParameterItReceivesAndTheAppKey() {
        UnionSDK.getInstance().init(RuntimeEnvironment.getApplication());
        SdkInfo.getInstance().setAppId("10001");
        SdkInfo.getInstance().setUnionChannel("official");
        SdkInfo.getInstance().setAppKey("key-1");
        Map<String, Object> params = ServiceInfo.getServerPublicParams();
        params.put("access_token", "token");
        params.put("union_user_account", "player001");
        String sign = sign(params);
        // Both calls see the same time value, since it is fixed in params, so the signs must
        // match.
        assertEquals(sign, sign(params));

        for (String key : params.keySet()) {
            Map<String, Object> changed = new TreeMap<>(params);
            // Appending x to each value in turn, e.g. player001 to player001x, proves every key
            // takes part in the signed text.
            changed.put(key, changed.get(key) + "x");
            assertNotEquals(key, sign, sign(changed));
        }
        SdkInfo.getInstance().setAppKey("key-2");
        assertNotEquals(sign, sign(params));
    }

    private static String sign(Map<String, Object> params) {
        // Signs a copy so the extra_data and sign entries added by putSignAndExtraData never leak
        // into the caller's map.
        return (String) ServiceInfo.putSignAndExtraData(new TreeMap<>(params)).get("sign");
    }
}
