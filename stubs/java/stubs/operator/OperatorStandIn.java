/*
 * STAND-IN for the operator's servers (the real ones can't be had): starts the provisioning stand-in
 * and the switch stand-in on 127.0.0.1, with their data read from a directory.
 * Usage: java stubs.operator.OperatorStandIn [provisioningPort=8090] [switchPort=5060] [dataDir=stubs/java/stubs/operator]
 */
package stubs.operator;

import java.io.File;
import java.io.IOException;

public class OperatorStandIn implements AutoCloseable {

    public final SwitchStandIn sipSwitch;
    public final ProvisioningStandIn provisioning;

    /** Port 0 picks a free port. */
    public OperatorStandIn(int provisioningPort, int switchPort, File dataDir) throws IOException {
        sipSwitch = new SwitchStandIn(switchPort, dataDir);
        try {
            provisioning = new ProvisioningStandIn(provisioningPort, sipSwitch.getPort(), dataDir);
        } catch (IOException e) {
            sipSwitch.close();
            throw e;
        }
    }

    /** The address the app's provisioning setting should hold. */
    public String provisioningUrl() {
        return "http://127.0.0.1:" + provisioning.getPort() + "/provision";
    }

    @Override
    public void close() {
        provisioning.close();
        sipSwitch.close();
    }

    public static void main(String[] args) throws Exception {
        int provisioningPort = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        int switchPort = args.length > 1 ? Integer.parseInt(args[1]) : 5060;
        File dataDir = new File(args.length > 2 ? args[2] : "stubs/java/stubs/operator");
        OperatorStandIn s = new OperatorStandIn(provisioningPort, switchPort, dataDir);
        System.out.println("provisioning " + s.provisioningUrl() + ", switch udp 127.0.0.1:" + s.sipSwitch.getPort());
        Thread.currentThread().join();
    }
}
