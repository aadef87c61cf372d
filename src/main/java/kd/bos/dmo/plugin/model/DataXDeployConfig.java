/*
 * Settings of a DataX deployment, handed to DataXDeployer.deploy. No caller reads a setting yet,
 * so the bean holds none.
 */
package kd.bos.dmo.plugin.model;

/**
 * DataX部署配置
 */
public class DataXDeployConfig {
}
