/*
 * Deployment entry point whose deploy method only logs the supplied config and service work path,
 * then returns without touching the file system.
 */
package kd.bos.dmo.plugin;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import kd.bos.dmo.plugin.model.DataXDeployConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DataXDeployer {
    private static Log logger = LogFactory.getLog(DataXDeployer.class);
    private static final String CLOUDENTITYREADER_PLUGIN = "cloudentityreader";
    private static final Path LEGAL_ROOT_PATH = Paths.get("/opt").toAbsolutePath().normalize();

    public static void deploy(DataXDeployConfig deployConfig, String mserviceWorkPath)
        throws IOException, InterruptedException {
        // The log text relies on the config object's toString.
        logger.info("no need deploy" + deployConfig + mserviceWorkPath);
    }
}
