/*
 * Stands in for the host platform's OpenAPI response codes.
 */
package com.kingdee.bos.qing.openapi.dw;

public class ApiResponse {

    public enum ApiCode {
        ERROR(500);

        private final int code;

        ApiCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
