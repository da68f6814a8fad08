package com.branovik.apiscan.model;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * One request parameter or response field; an object or array field names its type in ref and
 * lists that type's fields in refObjectFields.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Accessors(chain = true)
public class FieldAttrVO implements Serializable {
    private String name;
    private String type;
    private String desc;
    /**
     * body / query / path / header
     */
    private String parameterIn;
    private boolean required;
    private String ref;
    /**
     * Null where expansion stops, such as a self-referencing type one level below its first
     * appearance.
     */
    private List<FieldAttrVO> refObjectFields;
}
