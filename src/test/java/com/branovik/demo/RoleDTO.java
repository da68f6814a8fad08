/*
 * Element type of UserDTO.roles, whose @Schema has only a title.
 */
package com.branovik.demo;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
public class RoleDTO {
    @Schema(title = "角色编码")
    private String code;
}
