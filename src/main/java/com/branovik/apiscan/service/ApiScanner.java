/*
 * Lists and describes the HTTP handlers marked with @ApiScan in the application's @RestController
 * beans. scanApiMetaList walks every controller bean and joins its class-level path with each
 * marked method's mapping path and verb. It returns one summary per method, whose methodRef has
 * the form className#methodName. getApiMeta and getApiMetaFields take such a methodRef back and
 * find the controller again through findControllerClass. They then add parameter descriptions from
 * buildParams and return-type fields from the ClassParser. Nothing is cached, so each call reads
 * the bean registry afresh.
 */
package com.branovik.apiscan.service;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;

import com.branovik.apiscan.annotation.ApiScan;
import com.branovik.apiscan.model.ApiMetaVO;
import com.branovik.apiscan.model.FieldAttrVO;
import com.branovik.apiscan.model.MethodRefQueryVO;

import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ClassUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RequiredArgsConstructor
public class ApiScanner {

    private final ApplicationContext context;
    /**
     * Turns a method's generic return type into field descriptions for the detail and fields
     * lookups.
     */
    private final ClassParser classParser;

    /**
     * serviceModule is set unchanged on every entry, null included; it does not choose which
     * controllers are scanned. Methods come from getMethods, so only public ones, inherited ones
     * included, are listed. With none marked, the result is an empty list.
     */
    public List<ApiMetaVO> scanApiMetaList(String serviceModule) {

        List<ApiMetaVO> list = new ArrayList<>();

        Map<String, Object> controllers = new HashMap<>();
        // Keyed by bean name, so each controller bean is visited once. The HashMap has no fixed
        // order, so neither does the returned list.
        controllers.putAll(context.getBeansWithAnnotation(RestController.class));
        for (Object bean : controllers.values()) {
            // A proxy subclass is swapped for the declared controller, whose name and annotations
            // are the ones to describe.
            Class<?> clazz = ClassUtils.getUserClass(bean);
            // Empty when the class has no @RequestMapping, so the method path then stands alone.
            String prefix = getClassUrl(clazz);

            // findAnnotation also searches superclasses and interfaces, so a @Tag on an inherited
            // type still names the entry. Without one, the tag is empty.
            Tag tag = AnnotationUtils.findAnnotation(clazz, Tag.class);

            for (Method method : clazz.getMethods()) {
                if (method.isAnnotationPresent(ApiScan.class)) {
                    ApiScan api = method.getAnnotation(ApiScan.class);
                    // Worked case: class "/api-scan" with @PostMapping("list") gives "/api-scan" +
                    // "/list". Class "/a/" with "/b" joins to "/a//b", which the replace below
                    // turns into "/a/b".
                    String url = prefix + getMethodUrl(method);
                    // getRequestMethod tests the annotations in the same order as getMethodUrl, so
                    // the path and the verb come from the same mapping annotation.
                    String methodType = getRequestMethod(method);
                    ApiMetaVO apiMetaVO = new ApiMetaVO()
                            .setGroup("")
                            .setTag(tag != null ? tag.name() : "")
                            .setApiName(api.value())
                            .setApiUrl(StrUtil.replace(url, "//", "/"))
                            .setMethod(methodType)
                            .setServiceModule(serviceModule)
                            .setMethodRef(clazz.getName() + "#" + method.getName());
                    list.add(apiMetaVO);
                }
            }
        }

        return list;
    }

    /**
     * 构建请求参数
     *
     * @param method 方法
     * @return List<FieldAttrVO>
     */
    private List<FieldAttrVO> buildParams(Method method) {
        // One entry per declared parameter, in declaration order. A parameter with none of the
        // four Spring annotations is still listed, as an optional query parameter with an empty
        // description.
        List<FieldAttrVO> params = new ArrayList<>();

        for (Parameter p : method.getParameters()) {
            // Replaced below only by a non-empty value() of @RequestParam, @PathVariable or
            // @RequestHeader; their name attribute is not read here.
            String name = p.getName();
            String type = p.getType().getSimpleName();
            String parameterIn = "query"; // body / query / path / header
            boolean required = false;
            String desc = "";
            Map<String, Object> body = null;

            /* ---------------- RequestBody 参数（请求体） ---------------- */
            if (p.isAnnotationPresent(RequestBody.class)) {
                RequestBody bodyAnno = p.getAnnotation(RequestBody.class);
                parameterIn = "body";
                // A body parameter keeps an empty description unless @Schema supplies one.
                required = bodyAnno.required();
            }

            /* ---------------- RequestParam 参数（请求参数） ---------------- */
            else if (p.isAnnotationPresent(RequestParam.class)) {
                RequestParam rp = p.getAnnotation(RequestParam.class);
                parameterIn = "query";
                name = rp.value().isEmpty() ? name : rp.value();
                required = rp.required();

                // 如果存在 io.swagger.v3.oas.annotations.Parameter 注解，优先使用该注解中的描述和必填
                io.swagger.v3.oas.annotations.Parameter paramAnno =  p.getAnnotation(io.swagger.v3.oas.annotations.Parameter.class);
                if (paramAnno != null) {
                    desc = paramAnno.description();
                    // The Swagger annotation's required replaces the Spring one. So
                    // @RequestParam(required = true) with a bare @Parameter ends up false, since
                    // @Parameter defaults required to false.
                    required = paramAnno.required();
                }
            }

            /* ---------------- PathVariable 参数（路径变量） ---------------- */
            else if (p.isAnnotationPresent(PathVariable.class)) {
                PathVariable pv = p.getAnnotation(PathVariable.class);
                parameterIn = "path";
                name = pv.value().isEmpty() ? name : pv.value();
                // Path variables start as required; only the description is taken from @Parameter.
                required = true;

                io.swagger.v3.oas.annotations.Parameter paramAnno =  p.getAnnotation(io.swagger.v3.oas.annotations.Parameter.class);
                if (paramAnno != null) {
                    desc = paramAnno.description();
                }
            }

            /* ---------------- RequestHeader 参数（请求头） ---------------- */
            else if (p.isAnnotationPresent(RequestHeader.class)) {
                RequestHeader rh = p.getAnnotation(RequestHeader.class);
                parameterIn = "header";
                name = rh.value().isEmpty() ? name : rh.value();
                required = rh.required();

                io.swagger.v3.oas.annotations.Parameter paramAnno =  p.getAnnotation(io.swagger.v3.oas.annotations.Parameter.class);
                if (paramAnno != null) {
                    desc = paramAnno.description();
                }
            }

            /* ---------------- Schema 注解 ---------------- */
            Schema schema = p.getAnnotation(Schema.class);
            // Checked after every branch, so @Schema overrides description and required whatever
            // the parameter's source. Only requiredMode REQUIRED gives true; the default AUTO
            // gives false, even for a path variable.
            if (schema != null) {
                desc = schema.description();
                required = schema.requiredMode().name().equals(Schema.RequiredMode.REQUIRED.name());
            }

            params.add(new FieldAttrVO(
                    name,
                    type,
                    desc,
                    parameterIn,
                    required,
                    null,
                    null
            ));
        }
        return params;
    }

    /**
     * 取得类上路径
     *
     * @param clazz 类
     * @return String
     */
    private String getClassUrl(Class<?> clazz) {
        // isAnnotationPresent looks at annotations declared on the class itself, so a path carried
        // only through a meta-annotation is not read.
        if (clazz.isAnnotationPresent(RequestMapping.class)) {
            // Only the first declared path is kept: {"/a", "/b"} gives "/a", and an empty array
            // gives "".
            String[] v = AnnotationUtils.getAnnotation(clazz, RequestMapping.class).value();
            return v.length > 0 ? v[0] : "";
        }
        return "";
    }

    /**
     * 取得方法上路径
     *
     * @param method 方法
     * @return String
     */
    private String getMethodUrl(Method method) {

        // The first matching annotation wins. The final check sees only a @RequestMapping placed
        // directly on the method, because the shortcut annotations carry it as a meta-annotation.
        if (method.isAnnotationPresent(GetMapping.class)) return val(method.getAnnotation(GetMapping.class));
        if (method.isAnnotationPresent(PostMapping.class)) return val(method.getAnnotation(PostMapping.class));
        if (method.isAnnotationPresent(PutMapping.class)) return val(method.getAnnotation(PutMapping.class));
        if (method.isAnnotationPresent(DeleteMapping.class)) return val(method.getAnnotation(DeleteMapping.class));
        if (method.isAnnotationPresent(PatchMapping.class)) return val(method.getAnnotation(PatchMapping.class));
        if (method.isAnnotationPresent(RequestMapping.class)) return val(method.getAnnotation(RequestMapping.class));

        return "";
    }

    /**
     * 取得注解上路径
     *
     * @param annotation 注解
     * @return String
     */
    private String val(Annotation annotation) {
        try {
            // value() is invoked through reflection because the six mapping annotations share no
            // common type. Only the first path is used, so {"x", "y"} gives "/x".
            String[] v = (String[]) annotation.annotationType().getMethod("value").invoke(AnnotationUtils.synthesizeAnnotation(annotation, null));
            // The synthesized annotation's value() also gives a path declared through "path". A
            // path is given a leading "/", so that it does not run into the class prefix.
            return v.length > 0 && !v[0].isEmpty() ? StrUtil.addPrefixIfNot(v[0], "/") : "";
        } catch (Exception e) {
            // Any failure to read value() yields an empty path instead of an exception, so the URL
            // falls back to the class prefix alone.
            return "";
        }
    }

    /**
     * 取得方法请求方法
     *
     * @param method 方法
     * @return String
     */
    private String getRequestMethod(Method method) {
        if (method.isAnnotationPresent(GetMapping.class)) return "GET";
        if (method.isAnnotationPresent(PostMapping.class)) return "POST";
        if (method.isAnnotationPresent(PutMapping.class)) return "PUT";
        if (method.isAnnotationPresent(DeleteMapping.class)) return "DELETE";
        if (method.isAnnotationPresent(PatchMapping.class)) return "PATCH";

        // Reached only for a @RequestMapping declared directly on the method.
        if (method.isAnnotationPresent(RequestMapping.class)) {
            RequestMapping rm = AnnotationUtils.getAnnotation(method, RequestMapping.class);
            RequestMethod[] methods = rm.method();
            // A HashSet drops duplicate verbs, and the join order is not fixed: {GET, POST} may
            // give "GET/POST" or "POST/GET". A mapping with no method attribute gives an empty
            // string.
            Set<String> methodStr = new HashSet<>();
            for (int i = 0; i < methods.length; i++) {
                methodStr.add(methods[i].name());
            }
            return CollUtil.join(methodStr, "/");
        }

        // Returned when the method has none of the six mapping annotations; its path part is then
        // empty as well.
        return "UNKNOWN";
    }

    /**
     * 根据类名取得已注册的控制器类
     *
     * @param className 类名
     * @return Class
     */
    private Class<?> findControllerClass(String className) throws ClassNotFoundException {
        // The name is compared with the declared controller class, as scanApiMetaList's methodRef
        // names it even when the bean is a proxy.
        for (Object bean : context.getBeansWithAnnotation(RestController.class).values()) {
            Class<?> clazz = ClassUtils.getUserClass(bean);
            if (clazz.getName().equals(className)) {
                return clazz;
            }
        }
        // Thrown when no controller bean has exactly this fully qualified name. The callers
        // rethrow it as a RuntimeException that carries only the name.
        throw new ClassNotFoundException(className);
    }

    public ApiMetaVO getApiMeta(MethodRefQueryVO queryVO) {
        String methodRef = queryVO.getMethodRef();
        String[] methodRefs = StrUtil.splitToArray(methodRef, "#");
        // Worked case: "a.B#c" splits into two parts and passes. "B" or "a.B#c#d" fails here with
        // Hutool's IllegalArgumentException.
        Assert.isTrue(methodRefs.length == 2, "methodRef 格式错误，必须为 controller#method 格式");

        try {
            Class<?> clazz = findControllerClass(methodRefs[0]);
            Method[] methods = clazz.getMethods();
            // Takes the first element of getMethods with that name, so among overloads the one
            // picked follows that array's order.
            Method method = Stream.of(methods)
                    .filter(m -> m.getName().equals(methodRefs[1]))
                    .findFirst()
                    .orElse(null);

            // Fails with an IllegalArgumentException when no public method, inherited ones
            // included, has that name.
            Assert.notNull(method, "不存在方法：" + methodRefs[1]);

            String prefix = getClassUrl(clazz);

            Tag tag = AnnotationUtils.findAnnotation(clazz, Tag.class);

            if (method.isAnnotationPresent(ApiScan.class)) {
                ApiScan api = method.getAnnotation(ApiScan.class);
                String url = prefix + getMethodUrl(method);
                String methodType = getRequestMethod(method);

                // 递归检索对象
                List<FieldAttrVO> params = buildParams(method);
                List<FieldAttrVO> response = classParser.resolveReturnType(method.getGenericReturnType());

                return new ApiMetaVO()
                        .setGroup("")
                        .setTag(tag != null ? tag.name() : "")
                        .setApiName(api.value())
                        .setApiUrl(StrUtil.replace(url, "//", "/"))
                        .setMethod(methodType)
                        .setMethodRef(clazz.getName() + "#" + method.getName())
                        .setParams(params)
                        .setResponse(response);
            } else {
              return new ApiMetaVO().setTag(tag != null ? tag.name() : "");
            }
        } catch (ClassNotFoundException e) {
            // Only the class name reaches the message; the lookup's own exception is not attached.
            throw new RuntimeException("不存在类：" + methodRefs[0]);
        }
    }

    /**
     * Uses the same lookup and format checks as getApiMeta, but returns only the return-type
     * fields from ClassParser.
     */
    public List<FieldAttrVO> getApiMetaFields(MethodRefQueryVO queryVO) {
        String methodRef = queryVO.getMethodRef();
        String[] methodRefs = StrUtil.splitToArray(methodRef, "#");
        Assert.isTrue(methodRefs.length == 2, "methodRef 格式错误，必须为 controller#method 格式");

        try {
            Class<?> clazz = findControllerClass(methodRefs[0]);
            Method[] methods = clazz.getMethods();
            Method method = Stream.of(methods)
                    .filter(m -> m.getName().equals(methodRefs[1]))
                    .findFirst()
                    .orElse(null);

            Assert.notNull(method, "不存在方法：" + methodRefs[1]);

            if (method.isAnnotationPresent(ApiScan.class)) {
                // 递归检索对象
                return classParser.resolveReturnTypeFields(method.getGenericReturnType());
            } else {
                // A method without @ApiScan gives an empty list, not an error.
                return new ArrayList<>();
            }
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("不存在类：" + methodRefs[0]);
        }
    }
}
