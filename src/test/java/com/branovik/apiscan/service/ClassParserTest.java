package com.branovik.apiscan.service;

import com.branovik.apiscan.model.FieldAttrVO;

import java.util.List;

import lombok.Data;

import org.junit.jupiter.api.Test;
import org.springframework.core.ResolvableType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class ClassParserTest {

    @Data
    static class Node {
        private String label;
        private Node parent;
        private List<Node> children;
    }

    private static FieldAttrVO field(List<FieldAttrVO> fields, String name) {
        return fields.stream().filter(f -> f.getName().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void selfReferenceExpandsOneMoreLevelThenStops() {
        List<FieldAttrVO> fields = new ClassParser().parseType(ResolvableType.forClass(Node.class));

        for (String name : List.of("parent", "children")) {
            FieldAttrVO self = field(fields, name);
            assertEquals(Node.class.getName(), self.getRef());
            assertNotNull(self.getRefObjectFields());
            assertNull(field(self.getRefObjectFields(), name).getRefObjectFields());
        }
    }
}
