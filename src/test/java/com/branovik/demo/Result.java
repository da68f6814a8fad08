/*
 * Generic wrapper returned by save, so that data is resolved against the handler's type argument.
 */
package com.branovik.demo;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class Result<T> {
    @Schema(description = "状态码")
    private int code;
    @Schema(description = "数据")
    private T data;
}
