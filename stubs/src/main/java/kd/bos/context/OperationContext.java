// Stand-in for the platform's operation context: names the app an operation runs for.
package kd.bos.context;

public class OperationContext {
    private String appId;

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
