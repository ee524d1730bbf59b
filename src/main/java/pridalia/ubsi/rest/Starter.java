/*
 * Computes the service's run path and base URL at startup and loads the stored URL and ACL. Every
 * 10 seconds it publishes request and failure totals to Redis under that URL. startup must run
 * first: schedule does nothing while RunUrl is null, and readFile and saveFile resolve names
 * against RunPath, which startup replaces with a canonical path.
 */
package pridalia.ubsi.rest;

import java.io.File;
import java.lang.reflect.Type;
import java.util.Map;

import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import pridalia.ubsi.common.JedisUtil;
import pridalia.ubsi.common.Util;
import pridalia.ubsi.consumer.Context;
import pridalia.ubsi.consumer.Logger;
import pridalia.ubsi.consumer.Register;
import pridalia.ubsi.container.Bootstrap;

/**
 * 启动类
 */
@Component
@EnableScheduling
public class Starter {
    static final String APP_TYPE = "pridalia.ubsi.rest";
    static final String APP_ID = "pridalia.ubsi.rest";

    /**
     * 每10秒一次，向Redis更新注册信息
     */
    @Scheduled(fixedDelay = 10000)
    public void schedule() {
        // Skipped until startup has set RunUrl and Redis is ready. fixedDelay counts the 10
        // seconds from the end of the previous run.
        if (RunUrl == null || !JedisUtil.isInited()) {
            return;
        }
        Struct.Register reg = new Struct.Register();
        reg.timestamp = System.currentTimeMillis();
        Map<String, Map<String, Register.Statistics>> srvs = Context.getStatistics();
        for (Map<String, Register.Statistics> srv : srvs.values()) {
            for (Register.Statistics entry : srv.values()) {
                reg.request += entry.request;
                // Failures are results that were not successes, so 12 results with 9 successes add
                // 3.
                reg.failure += entry.result - entry.success;
            }
        }
        try {
            // Errors are logged here instead of being thrown out of the scheduled task.
            Context.setRegister(Context.REG_RESTFUL, RunUrl, reg);
        } catch (Exception e) {
            Logger log = Context.getLogger(APP_TYPE, APP_ID);
            log.error("register", e);
        }
    }

    static String RunPath = ".";      // 运行路径

    static String RunUrl = null;      // 访问URL

    static String CfgUrl = null;      // 配置URL

    /**
     * 入口方法
     *
     * @param path        运行路径
     * @param https       是否HTTPS
     * @param port        端口
     * @param contextPath Context路径
     * @return 访问URL
     */
    public static String startup(String path, boolean https, int port, String contextPath) throws Exception {
        // Set first because readFile below resolves the config file through it.
        RunPath = new File(path).getCanonicalPath();
        // 读取配置文件
        Struct.ConfigFile config = readFile(Controller.CONFIG_FILE, Struct.ConfigFile.class);
        // A stored URL takes priority, and only without one is the URL built from host, port and
        // context path.
        if (config != null) {
            CfgUrl = Util.checkEmpty(config.url);
            if (CfgUrl != null) {
                RunUrl = CfgUrl;
            }
            if (config.acl != null) {
                Controller.enableAcl(config.acl);
            }
        }
        // Logging is tied to the current URL, which may still be null here, and is set again once
        // a URL is derived.
        Context.setLogApp(RunUrl, APP_ID);
        Context.startup(RunPath);
        if (RunUrl == null) {
            String url = https ? "https://" : "http://";
            url += Bootstrap.resolveHost();
            port = Bootstrap.resolvePort(port);
            contextPath = Util.checkEmpty(contextPath);
            if ((https && port != 443) || (!https && port != 80)) {
                url += ":" + port;
            }
            if (contextPath != null) {
                // A slash is added only when missing, so "api" and "/api" both yield /api.
                if (!contextPath.startsWith("/")) {
                    url += "/";
                }
                url += contextPath;
            }
            RunUrl = url;
            Context.setLogApp(RunUrl, APP_ID);
        }
        return RunUrl;
    }

    /**
     * 获取微服务注册信息
     *
     * @return 微服务注册信息
     */
    public static Map<String, Struct.Register> getRegister() throws Exception {
        if (!JedisUtil.isInited()) {
            return null;
        }
        return Context.getRegister(Context.REG_RESTFUL, Struct.Register.class);
    }

    /**
     * For example, run path /opt/app and name pridalia.ubsi.rest.json give
     * /opt/app/pridalia.ubsi.rest.json.
     */
    static String getFilePath(String filename) { // 获取完整文件路径
        return RunPath + File.separator + filename;
    }

    @SuppressWarnings({"unchecked", "SameParameterValue"})
    static <T> T readFile(String filename, Type type, Type... typeArguments) throws Exception { // 读Json文件
        return (T) Util.readJsonFile(new File(getFilePath(filename)), type, typeArguments);
    }

    static void saveFile(String filename, Object data) throws Exception { // 写Json文件
        Util.saveJsonFile(new File(getFilePath(filename)), data);
    }
}
