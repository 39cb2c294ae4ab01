// Stand-in for Alipay's risk-report server (com.alipay.tscenter): answers computed from the request.
package com.alipay.tscenter.biz.rpc.report.general;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The apdid is a hash of the device data and the token a hash of apdid and dynamic key. drmSwitch
 * tells whether the client sent an apdid and an apdidToken. Missing device data is an RPC error;
 * empty device data is refused without result data.
 */
public class LocalReportServer implements DataReportService {
    public DataReportRequest lastRequest;

    @Override
    public DataReportResult reportData(DataReportRequest request) {
        lastRequest = request;
        if (request.deviceData == null) {
            throw new IllegalArgumentException("deviceData missing");
        }
        DataReportResult result = new DataReportResult();
        if (request.deviceData.isEmpty()) {
            result.resultCode = "EMPTY_DEVICE_DATA";
            return result;
        }
        Map<String, String> biz = request.bizData;
        String apdid = Integer.toHexString(new TreeMap<>(request.deviceData).toString().hashCode());
        Map<String, String> data = new HashMap<>();
        data.put("apdid", apdid);
        data.put("apdidToken", Integer.toHexString((apdid + biz.get("dynamicKey")).hashCode()));
        data.put("dynamicKey", biz.get("dynamicKey"));
        data.put("drmSwitch", (biz.get("apdid") != null ? "1," : "0,") + (biz.get("apdidToken") != null ? "1" : "0"));
        data.put("apse_degrade", request.rpcVersion == null ? "1" : "0");
        result.success = true;
        result.resultCode = "SUCCESS";
        result.resultData = data;
        return result;
    }
}
