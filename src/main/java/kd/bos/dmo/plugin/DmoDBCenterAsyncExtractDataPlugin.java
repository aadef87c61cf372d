/*
 * Web API plugin that replaces the parent's remote dispatch and hands the request map to a new
 * extraction starter, returning its result unchanged.
 */
package kd.bos.dmo.plugin;

import java.util.Map;

import kd.bos.dmo.plugin.controller.DBCenterDataExtractStarter;
import kd.bos.entity.api.ApiResult;

public class DmoDBCenterAsyncExtractDataPlugin extends AbstractDmoDBCenterPlugin {

    @Override
    public ApiResult doCustomService(Map<String, Object> map) {
        DBCenterDataExtractStarter extractStarter = new DBCenterDataExtractStarter();
        return extractStarter.start(map);
    }
}
