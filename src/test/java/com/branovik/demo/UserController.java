/*
 * Example controller read by the scan tests: three @ApiScan handlers under the class-level
 * "/user/" mapping and @Tag, plus an unannotated ping that the scan must skip. Each handler covers
 * a different case: a query parameter described by @Parameter, path, header and body parameters
 * with a generic return type, and a mapping with two request methods and an unnamed parameter. The
 * handler bodies only echo their input back.
 */
package com.branovik.demo;

import com.branovik.apiscan.annotation.ApiScan;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/user/")
@Tag(name = "用户管理")
public class UserController {

    @ApiScan("用户列表")
    @GetMapping("/list")
    public List<UserDTO> list(@RequestParam("keyword") @Parameter(description = "关键字") String keyword) {
        return List.of(new UserDTO().setName(keyword));
    }

    @ApiScan("保存用户")
    @PostMapping("/{id}")
    public Result<UserDTO> save(@PathVariable("id") Long id, @RequestHeader("X-Token") String token,
                                @RequestBody UserDTO user) {
        return new Result<UserDTO>().setData(user);
    }

    /**
     * Declares two request methods, which the list joins into one method value.
     */
    @ApiScan("用户详情")
    @RequestMapping(value = "/detail", method = {RequestMethod.GET, RequestMethod.POST})
    public UserDTO detail(@RequestParam String name) {
        return new UserDTO().setName(name);
    }

    @GetMapping("/ping")
    public String ping() {
        return "pong";
    }
}
