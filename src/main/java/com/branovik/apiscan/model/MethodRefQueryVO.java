/*
 * Request body naming one handler method as the fully qualified controller class name, then "#",
 * then the method name, exactly as scanApiMetaList produces it.
 */
package com.branovik.apiscan.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Accessors(chain = true)
public class MethodRefQueryVO implements Serializable {
    /**
     * Controller#Method
     */
    private String methodRef;
}
