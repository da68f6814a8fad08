/*
 * Tests ClassParser.parseType directly on hand-built ResolvableTypes, covering self-referencing
 * classes, generic wrappers, subclasses that fix a type argument, raw types and getters that have
 * no backing field. The nested fixtures are the inputs, and the field helper picks an entry by
 * name at each level of the returned tree.
 */
package com.branovik.apiscan.service;

import com.branovik.apiscan.model.FieldAttrVO;

import java.util.List;
import java.util.Map;

import lombok.Data;

import org.junit.jupiter.api.Test;
import org.springframework.core.ResolvableType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class ClassParserTest {

    /**
     * Refers to itself both directly and through a List, so that expansion has to stop.
     */
    @Data
    static class Node {
        private String label;
        private Node parent;
        private List<Node> children;
    }

    /**
     * Holds T both bare and inside a List, so both paths of type-variable resolution are checked.
     */
    @Data
    static class Box<T> {
        private T item;
        private List<T> items;
    }

    /**
     * Fixes T to Node by subclassing instead of by a type argument.
     */
    static class NodeBox extends Box<Node> {
    }

    /**
     * Mixes raw types, a parameterized field and a list of the fixing subclass. getCopy returns
     * its own type and getFirstBox has no field behind it; the test expects both to appear as
     * "copy" and "firstBox".
     */
    @Data
    static class Holder {
        private Map extra;
        private Box rawBox;
        private Box<Node> box;
        private List<NodeBox> boxes;

        public Holder getCopy() {
            return this;
        }

        public Box<Node> getFirstBox() {
            return box;
        }
    }

    /**
     * Returns the first entry with that name; orElseThrow fails the test when no such entry
     * exists.
     */
    private static FieldAttrVO field(List<FieldAttrVO> fields, String name) {
        return fields.stream().filter(f -> f.getName().equals(name)).findFirst().orElseThrow();
    }

    /**
     * Both self references expand exactly once: the outer entry has fields, but the same-named
     * entry inside it has null refObjectFields.
     */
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

    @Test
    void typeVariablesResolveAgainstTheirOwnDeclaringType() {
        ClassParser parser = new ClassParser();

        // A wrapper nested in a wrapper ends, for the T field and for the List<T> field.
        List<FieldAttrVO> nested = parser.parseType(ResolvableType.forClassWithGenerics(Box.class,
                ResolvableType.forClassWithGenerics(Box.class, Node.class)));
        for (String name : List.of("item", "items")) {
            assertEquals(Node.class.getName(), field(field(nested, name).getRefObjectFields(), "item").getRef());
        }

        // A list of wrappers resolves the element's T against the element type.
        List<FieldAttrVO> elements = parser.parseType(ResolvableType.forClassWithGenerics(List.class,
                ResolvableType.forClassWithGenerics(Box.class, Node.class)));
        // For List<Box<Node>>, the first entry's fields hold Box's item resolved to Node.
        assertEquals(Node.class.getName(), field(elements.get(0).getRefObjectFields(), "item").getRef());

        // A plain class: its raw fields, its parameterized field, a subclass that fixes T and a
        // getter of its own type or of a parameterized type without a field.
        List<FieldAttrVO> plain = parser.parseType(ResolvableType.forClass(Holder.class));
        // With a raw Map, the element type falls back to Object.
        assertEquals(Object.class.getName(), field(plain, "extra").getRefObjectFields().get(0).getRef());
        for (String name : List.of("item", "items")) {
            assertEquals(Object.class.getName(), field(field(plain, "rawBox").getRefObjectFields(), name).getRef());
        }
        for (String name : List.of("box", "firstBox")) {
            assertEquals(Node.class.getName(), field(field(plain, name).getRefObjectFields(), "item").getRef());
        }
        assertEquals(Node.class.getName(), field(field(plain, "boxes").getRefObjectFields(), "item").getRef());
        // The stop on self-reference also applies to a getter-only property: copy expands once,
        // and the copy inside it does not.
        assertNull(field(field(plain, "copy").getRefObjectFields(), "copy").getRefObjectFields());
    }
}
