/*
 * Builds flat and nested field descriptions (FieldAttrVO) for a Java type by reflection, for
 * documenting API payloads. The public entry points wrap a Type in a Spring ResolvableType, skip
 * simple types, and pass the class plus its generic type to getFieldAttrFromClass. That method
 * walks public no-argument getters and matches each one to a declared field to get its name,
 * Schema text and required flag. Non-simple properties recurse into their own type, and type
 * variables are replaced by the first type argument of the type being described. A property whose
 * type equals its owner recurses with deep false, which lists that level without nesting further.
 */
package com.branovik.apiscan.service;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ClassUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.TypeUtil;

import com.branovik.apiscan.model.FieldAttrVO;

import io.swagger.v3.oas.annotations.media.Schema;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.core.ResolvableType;
import org.springframework.util.ClassUtils;

public class ClassParser {

    /**
     * Does the same as parseType, starting from a plain reflection Type.
     */
    public List<FieldAttrVO> resolveReturnType(Type type) {
        ResolvableType resolvableType = ResolvableType.forType(type);
        return parseType(resolvableType);
    }

    public List<FieldAttrVO> parseType(ResolvableType type) {
        List<FieldAttrVO> fieldAttrVoList = new LinkedList<>();

        Class<?> clazz = type.resolve();
        // Unresolvable types and simple values such as String or int give an empty list, since
        // they have no properties to describe.
        if (clazz == null || isSimpleType(clazz)) {
            return fieldAttrVoList;
        }
        // Spring's getUserClass swaps a CGLIB-generated subclass for the declared class, while the
        // original generic type is still passed on for type-argument lookup.
        Class<?> targetClass = ClassUtils.getUserClass(clazz);
        fieldAttrVoList.addAll(getFieldAttrFromClass(targetClass, type.getType(), true));
        return fieldAttrVoList;
    }

    /**
     * 解析返回值，泛型分析
     * 逻辑问题： 返回值的属性中，注意区分字段是泛型还是自己类型，如果是自己类型，则默认情况下，递归不超过一次
     */
    public List<FieldAttrVO> resolveReturnTypeFields(Type type) {
        ResolvableType resolvableType = ResolvableType.forType(type);
        Class<?> clazz = resolvableType.resolve();
        // Matched by fully qualified name against the resolved raw class, so a subclass of either
        // wrapper does not match.
        List<String> ignoreClass = new ArrayList<String>() {
            {
                add("com.branovik.base.query.PageList");
                add("com.branovik.base.model.CommonResult");
            }
        };
        //如果是特殊的无需展示其实类型的范型 去除类型的展示
        if (CollUtil.contains(ignoreClass, clazz.getName()) || Collection.class.isAssignableFrom(clazz)) {
            // For a wrapper or collection only its first type argument is described, so
            // CommonResult<User> and List<User> both yield User's properties at top level rather
            // than a wrapper entry.
            Type actualType = TypeUtil.getTypeArgument(resolvableType.getType());
            return getFieldAttrFromClass(resolveRawClass(actualType), actualType, true);
        }
        // Other types go through parseType, which returns an empty list for simple types.
        return parseType(resolvableType);
    }

    /**
     * @param clazz 传入的Class
     * @return 字段属性列表
     */
    public List<FieldAttrVO> getFieldAttrFromClass(Class<?> clazz, Type genericType, boolean deep) {
        List<FieldAttrVO> list = new LinkedList<>();
        // 集合容器处理
        if (Collection.class.isAssignableFrom(clazz) || Map.class.isAssignableFrom(clazz)) {
            // Collections and maps become a single "Array" entry whose nested fields describe the
            // element type one level deep only (deep false); for a Map the first type argument,
            // the key type, is used.
            FieldAttrVO fieldAttrVo = new FieldAttrVO();
            fieldAttrVo.setName("无");
            fieldAttrVo.setParameterIn("body");
            fieldAttrVo.setDesc("结果集");
            fieldAttrVo.setType("Array");
            // A raw type has no type argument, so its element is taken as Object.
            Type actualType = ObjectUtil.defaultIfNull(TypeUtil.getTypeArgument(genericType), Object.class);
            fieldAttrVo.setRef(actualType.getTypeName());
            fieldAttrVo.setRefObjectFields(getFieldAttrFromClass(resolveRawClass(actualType), actualType, false));
            list.add(fieldAttrVo);
            return list;
        }
        // 获取所有 public 的无参 getter 方法
        List<Method> methods = ReflectUtil.getPublicMethods(
                clazz,
                method -> ReflectUtil.isGetterOrSetter(method, true) && method.getParameterCount() == 0
        );

        // 获取所有非 final 字段（包含父类中的字段）
        Field[] fields = ReflectUtil.getFields(clazz, f -> !Modifier.isFinal(f.getModifiers()));
        // A name declared in both a class and a superclass keeps the first field in hutool's order
        // instead of making toMap throw on the duplicate key.
        Map<String, Field> fieldMap = Stream.of(fields).collect(Collectors.toMap(m -> m.getName(), m -> m, (k1, k2) -> k1));

        for (Method method : methods) {
            FieldAttrVO fieldAttrVo = new FieldAttrVO();
            // Property name comes from the getter, e.g. getUserName gives userName and isActive
            // gives active.
            String fieldName = StrUtil.getGeneralField(method.getName());
            String returnType = method.getReturnType().getSimpleName();
            Field field = fieldMap.get(fieldName);
            // A getter without a matching non-final field is still listed, with the property name
            // as its description and no Schema data.
            if (field == null) {
                fieldAttrVo.setName(fieldName);
                fieldAttrVo.setType(isSimpleType(method.getReturnType()) ? returnType : "Object");
                fieldAttrVo.setDesc(fieldName);
                if (!isSimpleType(method.getReturnType())) {
                    fieldAttrVo.setRef(method.getReturnType().getTypeName());
                    if (deep) {
                        // A getter returning its own class recurses with deep false, so its type's
                        // properties are listed once and their own types are not expanded.
                        boolean sameClass = clazz.getName().equals(method.getReturnType().getName());
                        fieldAttrVo.setRefObjectFields(getFieldAttrFromClass(method.getReturnType(), method.getGenericReturnType(), !sameClass));
                    }
                }
                //泛型替换
            } else if (field.getGenericType() instanceof TypeVariable<?>) {
                // The field's value type is taken from the first type argument of the type being
                // described, e.g. field T data in CommonResult<User> gets ref User; when no
                // argument is found it falls back to Object.
                Type actualType = ObjectUtil.defaultIfNull(TypeUtil.getTypeArgument(genericType), Object.class);
                // 泛型参数与原类型相同时跳过该字段
                if (actualType.getTypeName().equals(genericType.getTypeName())) {
                    continue;
                }
                String name = field.getName();
                String desc = name;
                // With AUTO as default the field counts as not required unless Schema says
                // REQUIRED.
                String required = Schema.RequiredMode.AUTO.name();
                if (field.isAnnotationPresent(Schema.class)) {
                    Schema schema = field.getAnnotation(Schema.class);
                    // The title wins over the description; if both are blank the field name
                    // becomes the description below.
                    desc = StrUtil.blankToDefault(schema.title(), schema.description());
                    required = schema.requiredMode().name();
                }
                fieldAttrVo.setName(name);
                fieldAttrVo.setType("Object");
                fieldAttrVo.setDesc(StrUtil.blankToDefault(desc, name));
                fieldAttrVo.setRequired(Schema.RequiredMode.REQUIRED.name().equals(required));
                fieldAttrVo.setRef(actualType.getTypeName());
                if (deep) {
                    // Compared by type name, so a parameterized argument such as Page<User>
                    // includes its arguments in the name and does not equal the owner class name.
                    boolean sameClass = clazz.getName().equals(actualType.getTypeName());
                    fieldAttrVo.setRefObjectFields(getFieldAttrFromClass(resolveRawClass(actualType), actualType, !sameClass));
                }
            } else {
                String name = field.getName();
                Class<?> fieldTypeClazz = field.getType();
                // Without a Schema annotation these empty defaults give the field name as
                // description and required false.
                String desc = "";
                String required = "";
                if (field.isAnnotationPresent(Schema.class)) {
                    Schema schema = field.getAnnotation(Schema.class);
                    desc = StrUtil.blankToDefault(schema.title(), schema.description());
                    required = schema.requiredMode().name();
                }
                fieldAttrVo.setName(name);
                fieldAttrVo.setType(isSimpleType(fieldTypeClazz) ? fieldTypeClazz.getSimpleName() : "Object");
                fieldAttrVo.setDesc(StrUtil.blankToDefault(desc, name));
                fieldAttrVo.setRequired(Schema.RequiredMode.REQUIRED.name().equals(required));
                // Only parameterized collections become "Array"; a raw List stays "Object" and
                // goes through the non-simple branch below with its raw class.
                boolean isCollection = Collection.class.isAssignableFrom(fieldTypeClazz);
                boolean isGeneric = field.getGenericType() instanceof ParameterizedType;
                if (isCollection && isGeneric) {
                    fieldAttrVo.setType("Array");
                    Type actualType = TypeUtil.getTypeArgument(field.getGenericType());
                    if (deep) {
                        // Wildcard element types such as ? extends User match neither branch, and
                        // with deep false no ref is set at all, leaving a bare "Array" entry.
                        if (actualType instanceof Class || actualType instanceof ParameterizedType) {
                            boolean sameClass = clazz.getName().equals(actualType.getTypeName());
                            fieldAttrVo.setRef(actualType.getTypeName());
                            // The element passes its own type down, so in List<Page<User>> the type
                            // argument resolves against Page<User> and not the outer type.
                            fieldAttrVo.setRefObjectFields(getFieldAttrFromClass(resolveRawClass(actualType), actualType, !sameClass));
                        } else if (actualType instanceof TypeVariable<?>) {
                            // For List<T> inside PageList<T>, described as PageList<User>, the
                            // element resolves to User from the outer type's first argument.
                            actualType = ObjectUtil.defaultIfNull(TypeUtil.getTypeArgument(genericType), Object.class);
                            boolean sameClass = clazz.getName().equals(actualType.getTypeName());
                            fieldAttrVo.setRef(actualType.getTypeName());
                            fieldAttrVo.setRefObjectFields(getFieldAttrFromClass(resolveRawClass(actualType), actualType, !sameClass));
                        }
                    }
                } else if (!isSimpleType(fieldTypeClazz)) {
                    // Any other non-simple field, including maps and raw collections, recurses
                    // with its declared generic type so its own type arguments can still be
                    // resolved.
                    fieldAttrVo.setType("Object");
                    fieldAttrVo.setRef(fieldTypeClazz.getTypeName());
                    if (deep) {
                        boolean sameClass = clazz.getName().equals(fieldTypeClazz.getName());
                        fieldAttrVo.setRefObjectFields(getFieldAttrFromClass(fieldTypeClazz, field.getGenericType(), !sameClass));
                    }
                }
            }
            list.add(fieldAttrVo);
        }

        return list;
    }

    /**
     * Reduces a Type to a Class for reflection: a parameterized type gives its raw class, a type
     * variable its declared upper bound via Spring (Object when it has none), and anything else,
     * such as a wildcard or generic array, gives Object.
     */
    private Class<?> resolveRawClass(Type type) {
        if (type instanceof Class<?>) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return resolveRawClass(((ParameterizedType) type).getRawType());
        }
        if (type instanceof TypeVariable<?>) {
            Class<?> resolved = ResolvableType.forType(type).resolve();
            return resolved != null ? resolved : Object.class;
        }
        return Object.class;
    }


    /**
     * Delegates to hutool: primitives, wrappers and other value types it treats as simple, plus
     * arrays of them, count as leaves that are never expanded.
     */
    public boolean isSimpleType(Class<?> clazz) {
        return ClassUtil.isSimpleTypeOrArray(clazz);
    }


}
