/*
 * Fields cover a @Schema with title, description and REQUIRED, one with only a description and
 * NOT_REQUIRED, and a List field with no @Schema.
 */
package com.branovik.demo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class UserDTO {
    @Schema(title = "姓名", description = "用户姓名", requiredMode = Schema.RequiredMode.REQUIRED)
    private String name;
    @Schema(description = "年龄", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
    private Integer age;
    private List<RoleDTO> roles;
}
