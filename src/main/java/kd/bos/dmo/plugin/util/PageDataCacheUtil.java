/*
 * Builds cache key strings for one paged data set by adding a distinct prefix for each kind of
 * entry to its dataId. The same dataId therefore yields separate keys for the data, the page being
 * written, the last consumed page, the interrupt flag and the error info.
 */
package kd.bos.dmo.plugin.util;

public class PageDataCacheUtil {

    public static String dataIdCacheKey(String dataId) {
        return "dmo.qing.dataId-" + dataId;
    }

    /**
     * 存储当前写到第几页
     */
    public static String currentWritingPageIndexKey(String dataId) {
        return "dmo.qing.dataId.currentWritingPageIndex-" + dataId;
    }

    /**
     * 存储最近消费过的页号
     */
    public static String recentConsumedPageIndexKey(String dataId) {
        return "dmo.qing.dataId.recentConsumedPageIndex-" + dataId;
    }

    /**
     * dataId的终止标记
     */
    public static String dataInterruptedCacheKey(String dataId) {
        return "dmo.qing.data.interrupted-" + dataId;
    }

    public static String dataIdErrorInfoCacheKey(String dataId) {
        return "dmo.qing.error.dataId-" + dataId;
    }

}
