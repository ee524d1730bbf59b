/*
 * Reads the SSL flag, the port Spring actually bound and the context path back from the started
 * environment, and passes them with the run path to Starter.startup.
 */
package pridalia.ubsi.rest;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.core.env.Environment;

/**
 * 程序入口：启动Spring后调用Starter.startup，运行路径为命令行第一个非选项参数，缺省为当前目录
 */
@SpringBootApplication
public class Application {

    public static void main(String[] args) throws Exception {
        Environment env = SpringApplication.run(Application.class, args).getEnvironment();
        // Only args[0] is tested, so a path placed after an option falls back to '.'.
        String path = args.length > 0 && !args[0].startsWith("--") ? args[0] : ".";
        Starter.startup(path, env.getProperty("server.ssl.enabled", Boolean.class, false),
                env.getProperty("local.server.port", Integer.class), env.getProperty("server.servlet.context-path"));
    }
}
