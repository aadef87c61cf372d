/*
 * Starts a full asynchronous extract by handing the request params to a new
 * EntityDataExtractStarter and returning its result; no state is kept between calls.
 */
package kd.bos.dmo.plugin.entity;

import java.util.Map;

import kd.bos.dmo.plugin.controller.EntityDataExtractStarter;
import kd.bos.entity.api.ApiResult;

/**
 * 数据模型全量抽取数据插件
 */
public class DmoEntityAsyncFullExtractDataPlugin extends AbstractDmoEntityPlugin {

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        EntityDataExtractStarter extractStarter = new EntityDataExtractStarter();
        return extractStarter.start(params);
    }
}
