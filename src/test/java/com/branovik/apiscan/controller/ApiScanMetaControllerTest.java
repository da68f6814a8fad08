/*
 * Exercises the scanner's HTTP endpoints through MockMvc against the demo UserController, and once
 * builds an ApiScanner by hand over a minimal context. The list endpoint takes the service module
 * as a plain-text body and returns one entry per @ApiScan handler. The detail and fields endpoints
 * take a JSON body whose methodRef is a class name, '#', then a method name. Detail adds parameter
 * and response field trees, while fields returns the fields of the handler's return type. Errors
 * thrown by the scanner reach the test as a ServletException wrapping the original exception,
 * because MockMvc rethrows handler errors that no resolver handles.
 */
package com.branovik.apiscan.controller;

import com.branovik.apiscan.model.ApiMetaVO;
import com.branovik.apiscan.model.MethodRefQueryVO;
import com.branovik.apiscan.service.ApiScanner;
import com.branovik.apiscan.service.ClassParser;
import com.branovik.demo.DemoApplication;
import com.branovik.demo.UserController;

import jakarta.servlet.ServletException;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.support.StaticApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.matchesPattern;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Boots the example application, whose package is outside com.branovik.apiscan, so the endpoints
 * exist only through the auto-configuration's registration.
 */
@SpringBootTest(classes = DemoApplication.class)
@AutoConfigureMockMvc
class ApiScanMetaControllerTest {

    /**
     * Fully qualified demo controller name, used before '#' in every methodRef sent and compared
     * against the methodRef values the list returns.
     */
    private static final String CONTROLLER = "com.branovik.demo.UserController";

    @Autowired
    private MockMvc mockMvc;

    /**
     * Sends {"methodRef": "..."} as JSON; the value is placed into the text as is, so callers pass
     * plain class and method names.
     */
    private ResultActions query(String url, String methodRef) throws Exception {
        return mockMvc.perform(post(url).contentType(MediaType.APPLICATION_JSON)
                .content("{\"methodRef\":\"" + methodRef + "\"}"));
    }

    @Test
    void listDescribesEachApiScanHandler() throws Exception {
        // The body is the module name as plain text, not JSON.
        mockMvc.perform(post("/api-scan/list").contentType(MediaType.TEXT_PLAIN).content("user-service"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$", hasSize(3)))
                .andExpect(jsonPath("$[*].serviceModule", containsInAnyOrder("user-service", "user-service", "user-service")))
                .andExpect(jsonPath("$[*].tag", containsInAnyOrder("用户管理", "用户管理", "用户管理")))
                .andExpect(jsonPath("$[?(@.apiName == '用户列表')].apiUrl").value("/user/list"))
                .andExpect(jsonPath("$[?(@.apiName == '用户列表')].method").value("GET"))
                .andExpect(jsonPath("$[?(@.apiName == '用户列表')].methodRef").value(CONTROLLER + "#list"))
                .andExpect(jsonPath("$[?(@.apiName == '保存用户')].apiUrl").value("/user/{id}"))
                .andExpect(jsonPath("$[?(@.apiName == '保存用户')].method").value("POST"))
                // Several request methods are joined in no set order.
                .andExpect(jsonPath("$[?(@.apiName == '用户详情')].method").value(contains(matchesPattern("GET/POST|POST/GET"))))
                .andExpect(jsonPath("$[?(@.methodRef == '" + CONTROLLER + "#ping')]", empty()));
    }

    /**
     * Builds a CGLIB subclass proxy of UserController, so the bean's runtime class is not
     * UserController itself; the scanner is still expected to find the three handlers and resolve
     * "#save" by the target class name. The context holds only that singleton and no MVC
     * infrastructure, so the URL "/user/{id}" here comes from the mapping annotations.
     */
    @Test
    void listAndDetailSeeThroughAClassProxy() {
        ProxyFactory proxyFactory = new ProxyFactory(new UserController());
        proxyFactory.setProxyTargetClass(true);
        StaticApplicationContext context = new StaticApplicationContext();
        context.getBeanFactory().registerSingleton("userController", proxyFactory.getProxy());
        // The context must be refreshed before its beans can be looked up.
        context.refresh();
        ApiScanner apiScanner = new ApiScanner(context, new ClassParser());

        List<ApiMetaVO> list = apiScanner.scanApiMetaList("user-service");
        assertEquals(3, list.size());
        ApiMetaVO save = apiScanner.getApiMeta(new MethodRefQueryVO(CONTROLLER + "#save"));
        assertEquals("/user/{id}", save.getApiUrl());
    }

    /**
     * For save, parameter names come from the annotation values, so the header is "X-Token" rather
     * than the Java name token. All three parameters are required because their annotations
     * default to required. The response is Result<UserDTO>: data's T resolves to UserDTO, whose
     * fields are expanded, and roles expands one level further to RoleDTO's code.
     */
    @Test
    void detailGivesParamsAndResolvedResponse() throws Exception {
        query("/api-scan/api-meta/detail", CONTROLLER + "#save")
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.apiUrl").value("/user/{id}"))
                .andExpect(jsonPath("$.params[*].name", containsInAnyOrder("id", "X-Token", "user")))
                .andExpect(jsonPath("$.params[?(@.name == 'id')].parameterIn").value("path"))
                .andExpect(jsonPath("$.params[?(@.name == 'id')].type").value("Long"))
                .andExpect(jsonPath("$.params[?(@.name == 'X-Token')].parameterIn").value("header"))
                .andExpect(jsonPath("$.params[?(@.name == 'user')].parameterIn").value("body"))
                .andExpect(jsonPath("$.params[*].required", containsInAnyOrder(true, true, true)))
                .andExpect(jsonPath("$.response[?(@.name == 'code')].type").value("int"))
                .andExpect(jsonPath("$.response[?(@.name == 'data')].ref").value("com.branovik.demo.UserDTO"))
                .andExpect(jsonPath("$.response[?(@.name == 'data')].refObjectFields[*].name",
                        containsInAnyOrder("name", "age", "roles")))
                .andExpect(jsonPath("$.response[?(@.name == 'data')].refObjectFields[?(@.name == 'roles')].refObjectFields[0].name")
                        .value("code"));

        // A @Parameter on a @RequestParam gives the description and replaces the required flag.
        query("/api-scan/api-meta/detail", CONTROLLER + "#list")
                .andExpect(jsonPath("$.params[0].name").value("keyword"))
                .andExpect(jsonPath("$.params[0].parameterIn").value("query"))
                .andExpect(jsonPath("$.params[0].desc").value("关键字"))
                .andExpect(jsonPath("$.params[0].required").value(false));
        // The @RequestParam here has no name and no @Parameter, so the name comes from the Java
        // parameter and required keeps its default of true.
        query("/api-scan/api-meta/detail", CONTROLLER + "#detail")
                .andExpect(jsonPath("$.params[0].name").value("name"))
                .andExpect(jsonPath("$.params[0].required").value(true));
    }

    /**
     * list returns List<UserDTO>, so the top-level entries are UserDTO's own fields rather than a
     * single array entry. Inside, roles is typed "Array" and its element fields come from RoleDTO.
     */
    @Test
    void fieldsListTheElementTypeOfAListReturn() throws Exception {
        query("/api-scan/api-meta/fields", CONTROLLER + "#list")
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[*].name", containsInAnyOrder("name", "age", "roles")))
                // Title wins over description; without @Schema the name stands in.
                .andExpect(jsonPath("$[?(@.name == 'name')].desc").value("姓名"))
                .andExpect(jsonPath("$[?(@.name == 'age')].desc").value("年龄"))
                .andExpect(jsonPath("$[?(@.name == 'roles')].desc").value("roles"))
                // Only REQUIRED counts as required.
                .andExpect(jsonPath("$[?(@.name == 'name')].required").value(true))
                .andExpect(jsonPath("$[?(@.name == 'age')].required").value(false))
                .andExpect(jsonPath("$[?(@.name == 'roles')].type").value("Array"))
                .andExpect(jsonPath("$[?(@.name == 'roles')].refObjectFields[0].desc").value("角色编码"));

        // ping returns a String, for which no fields are listed; the result is an empty array with
        // status 200.
        query("/api-scan/api-meta/fields", CONTROLLER + "#ping")
                .andExpect(status().isOk())
                .andExpect(jsonPath("$", empty()));
    }

    /**
     * A methodRef with '.' instead of '#' must fail with an IllegalArgumentException as the cause.
     * A class name that cannot be loaded must fail with a message made of a fixed prefix followed
     * by that name.
     */
    @Test
    void malformedMethodRefAndUnknownControllerAreRefused() {
        ServletException malformed = assertThrows(ServletException.class,
                () -> query("/api-scan/api-meta/detail", CONTROLLER + ".list"));
        assertInstanceOf(IllegalArgumentException.class, malformed.getCause());
        ServletException unknown = assertThrows(ServletException.class,
                () -> query("/api-scan/api-meta/fields", "com.branovik.demo.NoController#list"));
        assertEquals("不存在类：com.branovik.demo.NoController", unknown.getCause().getMessage());
    }
}
