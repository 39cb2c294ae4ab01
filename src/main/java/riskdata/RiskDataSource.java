/*
 * A blocking lookup from an ApdidRequest to an ApdidResult that may be interrupted.
 */
package riskdata;

import apdid.ApdidRequest;
import apdid.ApdidResult;

public interface RiskDataSource {
    ApdidResult fetchRiskInfo(ApdidRequest request) throws InterruptedException;
}
