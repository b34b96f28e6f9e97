/*
 * Exposes send to uni-app JavaScript: it turns the hex string in options.data into bytes and
 * returns {code} holding the text from BluetoothHelper.sendBytes.
 */
package com.pelmevan.btbroadcast;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Locale;

public class RFBT extends UniModule {
    @UniJSMethod(uiThread = false)
    public JSONObject send(JSONObject options) {
        JSONObject jsonObject = new JSONObject();

        Log.i("TAG", "data" + options.get("data"));

        // Spaces are removed and letters uppercased, so "0a 1B" becomes "0A1B" and yields {0x0A,
        // 0x1B}; an odd last character is dropped by len = length / 2.
        String nowstr = ((String) options.get("data")).trim().replace(" ", "").toUpperCase(Locale.US);
        int len = nowstr.length() / 2;
        byte[] data = new byte[len];
        //用于组合每个字节
        String stmp = "";
        //遍历字符串，取偶数位与之后一位组合,每次循环都加1,依次取出每个字节
        for (int i = 0; i < len; i++) {
            stmp = nowstr.substring(2 * i, 2 * i + 1) + nowstr.substring(2 * i + 1, 2 * i + 2);
            //十六进制字符串转int
            data[i] = (byte) (Integer.decode("0x" + stmp) & 0xFF);
        }
        // getInstance returns null unless init has run.
        String code = BluetoothHelper.getInstance().sendBytes(data);

        jsonObject.put("code", code);
        return jsonObject;
    }
}
