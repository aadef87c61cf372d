/*
 * Stands in for the host platform's servlet plug-in: the host hands it the raw request and response.
 */
package kd.bos.openapi.common.spi;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ICustomApiServlet {

    String getInputParameter();

    String getOutputParameter();

    void doAction(HttpServletRequest request, HttpServletResponse response);
}
