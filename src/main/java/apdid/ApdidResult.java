/*
 * A plain mutable bean for the risk reply. success starts false and every string starts null until
 * it is filled.
 */
package apdid;

/** Result of DeviceIdHelper.fetchRiskInfo. */
public class ApdidResult {
    public boolean success;
    public String resultCode;
    public String apseDegrade;
    public String apdid;
    public String apdidToken;
    public String dynamicKey;
    public String timeInterval;
    public String webrtcUrl;
    public String extraInfo;
    public String drmSwitchPrimary;
    public String drmSwitchSecondary;
}
