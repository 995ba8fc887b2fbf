/*
 * Sends a crash record to the server's exception-log endpoint as GET parameters, or writes it to a
 * timestamped file to be sent later. send returns true only when the response parses as a JSON
 * object whose "result" is 1. A null body, a body without "{", a parse error or any other result
 * gives false. WpwException is declared and not caught here.
 */
package com.talvera.wpfs.custom;

import com.talvera.wpfs.kit.ConfigProvider;
import com.talvera.wpfs.kit.HttpMethod;
import com.talvera.wpfs.kit.HttpUtility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashLogDao {
    private CrashLogBean crashLogBean;

    public CrashLogDao(CrashLogBean crashLogBean) {
        this.crashLogBean = crashLogBean;
    }

    // 向服务端发送日志信息
    public boolean send() throws WpwException {
        String url = ConfigProvider.getConfigUrl("applogexceptionlog");

        Map<String, String> map = new HashMap<String, String>();
        map.put("imei", crashLogBean.getImei());
        map.put("iccid", crashLogBean.getIccid());
        map.put("mac", crashLogBean.getMac());
        map.put("errortext", crashLogBean.getErrorText());
        // The app type is sent as a decimal string, so 2 becomes "2".
        map.put("apptype", Integer.toString(crashLogBean.getAppType()));
        String jsonData = HttpUtility.getInstance().executeNormalTask(
                HttpMethod.Get, url, map);
        try {
            // A body without "{" is rejected before parsing; optInt gives 0 when "result" is
            // missing, which also leads to false.
            if (jsonData != null && jsonData.contains("{")) {
                JSONObject jsonObject = new JSONObject(jsonData);
                int result = jsonObject.optInt("result");
                if (result == 1) {
                    return true;
                }
            } else {
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void write() {
        long currentMillis = System.currentTimeMillis();
        // The current millisecond count makes the name unique per call, for example
        // crash-<millis>.log.
        final String fileName = "crash-" + currentMillis + ".log";
        // Set before save so the serialized copy records that it was saved.
        crashLogBean.setSaved(true);
        crashLogBean.save(fileName);
    }
}
