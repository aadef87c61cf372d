/*
 * Serves paged data by passing the request parameters to a new PageDataFetcher and returning its
 * result, with no pre-check here.
 */
package kd.bos.dmo.plugin;

import java.util.Map;

import kd.bos.dmo.plugin.controller.PageDataFetcher;
import kd.bos.entity.api.ApiResult;

public class DmoGetPageDataPlugin extends AbstractDmoWebApiPlugin {

	public ApiResult doCustomService(Map<String, Object> params) {
		PageDataFetcher fetcher = new PageDataFetcher();
		return fetcher.getData(params);
	}

}
