/*
 * Exposes ApiScanner over HTTP under /api-scan through three POST endpoints, each passing its
 * request body straight to the scanner. /list returns one summary per @ApiScan method. The
 * methodRef of a summary is what /api-meta/detail and /api-meta/fields take in a MethodRefQueryVO.
 * They return, respectively, the full description with parameters and response fields, or only the
 * return-type fields.
 */
package com.branovik.apiscan.controller;

import com.branovik.apiscan.model.ApiMetaVO;
import com.branovik.apiscan.model.FieldAttrVO;
import com.branovik.apiscan.model.MethodRefQueryVO;
import com.branovik.apiscan.service.ApiScanner;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api-scan")
@RequiredArgsConstructor
public class ApiScanMetaController {

    private final ApiScanner apiScanner;

    @PostMapping("/list")
    @Operation(summary = "取得所有API接口元数据列表")
    public List<ApiMetaVO> scanApiMetaList(@RequestBody(required = false) String serviceModule) {
        return apiScanner.scanApiMetaList(serviceModule);
    }

    @PostMapping("/api-meta/detail")
    @Operation(summary = "取得所有API接口元数据详情")
    public ApiMetaVO getApiMetaDetail(@RequestBody MethodRefQueryVO queryVO) {
        return apiScanner.getApiMeta(queryVO);
    }

    @PostMapping("/api-meta/fields")
    @Operation(summary = "取得所有API接口元数据字段详情")
    public List<FieldAttrVO> getApiMetaFields(@RequestBody MethodRefQueryVO queryVO) {
        return apiScanner.getApiMetaFields(queryVO);
    }
}
