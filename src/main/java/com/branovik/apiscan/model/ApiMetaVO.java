package com.branovik.apiscan.model;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Metadata of one @ApiScan method: the list entry, and with params and response the detail.
 */
@Data
@Accessors(chain = true)
public class ApiMetaVO implements Serializable {
    private String group;
    private String tag;
    private String apiName;
    private String apiUrl;
    /**
     * Request methods joined by '/', for example GET/POST for a handler mapped to both, in no set
     * order.
     */
    private String method;
    private String serviceModule;
    /**
     * Controller#Method
     */
    private String methodRef;
    private List<FieldAttrVO> params;
    private List<FieldAttrVO> response;
}
