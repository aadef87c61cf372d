/*
 * Stands in for the host platform's ORM optimisation settings. The cost threshold is kept; the
 * stand-in's plain JDBC queries have no cost-based role switch.
 */
package kd.bos.orm;

public class ORMOptimization {

    private int roleOnCostThreshold;

    public void setRoleOnCostThreshold(int roleOnCostThreshold) {
        this.roleOnCostThreshold = roleOnCostThreshold;
    }
}
